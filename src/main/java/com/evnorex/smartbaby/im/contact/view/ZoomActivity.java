/*
 * Shows one image full-screen with zoom controls. The image source comes from the application's
 * getCurrentCliskImageUrl: a "local:" marker means a file path, and anything else is looked up in
 * the shared image cache or downloaded with Volley. Every path that obtains a bitmap sends
 * LOAD_SUCCEED_FLAG to the handler, which builds a fresh ZoomState and SimpleZoomListener and
 * resets pan and zoom. The zoomIn and zoomOut buttons then step the shared ZoomState until the
 * activity closes.
 */
package com.evnorex.smartbaby.im.contact.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.presenter.zoom.ImageZoomView;
import com.evnorex.smartbaby.im.contact.presenter.zoom.SimpleZoomListener;
import com.evnorex.smartbaby.im.contact.presenter.zoom.ZoomState;
import com.evnorex.smartbaby.im.contact.util.ImUtils;
import com.evnorex.smartbaby.im.contact.util.ImageUtils;

import java.util.ArrayList;

public class ZoomActivity extends Activity {

	private RelativeLayout zoomLayout, zoomMaxLayout;

	private ImageZoomView mZoomView;

	private ZoomState mZoomState;
	/**
	 * Message codes read by the handler: one for a loaded bitmap, one for a failure in
	 * LoadDocmentThread.
	 */
	private static final int LOAD_SUCCEED_FLAG = 1000;
	private static final int LOAD_EXCEPTION_FLAG = 1001;
	private SimpleZoomListener mZoomListener;

	private Intent intent;

	private ImageView zoomIn, zoomOut;

	private Bitmap mBitmap;
	private View processDialog;
	/**
	 * Assigned to the current instance in onCreate.
	 */
	public static ZoomActivity documentActivity;

	private ArrayList<String> imageKeysList=new ArrayList<String>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			processDialog.setVisibility(View.GONE);
			switch (msg.what) {
			case LOAD_SUCCEED_FLAG:
				if (mBitmap != null) {
					mZoomView.setImage(mBitmap);
					// Every success message creates a new ZoomState and listener, so a second load
					// starts again from the reset zoom.
					mZoomState = new ZoomState();
					mZoomView.setZoomState(mZoomState);
					mZoomListener = new SimpleZoomListener(ZoomActivity.this,
							zoomLayout, mZoomView);
					mZoomListener.setZoomState(mZoomState);
					mZoomView.setOnTouchListener(mZoomListener);
					resetZoomState();
					mZoomView.setEnabled(true);
					mZoomView.setFocusableInTouchMode(true);
					updateControlVisible(View.VISIBLE);
				}
				break;
			case LOAD_EXCEPTION_FLAG:
				// On this failure path the toast shows the R.string.loading text.
				Toast.makeText(ZoomActivity.this,
						getResources().getString(R.string.loading), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	private void registerReceiver() {
	}

	private void unRegisterReceiver() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom_view);
		intent = getIntent();
		intitView();
		registerReceiver();
		// post() queues the Runnable on this handler's own thread rather than a new thread. Any
		// exception it throws becomes LOAD_EXCEPTION_FLAG.
		handler.post(new LoadDocmentThread());
		updateControlVisible(View.VISIBLE);
		documentActivity = this;
		readOrLoadImage();
	}

	private void readOrLoadImage(){
		String url = SmartBabyApplication.getInstance().getCurrentCliskImageUrl();
		// Text up to and including "local:" is dropped, because the marker is 6 characters long.
		// For example, "local:/a/b.jpg" yields "/a/b.jpg".
		if(url.contains("local:")){
			String path= url.substring(url.indexOf("local:")+6);
			// The url passed is "", so a file that cannot be read leads to downloadImage("").
			loadImage(path,"");
		}else{
			downloadImage(url);
		}
		
	}
	
