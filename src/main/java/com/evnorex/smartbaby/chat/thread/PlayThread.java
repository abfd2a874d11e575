/*
 * Plays one chat voice clip at a time through a single MediaPlayer held by a process-wide
 * singleton. Callers set the message and its row icon, then call run. run derives the file path
 * from the message, prepares and starts the player, swaps the icon to an animated drawable and
 * marks the message as playing. stopThread or the completion listener reverses this: the icon goes
 * back to idle, the flag becomes "0" and the item is cleared. isPlaying, isEqualPath and
 * getCurrentPlayPath let callers find out which clip, if any, is active.
 */
package com.evnorex.smartbaby.chat.thread;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;

import java.io.File;

/**
 * 语音播放线程类  
*/
public class PlayThread implements Runnable {

	/**
	 * Created eagerly, so the one MediaPlayer lives for the whole process and every caller shares
	 * it.
	 */
	private static final PlayThread instance = new PlayThread();

	public static boolean isRunning = false;

	public static final int AUDIO_PALY_SIGN = 10004;
	public static final int STOP_RECEIVE_AUDIO_PLAY_SIGN = 10007;
	public static final int AUDIO_STOP_SIGN = 10005;
	public static final int PALYING_AUDIO_SIGN = 10012;
	public static final int START_RECEIVE_AUDIO_PALY_SIGN = 10006;
	public static final int AUTO_AUDIO_PLAY_SIGN = 10008;

	public static final int START_RECEIVE_LOADING_PALY_SIGN = 10009;
	public static final int START_RECEIVE_LOADSUCCESS_PALY_SIGN = 10010;
	public static final int START_RECEIVE_LOADFAILED_PALY_SIGN = 10011;

	private ImageView user_audio_img;
	private MessageItem messageItem = null;
	private MediaPlayer player = null;
	private AnimationDrawable animation = null;
	/**
	 * Static, and the only write shown here sets it to 0 on completion.
	 */
	private static int progress = 0;

	private PlayThread() {
		player = new MediaPlayer();
	};

	public static PlayThread getInstance() {
		return instance;
	}

	public static int getProgress() {
		return progress;
	}

	public void setMessageItem(MessageItem messageItem) {
		this.messageItem = messageItem;
	}

	public void setPlayIcon(ImageView user_audio_img) {
		if (this.user_audio_img != null) {

		}
		this.user_audio_img = user_audio_img;
	}

	public boolean isEqualPath(String path) {
		// Returns false when no item is set, which is also the case after stopThread or completion
		// has cleared it.
		if (messageItem == null) {
			return false;
		}
		if (path.equals(ImUtils.getAudioFilePathInSDCard() + File.separator
				+ ImUtils.getAudioFileNameByMessage(messageItem.getMessage())))
			return true;

		return false;
	}

	public String getCurrentPlayPath() {
		if (messageItem == null) {
			return null;
		}
		return ImUtils.getAudioFilePathInSDCard() + File.separator
				+ ImUtils.getAudioFileNameByMessage(messageItem.getMessage());

	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void run() {
		// With no item set, run does nothing, so setMessageItem must be called first.
		if (messageItem != null) {
			initStartPlayer(ImUtils.getAudioFilePathInSDCard() + File.separator
					+ ImUtils.getAudioFileNameByMessage(messageItem
							.getMessage()));
		}
	}

	public void stopThread() {
		// Acts only while the player is playing; when it is stopped, the item and icon are left as
		// they are.
		if (player.isPlaying()) {
			System.out.println("stopThread");
			player.stop();
			player.reset();
			setStopIcon();
			messageItem.setIsPlay("0");
			// Clearing the item makes a later completion callback skip its own icon reset.
			messageItem = null;
		}
	}

	public void initStartPlayer(String path) {
		try {
			// reset returns the player to the idle state, so setDataSource is allowed even after
			// an earlier prepare or stop.
			player.reset();
			player.setDataSource(path);
			// prepare is synchronous, so this call blocks until the player is ready to start.
			player.prepare();
			player.setVolume(0.9f, 0.9f);
			player.start();

			setPlayIcon();
			messageItem.setIsPlay("1");
			// Registered after start. The listener reads the messageItem field when playback
			// completes, so it resets whatever item is current at that moment.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					System.out.println("onCompletion" + player);
					if (messageItem != null) {
						messageItem.setIsPlay("0");
						setStopIcon();
						messageItem = null;
						PlayThread.progress = 0;
					}
				}
			});
		} catch (Exception e) {
			// A failure in reset, setDataSource or prepare is only printed; the icon and flag are
			// left unchanged because those steps come after start.
			e.printStackTrace();
		}

	}

	private void setPlayIcon() {
		if (messageItem.isComMeg()) {
			user_audio_img.setImageResource(R.drawable.playing);
		} else {
			user_audio_img.setImageResource(R.drawable.playing_right);
		}
		// The cast picks up the drawable just set, and the playing resources are treated as
		// AnimationDrawable.
		animation = (AnimationDrawable) user_audio_img.getDrawable();
		animation.start();
	}

	private void setStopIcon() {
		if (messageItem.isComMeg()) {
			user_audio_img.setImageResource(R.drawable.voice_node);
		} else {
			user_audio_img.setImageResource(R.drawable.voice_node_right);
		}
		// animation stays null until the first play, so a stop before any play only swaps the
		// image.
		if (animation != null)
			animation.stop();
	}

}
