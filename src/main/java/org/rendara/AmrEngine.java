/*
 * Holds one process-wide flag saying whether recording should keep running. Because the flag is
 * volatile, a stop set on one thread is seen by a loop polling isRecordRunning on another.
 */
package org.rendara;

/**
 * The recording switch shared by the chat screen and AmrEncodeRecorder: startRecording() before the
 * recorder thread starts, stopRecording() ends its loop.
 */
public class AmrEngine {
    private static final AmrEngine ENGINE = new AmrEngine();
    private volatile boolean recordRunning = false;

    private AmrEngine() {
    }

    public static AmrEngine getSingleEngine() {
        return ENGINE;
    }

    public void startRecording() {
        recordRunning = true;
    }

    public void stopRecording() {
        recordRunning = false;
    }

    public boolean isRecordRunning() {
        return recordRunning;
    }
}
