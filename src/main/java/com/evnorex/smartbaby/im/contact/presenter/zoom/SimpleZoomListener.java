/*
 * Connects finger drags on an ImageZoomView to the pan of a shared ZoomState, and shows and hides
 * a zoom buttons layout with a Handler timer. DOWN shows the layout and cancels any pending hide.
 * MOVE converts pixel moves into pan fractions and notifies the state so the view redraws. UP or
 * CANCEL schedules the hide. setZoomState must be called before the first drag, because MOVE reads
 * the state without a null check.
 */
package com.evnorex.smartbaby.im.contact.presenter.zoom;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.evnorex.smartbaby.R;

/**
 * Touch listener of an ImageZoomView. Dragging pans the picture by the distance the finger moves.
 * A touch also shows the zoom buttons layout, which fades out and hides again once nothing has
 * touched the picture or the buttons for ZOOM_LAYOUT_TIME_OUT milliseconds.
 */
public class SimpleZoomListener implements View.OnTouchListener {

	/** Delay after the last touch before the zoom buttons layout hides. */
	private static final long ZOOM_LAYOUT_TIME_OUT = 3000;

	private final Context mContext;

	private final RelativeLayout mZoomLayout;

	private final ImageZoomView mZoomView;

	/**
	 * A Handler created this way uses the looper of the thread that builds the listener, so the
	 * hide runs on that thread.
	 */
	private final Handler mHandler = new Handler();

	private ZoomState mState;

	/**
	 * Last touch position in view pixels; each MOVE measures from here and then updates it.
	 */
	private float mX;

	private float mY;

	private final Runnable mHideZoomLayout = new Runnable() {
		@Override
		public void run() {
			mZoomLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.zoom_control_fade));
			mZoomLayout.setVisibility(View.GONE);
		}
	};

	public SimpleZoomListener(Context context, RelativeLayout zoomLayout, ImageZoomView zoomView) {
		mContext = context;
		mZoomLayout = zoomLayout;
		mZoomView = zoomView;
	}

	public void setZoomState(ZoomState state) {
		mState = state;
	}

	/**
	 * Hides the zoom buttons layout after ZOOM_LAYOUT_TIME_OUT, replacing any hide still pending.
	 */
	public void setZoomLayoutTimeOut() {
		// Removing first keeps a single hide pending, so the 3000 ms count restarts from this
		// call.
		mHandler.removeCallbacks(mHideZoomLayout);
		mHandler.postDelayed(mHideZoomLayout, ZOOM_LAYOUT_TIME_OUT);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The buttons stay shown while the finger is down.
			mHandler.removeCallbacks(mHideZoomLayout);
			mZoomLayout.setVisibility(View.VISIBLE);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The pan is a fraction of the zoomed view size, so a move of dx pixels changes it
			// by dx / (width * zoom). Moving right shows more of the left side.
			final float zoom = mState.getZoom();
			mState.setPanX(mState.getPanX() - (x - mX) / (mZoomView.getWidth() * zoom));
			// Example: with width 1000 and zoom 2, a 100 px move right lowers panX by 100 / 2000 =
			// 0.05. ImageZoomView turns that into 0.05 × 1000 × 2 = 100 px, so the picture follows
			// the finger exactly.
			mState.setPanY(mState.getPanY() - (y - mY) / (mZoomView.getHeight() * zoom));
			// One notify after both setters; it reaches ImageZoomView only if a setter actually
			// changed a value.
			mState.notifyObservers();
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setZoomLayoutTimeOut();
			break;
		default:
			break;
		}
		// Returning true for every event keeps this listener receiving the rest of the gesture
		// after DOWN.
		return true;
	}
}
