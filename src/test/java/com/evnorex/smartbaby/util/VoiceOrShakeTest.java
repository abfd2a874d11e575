/*
 * Checks the VoiceOrShake alarm screen: starting it should vibrate in a fixed pattern and loop the
 * R.raw.beep sound, and destroying it should release the player. Robolectric's ShadowMediaPlayer
 * needs a MediaInfo for each data source it is given, so each test supplies one through a
 * provider.
 */
package com.evnorex.smartbaby.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Vibrator;

import com.evnorex.smartbaby.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceOrShakeTest {

	@Test
	public void vibratesOnceAndLoopsTheBeep() throws Exception {
		// a raw resource is told by where it starts in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		List<DataSource> played = new ArrayList<DataSource>();
		// The provider records every source asked for and gives each one a 500 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});

		VoiceOrShake alarm = Robolectric.buildActivity(VoiceOrShake.class).setup().get();

		Vibrator vibrator = (Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE);
		// The expected pattern alternates 500 and 200 ms, twice.
		assertArrayEquals(new long[] { 500, 200, 500, 200 }, shadowOf(vibrator).getPattern());
		AssetFileDescriptor beep = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(R.raw.beep);
		assertEquals(DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength()),
				played.get(0));
		// The player must have started and be set to loop.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alarm.mediaPlayer).getState());
		assertTrue(alarm.mediaPlayer.isLooping());
	}

	@Test
	public void theBeepEndsWithTheScreen() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ActivityController<VoiceOrShake> alarm = Robolectric.buildActivity(VoiceOrShake.class).setup();

		// After the full teardown, state END shows the player was released.
		alarm.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm.get().mediaPlayer).getState());
	}
}
