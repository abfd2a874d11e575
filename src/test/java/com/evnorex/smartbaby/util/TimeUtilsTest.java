/*
 * Checks that TimeUtils formats and parses times in the JVM's default zone, the same zone the
 * SimpleDateFormat instances here use.
 */
package com.evnorex.smartbaby.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class TimeUtilsTest {

	@Test
	public void aTimeIsWrittenAsTimeAndDate() throws Exception {
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2015-03-07 08:09").getTime();
		assertEquals("08:09  2015-03-07", TimeUtils.dateTimeToString(time, false, true));
	}

	@Test
	public void aParsedTimeKeepsNoMillisecondsOfAnEarlierTime() throws Exception {
		// The result is discarded. The 234 ms of this earlier call must not carry over into the
		// value that fromString parses afterwards.
		TimeUtils.toString(1234L);
		long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-03-07 08:09:10").getTime();
		assertEquals(expected, TimeUtils.fromString("2015-03-07 08:09:10"));
	}
}
