/*
 * Hosts MessageCenterViewFragment in its container and keeps the application's sysCentering flag
 * true only between onResume and onPause, so the flag tracks whether this screen is in front.
 */
package com.evnorex.smartbaby.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.fragment.MessageCenterViewFragment;
import com.evnorex.smartbaby.im.push.Notifier;
import com.evnorex.smartbaby.view.customview.NavigateView;

/**
 * 消息中心：系统消息、警报、提醒三个标签（MessageCenterViewFragment）。
 * While it is in front, Notifier refreshes the lists instead of posting a notification.
 */
public class MessageCenterActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center);

		NavigateView navigateView = (NavigateView) findViewById(R.id.msgCenter);
		navigateView.setRightVisibile(false);
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {

			@Override
			public void onRightClick(View navigate) {
			}

			@Override
			public void onLeftClick(View navigate) {
				finish();
			}
		});

		// replace puts a new fragment in the container every time onCreate runs.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.message_center, new MessageCenterViewFragment()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before the notification is cleared, so a message arriving now is treated
		// as seen on screen.
		SmartBabyApplication.getInstance().setSysCentering(true);
		// 清除系统消息通知和未读数
		Notifier.cancelSysMsgNotify();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause rather than on destroy, so a covered screen counts as away.
		SmartBabyApplication.getInstance().setSysCentering(false);
	}
}
