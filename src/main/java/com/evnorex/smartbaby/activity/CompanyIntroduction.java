/*
 * Shows the static company-introduction layout with the navigation bar's right button hidden; the
 * left button finishes the activity.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.view.customview.NavigateView;

/**
 * 公司介绍页面
 */
public class CompanyIntroduction extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_company_introduction);
		
		NavigateView navigateView = (NavigateView) findViewById(R.id.help_navigateview_content);
		// With the right button hidden, onRightClick has nothing to handle.
		navigateView.setRightVisibile(false);

		navigateView.setNavigateListener(new NavigateView.NavigateListener() {

			@Override
			public void onRightClick(View rightView) {

			}

			@Override
			public void onLeftClick(View LeftView) {

				CompanyIntroduction.this.finish();

			}
		});

	}
}