	private void loadImage(String path,String url){
		Bitmap headBitmap = ImageUtils.readBitMap(path, 2);
		if(headBitmap!=null){
			mBitmap = headBitmap;
			mZoomView.setImage(mBitmap);
			handler.sendEmptyMessage(LOAD_SUCCEED_FLAG);
		}else{
			downloadImage(url);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Assigns a new empty list on each resume, so onPause hands over only the keys added after
		// the latest resume.
		imageKeysList = new ArrayList<String>();
	}
	
	private void downloadImage(final String url){
		Bitmap cacheBitmap= SmartBabyApplication.getInstance().getImageCache().getBitmap(url);
		// The url is recorded whether or not the cache already holds it.
		imageKeysList.add(url);
		if(cacheBitmap == null){
			ImageRequest imageRequest=new ImageRequest(url, new Response.Listener<Bitmap>() {
        		@Override
        		public void onResponse(Bitmap response) {
        			SmartBabyApplication.getInstance().getImageCache().putBitmap(url, response);
        			mBitmap = response;
        			mZoomView.setImage(mBitmap);
        			handler.sendEmptyMessage(LOAD_SUCCEED_FLAG);
        		}
        	}, 0, 0, Bitmap.Config.RGB_565, 
        			new Response.ErrorListener(){
            			 @Override
            	           public void onErrorResponse(VolleyError error) {
            	                // On failure only a log entry is written. No handler message is
            	                // sent, so the progress view stays visible.
            	                Log.e("load chat image", "load chat image fail.");
            	            }
                     });
			SmartBabyApplication.getInstance().getRequestQueue().add(imageRequest);
		}else{
			mBitmap = cacheBitmap;
			mZoomView.setImage(mBitmap);
			handler.sendEmptyMessage(LOAD_SUCCEED_FLAG);
		}
		
	}
	
	private void intitView() {
		setContentView(R.layout.zoom_view);
		processDialog = findViewById(R.id.progress_layout);
		zoomLayout = (RelativeLayout) findViewById(R.id.zoomLayout);
		zoomMaxLayout = (RelativeLayout) findViewById(R.id.zoomMaxLayout);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomView);
		zoomIn = (ImageView) findViewById(R.id.zoomIn);
		zoomOut = (ImageView) findViewById(R.id.zoomOut);
		zoomIn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap on zoomIn adds 0.25, capped at 4.0. For example, 3.9 becomes 4.0. Before a
				// picture has loaded there is no zoom state, and the tap does nothing.
				if (mZoomState == null) {
					return;
				}
				// Each tap on zoomIn adds 0.25, and the result is capped at 4.0.
				float z = mZoomState.getZoom() + 0.25f;
				if(z > 4.0f){
					z = 4.0f;
				}
				mZoomState.setZoom(z);
				mZoomState.notifyObservers();
				mZoomListener.setZoomLayoutTimeOut();
			}
		});

		zoomOut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap on zoomOut subtracts 0.25, with a floor of 0.25. For example, 0.4
				// becomes 0.25.
				if (mZoomState == null) {
					return;
				}
				float z = mZoomState.getZoom() - 0.25f;
				if(z < 0.25f){
					z = 0.25f;
				}
				mZoomState.setZoom(z);
				mZoomState.notifyObservers();
				mZoomListener.setZoomLayoutTimeOut();
			}
		});
		
		ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
		
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ZoomActivity.this.finish();
			}
		});
		// A tap anywhere on the outer layout also closes the viewer.
		zoomMaxLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ZoomActivity.this.finish();
			}
		});
	}

	private void getDocumentData(Intent intent) {
		intent.getExtras();
	}

	class LoadDocmentThread implements Runnable {
		@Override
		public void run() {
			try {
				getDocumentData(intent);
			} catch (Exception e) {
				handler.sendEmptyMessage(LOAD_EXCEPTION_FLAG);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImUtils.clearCacheImage(imageKeysList);
	}
	
	@Override
	public void finish() {
		this.unRegisterReceiver();
		super.finish();
	}

	private void resetZoomState() {
		// Sets pan to 0.5 on both axes and zoom to 1, then notifies the state's observers of the
		// new values.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}

	private void updateControlVisible(int visibility) {
	}

}
