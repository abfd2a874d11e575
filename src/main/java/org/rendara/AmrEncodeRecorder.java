/*
 * A thread that records 8 kHz mono 16-bit PCM from the microphone and encodes each chunk with
 * AmrEncoder. It writes the AMR frames after a header to the given file path. For every chunk
 * read, it also sends a loudness value to the handler. The loop runs while AmrEngine's shared
 * engine reports recording as running, so another thread ends the recording by clearing that
 * state. The finally block releases the recorder and closes the file however run exits.
 */
package org.rendara;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bambuser.broadcaster.AmrEncoder;
import com.evnorex.smartbaby.im.contact.view.ChatActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AmrEncodeRecorder extends Thread {
    private static final String TAG = "AmrEncodeRecorder";
    AudioRecord mAudioRecorder;
    AmrEncoder mAmrEncoder;
    final int SampleRateInHz = 8000;
    // AMR file header "#!AMR\n"
    final byte[] head = new byte[] {'#','!','A','M','R','\n'};
    private String filePahth = null;
    private Handler mHandler=null;
    public AmrEncodeRecorder(String filePahth,Handler mHandler) {
        this.filePahth = filePahth;
        this.mHandler=mHandler;
    }

    public void run() {
        FileOutputStream file_out = null;
        try {
            mAmrEncoder = new AmrEncoder();
            int min = AudioRecord.getMinBufferSize(SampleRateInHz,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The minimum buffer is raised to at least 2560 bytes, and AudioRecord gets four times
            // that as its internal buffer.
            min = Math.max(2560, min);
            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SampleRateInHz,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 4);
            byte[] audioBytes = new byte[2560];
            byte[] amrBytes = new byte[1280];
            // A file that cannot be opened or written starts no recording; finally releases the
            // microphone.
            try {
                file_out = new FileOutputStream(filePahth);
                file_out.write(head);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found Error " + e.getMessage());
                return;
            } catch (IOException e) {
                Log.e(TAG, "IO Error " + e.getMessage());
                return;
            }
            mAudioRecorder.startRecording();
            while (AmrEngine.getSingleEngine().isRecordRunning()) {
                // 320 bytes is 160 16-bit samples, which is 20 ms of audio at 8000 Hz.
                int read = mAudioRecorder.read(audioBytes, 0,
                        320);
                if (read >= 0) {
                	int audioVolume=0,audioVolumeValue = 0;
                	// Squares every signed byte of the whole 2560-byte array, not just the bytes
                	// read, then divides by read. A read of 0 makes that division throw, which the
                	// outer catch logs and ends the recording.
                	for(int c = 0; c < audioBytes.length; c ++){
                		audioVolume=audioBytes[c]*audioBytes[c];
                		audioVolumeValue=audioVolumeValue+audioVolume;
                	}
                	audioVolumeValue=audioVolumeValue/read;
                	// report the current volume to the handler
                	Message msg = new Message();
            		msg.what = ChatActivity.AUDIO_CHANGE_SETPICTURE;
            		msg.obj = audioVolumeValue;
                	mHandler.sendMessage(msg);
                    // encode receives only the read bytes; its return value is the count of AMR
                    // bytes placed in amrBytes.
                    int encodedLength = mAmrEncoder.encode(audioBytes, 0,
                            read, amrBytes, 0);
                    // Write to a file
                    try {
                        // A failed write is logged and the loop goes on with the next chunk.
                        file_out.write(amrBytes, 0, encodedLength);
                    } catch (IOException e) {
                        Log.e(TAG, "IO Error " + e.getMessage());
                    }
                }
            }
            // Reached only once the engine stops reporting recording as running; after an
            // exception, only the finally block's release runs.
            mAudioRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also after a failure: the microphone is released (release stops it) and the file
            // closed.
            if (mAudioRecorder != null) {
                mAudioRecorder.release();
            }
            if (file_out != null) {
                try {
                    file_out.close();
                } catch (IOException e) {
                    Log.e(TAG, "IO Error " + e.getMessage());
                }
            }
        }
    }

}
