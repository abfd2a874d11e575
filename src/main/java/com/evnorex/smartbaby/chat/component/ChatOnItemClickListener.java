/*
 * Handles taps on chat list rows. It looks up the tapped MessageItem in the MessageAdapter and
 * ignores picture messages. For type "3" messages it plays the matching audio file from the SD
 * card through the shared PlayThread singleton. For a received message it first marks the message
 * as heard, hides the unread marker, and stores that state in either the group or the friend
 * message database, chosen by the flag given at construction. The row's play icon is stored in a
 * field before startAudioPlay runs, because that method passes it to the player.
 */
package com.evnorex.smartbaby.chat.component;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.chat.thread.PlayThread;
import com.evnorex.smartbaby.im.contact.presenter.adapter.MessageAdapter;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.dataAccess.bean.MessageItem;

import java.io.File;

public class ChatOnItemClickListener implements AdapterView.OnItemClickListener {

	private Activity mContext;
	private MessageAdapter chatAdapter;
	private boolean isGroupChating;
	/**
	 * Set on each audio tap just before startAudioPlay, which hands it to PlayThread to show the
	 * animated or idle icon.
	 */
	private ImageView user_audio_img;

	public ChatOnItemClickListener(Activity context,
			MessageAdapter chatAdapter, boolean isGroupChating) {
		this.mContext = context;
		this.chatAdapter = chatAdapter;
		this.isGroupChating = isGroupChating;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		MessageItem mMessageItem = chatAdapter.getItem(position);
		// A null item shows the same "deleted" toast as a missing audio file, and nothing else
		// happens.
		if (mMessageItem == null) {
			Toast.makeText(
					mContext,
					mContext.getResources().getString(
							R.string.sdcard_item_delete), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (mMessageItem.getMsgType().equals("1")) {
			// picture messages need no action on click
		} else if (mMessageItem.getMsgType().equals("3")) {
			// The path is built the same way PlayThread builds it, so the existence check below
			// tests the exact file the player would open.
			String audioPath = ImUtils.getAudioFilePathInSDCard()
					+ File.separator
					+ ImUtils
							.getAudioFileNameByMessage(mMessageItem.getMessage());
			File file = new File(audioPath);
			// A file missing from storage stops here with a toast, so the read state is not
			// changed and the player is never touched.
			if (!file.exists()) {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.sdcard_item_delete),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mMessageItem.isComMeg()) {
				mMessageItem.setIsReceivedPlaying("1");
				ImageView audio_readed = (ImageView) view
						.findViewById(R.id.audio_readed);
				audio_readed.setVisibility(View.GONE);
				try {
					// The group branch keys the update by the currently clicked group's id and the
					// other branch by the current friend's id; both ids come from application
					// state, not from the message.
					if (isGroupChating ) {
						SmartBabyApplication
								.getInstance()
								.getGroupMessageDB()
								.updateState(
										SmartBabyApplication.getInstance()
												.getCurrentClickGE()
												.getGroupId(), mMessageItem);
					} else {
						SmartBabyApplication
								.getInstance()
								.getMessageDB()
								.updateState(
										SmartBabyApplication.getInstance()
												.getCurrentClickFE()
												.getFriendid(), mMessageItem);
					}
				} catch (Exception e) {
					// A failure to save the read state is only logged, so playback below still
					// starts.
					Log.e("updateState", "updateState error");
					Log.e("updateState error", "updateState");
				}
			}

			user_audio_img = (ImageView) view.findViewById(R.id.user_audio_img);
			startAudioPlay(mMessageItem);
		}
	}

	private void startAudioPlay(MessageItem messageItem) {
		PlayThread player = PlayThread.getInstance();
		// There are three cases. Tapping the clip already playing stops it and marks it "0".
		// Tapping another clip while one plays stops the old one and starts the new one. Otherwise
		// the new clip is marked received-played and started.
		if (player.isPlaying()) {
			String mcurrentAudioPlayPath = ImUtils.getAudioFilePathInSDCard()
					+ File.separator
					+ ImUtils.getAudioFileNameByMessage(messageItem
							.getMessage());
			// isEqualPath compares against the player's own current item, so this is true only
			// when the tapped message is the one playing.
			if (player.isEqualPath(mcurrentAudioPlayPath)) {
				player.stopThread();
				messageItem.setIsPlay("0");
			} else {
				// stopThread resets the old row's icon and clears the old item before the new item
				// and icon are set here.
				player.stopThread();
				messageItem.setIsPlay("1");
				player.setMessageItem(messageItem);
				player.setPlayIcon(user_audio_img);
				// run is called directly, not on a new Thread, so reset, prepare and start all
				// happen synchronously on the click thread.
				player.run();
			}
		} else {
			messageItem.setIsReceivedPlaying("1");
			messageItem.setIsPlay("1");
			player.setMessageItem(messageItem);
			player.setPlayIcon(user_audio_img);
			player.run();
		}
	}

}
