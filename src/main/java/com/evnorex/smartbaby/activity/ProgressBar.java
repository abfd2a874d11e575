/*
 * Shows a non-cancelable spinner, waits five seconds on a worker thread, then dismisses the
 * spinner on the main thread and opens AboutContent.
 */
package com.evnorex.smartbaby.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ProgressBar extends Activity {

	private ProgressDialog progressDialog;
	/**
	 * Created together with the activity, so it runs on the main thread's looper. The worker
	 * thread sends message 0 here because dialog and activity calls must happen on that thread.
	 */
	private Handler handler =new Handler(){

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();	
			startActivity(new Intent(ProgressBar.this,AboutContent.class));
		}
		
	};
	

	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		start();



	}

	private void start(){
    progressDialog = ProgressDialog.show(ProgressBar.this,
    		 			"Loading...", "Please wait...", true,false);//这里代表的是进度条 圆圈转圈圈
	new Thread(){
		public void run(){
			calculate(5);//计算量为5	单位为秒
			handler.sendEmptyMessage(0);//向handler发送消息
		}
	}.start();
	
}

	/**
	 * Blocks the calling thread for i seconds; for example, 5 gives Thread.sleep(5000). An
	 * interruption ends the wait early and is ignored.
	 */
	public static void calculate(int i){		//calculate法中所设置的时间是后跳转到主页面继续加载所花费的时间
		try {
			Thread.sleep(i*1000);
		} catch (Exception e) {
		}
	}
}
