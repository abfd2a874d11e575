/*
 * Alerts the user as soon as the Activity is created. It vibrates the fixed pattern once and plays
 * the raw beep sound in a loop on the music stream. The loop lasts until the Activity is destroyed
 * and the player is released. Volume keys are bound to that same stream, so they adjust the alert.
 */
package com.evnorex.smartbaby.util;

import android.app.Activity;
import android.app.Service;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Button;

import com.evnorex.smartbaby.R;

import java.io.IOException;

public class VoiceOrShake extends Activity {
	private final static String TAG = VoiceOrShake.class.getSimpleName();

	MediaPlayer mediaPlayer;
	Vibrator mVibrator;

	private Button btn_stop_notify;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.baby_detail_activity);
		initUI();

		startVibrato();
		startVoice();
	}

	private void initUI() {

	}

	public void startVibrato() {
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		long[] pattern = { 500, 200, 500, 200 };
		// The pattern starts with a delay and then alternates on and off: wait 500 ms, vibrate
		// 200, wait 500, vibrate 200; repeat index -1 plays it once.
		mVibrator.vibrate(pattern, -1);
	}

	public void startVoice() {
		mediaPlayer = new MediaPlayer();
		// Looping restarts playback by itself; the completion listener only rewinds if playback
		// ends anyway.
		mediaPlayer.setLooping(true);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.seekTo(0);
			}
		});
		AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
		try {
			mediaPlayer.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			// The descriptor is closed once setDataSource has taken it.
			file.close();
			// Left and right channels get different gains, 0.20 and 0.70.
			mediaPlayer.setVolume(0.20f, 0.70f);
			mediaPlayer.prepare();
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			mediaPlayer = null;
		}
		// the player is dropped when preparing it failed
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			// Releasing stops the looping sound and frees the player; the vibration pattern ends
			// on its own.
			mediaPlayer.release();
		}
	}

	

}
