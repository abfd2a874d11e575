/*
 * Shows the help content screen: the right navigation button is hidden, and the left one closes
 * the activity.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.view.customview.NavigateView;

public class HelpContent extends Activity {

	private Button mDrawerBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_help_content);
		 NavigateView navigateView = (NavigateView) findViewById(R.id.help_navigateview_content);
		 // With the right button hidden, the empty onRightClick has nothing to trigger it.
		 navigateView.setRightVisibile(false);
		 navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			@Override
			public void onRightClick(View v) {
			}
			
			@Override
			public void onLeftClick(View v) {
				HelpContent.this.finish();
			}
		});
	}

}
