/*
 * Builds the About screen from its layout and wires its rows: three open Introduction with
 * different flagInformation text, two open their own screens, and the back button finishes the
 * activity.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.view.customview.NavigateView;

/**
 * 关于页面：版本号，以及简介、使用说明、安装许可协议、公司简介的入口。
 */
public class AboutContent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_about);

		NavigateView navigateView = (NavigateView) findViewById(R.id.about_navigateview_content);
		// Only the back button shows; the right-click handler does nothing.
		navigateView.setRightVisibile(false);
		navigateView.setNavigateListener(new NavigateView.NavigateListener() {
			@Override
			public void onRightClick(View v) {
			}

			@Override
			public void onLeftClick(View v) {
				AboutContent.this.finish();
			}
		});

		TextView about_version_code = (TextView) findViewById(R.id.about_version_code);
		// The text is the app name, a space and versionName; if the lookup fails the view keeps
		// its layout text and only a log line is written.
		try {
			about_version_code.setText(getString(R.string.app_name) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("about_version_code", "version_name_not_found");
		}

		// Introduction shows one of its three texts, chosen by flagInformation.
		findViewById(R.id.about_content_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIntroduction("简介");
			}
		});
		findViewById(R.id.about_use_doc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIntroduction("使用说明");
			}
		});
		findViewById(R.id.help_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutContent.this, HelpContent.class));
			}
		});
		findViewById(R.id.about_protocol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIntroduction("安装许可协议");
			}
		});
		findViewById(R.id.company_introduction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutContent.this, CompanyIntroduction.class));
			}
		});
	}

	/**
	 * Every call starts a new Introduction; rows differ only in the flagInformation value.
	 */
	private void startIntroduction(String flagInformation) {
		Intent intent = new Intent(this, Introduction.class);
		intent.putExtra("flagInformation", flagInformation);
		startActivity(intent);
	}
}
