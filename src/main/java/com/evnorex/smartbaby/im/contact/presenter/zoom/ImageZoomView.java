/*
 * Draws a Bitmap into a rectangle computed from a ZoomState each time the view is invalidated. It
 * observes that state, so any effective notifyObservers on it leads through update to a redraw.
 * setImage and setZoomState can be called in either order, and a touch listener that changes the
 * same ZoomState moves the picture.
 */
package com.evnorex.smartbaby.im.contact.presenter.zoom;

import java.util.Observable;
import java.util.Observer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a Bitmap scaled and moved by a ZoomState, and redraws whenever that state notifies its
 * observers. At zoom 1 the picture is fitted to the view (aspect kept); the zoom multiplies that
 * fitted size. The pan is taken in the view scaled by the zoom: the point (panX, panY) of that
 * zoomed frame is placed at the view's centre, so (0.5, 0.5) centres the picture.
 */
public class ImageZoomView extends View implements Observer {

	/**
	 * Bitmap filtering smooths the picture when it is drawn at a size other than its own.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Reused on every draw so onDraw allocates nothing.
	 */
	private final RectF mRectDst = new RectF();

	private Bitmap mBitmap;

	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	/**
	 * Observes the given state instead of the previous one.
	 */
	public void setZoomState(ZoomState state) {
		if (mState != null) {
			// Detaching from the old state stops its changes from redrawing this view.
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until both the picture and its zoom state are set.
		if (mBitmap != null && mState != null) {
			final float viewWidth = getWidth();
			final float viewHeight = getHeight();
			final float zoom = mState.getZoom();

			// Scale that fits the picture to the view, times the zoom.
			final float scale = Math.min(viewWidth / mBitmap.getWidth(),
					viewHeight / mBitmap.getHeight()) * zoom;
			final float width = mBitmap.getWidth() * scale;
			final float height = mBitmap.getHeight() * scale;

			// Frame of the zoomed view, placed so its pan point is at the view's centre; the
			// picture is centred in that frame.
			final float frameLeft = viewWidth / 2 - mState.getPanX() * viewWidth * zoom;
			final float frameTop = viewHeight / 2 - mState.getPanY() * viewHeight * zoom;
			// Example: a 1000×500 view, a 200×200 picture and zoom 2 give a fit scale of min(5,
			// 2.5) = 2.5, a scale of 5 and a 1000×1000 picture. With pan (0.5, 0.5), frameLeft =
			// −500 and left = 0, frameTop = −250 and top = −250, so the picture's centre lands on
			// the view's centre at (500, 250).
			final float left = frameLeft + (viewWidth * zoom - width) / 2;
			final float top = frameTop + (viewHeight * zoom - height) / 2;

			mRectDst.set(left, top, left + width, top + height);
			// A null source rectangle draws the whole bitmap, stretched into mRectDst.
			canvas.drawBitmap(mBitmap, null, mRectDst, mPaint);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Called from ZoomState.notifyObservers; invalidate schedules onDraw rather than drawing
		// at once.
		invalidate();
	}
}
