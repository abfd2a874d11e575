/*
 * Shows the publish_friend layout under a navigation bar, where the left button closes the screen
 * and the right button is hidden.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.view.customview.NavigateView;

public class PublishFriend extends Activity {
	 private NavigateView navigateView;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_friend);
		 navigateView = (NavigateView) findViewById(R.id.help_navigateview_content);
		 navigateView.setRightVisibile(false);
		 // Only the left button acts: finishing returns to the launching screen. The empty right
		 // handler matches the hidden right button.
		 navigateView.setNavigateListener(new NavigateView.NavigateListener() {	
				@Override
				public void onRightClick(View v) {
				}
				@Override
				public void onLeftClick(View v) {
					finish();
				}
			});
		
	}
}
