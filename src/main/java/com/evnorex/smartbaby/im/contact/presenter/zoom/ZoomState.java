/*
 * Holds the zoom and pan that ImageZoomView draws from and SimpleZoomListener changes, shared as a
 * java.util.Observable. The fields start at 0, so a caller sets a zoom, and a pan of 0.5 to centre
 * the picture, before the first draw. notifyObservers does nothing unless a setter has changed a
 * value since the last notify.
 */
package com.evnorex.smartbaby.im.contact.presenter.zoom;

import java.util.Observable;

/**
 * Zoom and pan of a picture shown by ImageZoomView. A zoom of 1 is the picture fitted to the view;
 * a pan of (0.5, 0.5) puts the picture in the centre of the view. Each setter marks the state as
 * changed when its value differs, so callers set the values they want and then call
 * notifyObservers() once.
 */
public class ZoomState extends Observable {

	private float mZoom;

	private float mPanX;

	private float mPanY;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		// An equal value leaves the changed flag alone, so setting the same zoom causes no redraw.
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/**
	 * @return the horizontal point, as a fraction of the zoomed view width, that sits at the view's centre
	 */
	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	/**
	 * @return the vertical point, as a fraction of the zoomed view height, that sits at the view's centre
	 */
	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}
}
