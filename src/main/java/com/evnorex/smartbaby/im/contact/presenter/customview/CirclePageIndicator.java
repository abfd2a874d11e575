/*
 * Draws one circle per page of the bound ViewPager plus a filled circle for the current page,
 * taking all looks from resources when constructed. setViewPager makes this view the pager's
 * page-change listener. Its three callbacks update mCurrentPage, mPageOffset, mSnapPage and
 * mScrollState, ask for a redraw, and pass each event on to the listener given through
 * setOnPageChangeListener. setViewPager must come before setCurrentItem, which calls the pager.
 * onMeasure sizes the view from the page count and radius, and onDraw places circle centres three
 * radii apart along the chosen axis.
 */
package com.evnorex.smartbaby.im.contact.presenter.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.evnorex.smartbaby.R;

/**
 * A row of circles, one per page of the bound ViewPager; the current page's circle is filled.
 * Colours, radius, stroke, centering, snapping and orientation are the default_circle_indicator_*
 * resources. Without snapping the filled circle follows the pager while it scrolls; with it, the
 * filled circle jumps once a page is selected.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * Orientation value for a row. Any other value read from resources lays the circles out in a
	 * column.
	 */
	private static final int HORIZONTAL = 0;

	/**
	 * mPaintPageFill fills the inside of every circle, mPaintStroke draws their outlines, and
	 * mPaintFill draws the current page's circle.
	 */
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private boolean mCentered;
	private boolean mSnap;
	private int mOrientation;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * mCurrentPage and mPageOffset follow the scroll; mSnapPage changes only in onPageSelected and
	 * is the one drawn when snapping.
	 */
	private int mCurrentPage;
	private int mSnapPage;
	private float mPageOffset;
	/**
	 * Last state seen in onPageScrollStateChanged. It starts at 0, which is
	 * ViewPager.SCROLL_STATE_IDLE.
	 */
	private int mScrollState;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(res.getColor(R.color.default_circle_indicator_page_color));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(res.getColor(R.color.default_circle_indicator_stroke_color));
		mPaintStroke.setStrokeWidth(res.getDimension(R.dimen.default_circle_indicator_stroke_width));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(res.getColor(R.color.default_circle_indicator_fill_color));
		mRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
		mCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
		mSnap = res.getBoolean(R.bool.default_circle_indicator_snap);
		mOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null) {
			return;
		}
		// The bound pager must have an adapter. A pager with no pages draws nothing.
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}

		// "long" is the axis the circles are lined up on, "short" the other one
		int longSize, longPaddingBefore, longPaddingAfter, shortPaddingBefore;
		if (mOrientation == HORIZONTAL) {
			longSize = getWidth();
			longPaddingBefore = getPaddingLeft();
			longPaddingAfter = getPaddingRight();
			shortPaddingBefore = getPaddingTop();
		} else {
			longSize = getHeight();
			longPaddingBefore = getPaddingTop();
			longPaddingAfter = getPaddingBottom();
			shortPaddingBefore = getPaddingLeft();
		}

		// circle centres are three radii apart
		float threeRadius = mRadius * 3;
		float shortOffset = shortPaddingBefore + mRadius;
		// Without centering the first centre sits one radius inside the padding, so the first
		// circle touches the padding edge.
		float longOffset = longPaddingBefore + mRadius;
		if (mCentered) {
			// Example: width 100, no padding, radius 4, 3 pages: the centres span 2 * 12 = 24, so
			// the first centre is at (100 - 24) / 2 = 38 and the centres fall at 38, 50 and 62.
			longOffset = longPaddingBefore
					+ ((longSize - longPaddingBefore - longPaddingAfter) - (count - 1) * threeRadius) / 2.0f;
		}

		// the outline is drawn inside the circle's radius
		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			// Example: radius 4 and stroke width 2 give a fill radius of 3, which is where the
			// stroke drawn on radius 4 begins.
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
		}
		for (int i = 0; i < count; i++) {
			float drawLong = longOffset + (i * threeRadius);
			float x = mOrientation == HORIZONTAL ? drawLong : shortOffset;
			float y = mOrientation == HORIZONTAL ? shortOffset : drawLong;
			if (mPaintPageFill.getAlpha() > 0) {
				canvas.drawCircle(x, y, pageFillRadius, mPaintPageFill);
			}
			// The outline is drawn only when the stroke has a width, which is exactly when
			// pageFillRadius was reduced.
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(x, y, mRadius, mPaintStroke);
			}
		}

		// the current page
		float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
		if (!mSnap) {
			cx += mPageOffset * threeRadius;
		}
		float x = mOrientation == HORIZONTAL ? longOffset + cx : shortOffset;
		float y = mOrientation == HORIZONTAL ? shortOffset : longOffset + cx;
		canvas.drawCircle(x, y, mRadius, mPaintFill);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Replaces any page-change listener the pager had. Another listener must be set on this
		// view with setOnPageChangeListener, which then receives every event passed on.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Throws NullPointerException if no pager has been bound yet.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Without snapping, a selection that arrives while a scroll is under way is left to
		// onPageScrolled, which already moves the circle. In the idle state, and always when
		// snapping, it is applied here.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mOrientation == HORIZONTAL) {
			setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec));
		}
	}

	/**
	 * Size along the row: as given when exact, otherwise what the circles take (at most the
	 * given size).
	 */
	private int measureLong(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// With no pager there is no page count to size by, so the spec size is returned for any
		// mode.
		if (specMode == MeasureSpec.EXACTLY || mViewPager == null) {
			return specSize;
		}
		int count = mViewPager.getAdapter().getCount();
		int padding = mOrientation == HORIZONTAL ? getPaddingLeft() + getPaddingRight()
				: getPaddingTop() + getPaddingBottom();
		// Example: radius 4, 3 pages, no padding: 24 + 8 + 1 = 33 pixels. The cast drops the
		// fraction and the added 1 covers it.
		int result = (int) (padding + (count * 2 * mRadius) + (count - 1) * mRadius + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * Size across the row: as given when exact, otherwise one circle plus padding.
	 */
	private int measureShort(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		int padding = mOrientation == HORIZONTAL ? getPaddingTop() + getPaddingBottom()
				: getPaddingLeft() + getPaddingRight();
		// Example: radius 4 and no padding give 9 pixels.
		int result = (int) (2 * mRadius + padding + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}
}
