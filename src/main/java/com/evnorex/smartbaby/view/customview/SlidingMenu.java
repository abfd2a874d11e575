/*
 * Lays both children out at the origin, the left view at 80% width under the full-width centre
 * view, and opens the menu by moving the centre view's translationX between 0 and the side width.
 * Opening and closing run as 250 ms ViewPropertyAnimator slides. When sliding is enabled,
 * onInterceptTouchEvent and onTouchEvent share the down position, the offset at down and
 * mDragging. The left view is made visible before any opening and hidden once a close has
 * finished.
 */
package com.evnorex.smartbaby.view.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 侧滑菜单：中间视图盖在侧边视图之上，中间视图向右滑开后露出左侧视图（宽度为菜单的 80%）。
 * 中间视图靠 translationX 偏移；允许滑动时，可从中间视图左边缘拖出左侧视图，打开后点按或拖动
 * 露出的中间视图即收回。
 */
public class SlidingMenu extends ViewGroup {

	/** 侧边视图占整个菜单宽度的比例 */
	private static final float SIDE_WIDTH_RATIO = 0.8f;
	/** 从中间视图左边缘多宽（dp）以内开始的横向拖动才会拉出左侧视图 */
	private static final int EDGE_WIDTH_DP = 24;
	/** 滑开 / 收回动画时长（毫秒） */
	private static final int ANIMATION_DURATION = 250;

	private View mLeftView;
	private View mCenterView;
	/**
	 * Sliding is off by default. While it is false both touch methods return false, and only
	 * showLeftView moves the menu.
	 */
	private boolean mCanSliding = false;

	private int mTouchSlop;
	private int mEdgeWidth;
	private float mDownX;
	private float mDownY;
	/** 按下时中间视图的偏移 */
	private float mDownOffset;
	/**
	 * This is set once a move passes the slop in an allowed direction, and cleared on every down
	 * and when the finger lifts after a drag.
	 */
	private boolean mDragging = false;

	public SlidingMenu(Context context) {
		super(context);
		init(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 24 dp converted to pixels, e.g. 72 px at density 3.
		mEdgeWidth = (int) (EDGE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 设置左侧视图，放在中间视图之下；收起时隐藏，免得接到落在中间视图上的点按。
	 */
	public void setLeftView(View view) {
		mLeftView = view;
		mLeftView.setVisibility(View.INVISIBLE);
		// Index 0 puts the left view first in drawing order, so the centre view draws over it.
		// Each call adds another child.
		addView(mLeftView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 设置中间视图，盖在侧边视图之上并占满整个菜单。
	 */
	public void setCenterView(View view) {
		mCenterView = view;
		addView(mCenterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 是否允许用手指拖动中间视图来打开 / 收回左侧视图。
	 */
	public void setCanSliding(boolean canSliding) {
		mCanSliding = canSliding;
	}

	/**
	 * 左侧视图收起时滑开它，已打开时收回。
	 */
	public void showLeftView() {
		if (mLeftView == null || mCenterView == null) {
			return;
		}
		if (isLeftShowing()) {
			smoothSlideTo(0);
		} else {
			smoothSlideTo(getSideWidth());
		}
	}

	/**
	 * 同 showLeftView，用于右侧视图；这个菜单只有左侧视图（没有设置右侧视图的地方），所以什么都不做。
	 */
	public void showRightView() {
	}

	private int getSideWidth() {
		// The result is truncated to whole pixels, e.g. a width of 1080 gives 864.
		return (int) (getWidth() * SIDE_WIDTH_RATIO);
	}

	private boolean isLeftShowing() {
		// Any positive offset counts as open, including a slide that is only part done.
		return mCenterView.getTranslationX() > 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The menu takes whatever size the parent offers, whatever the mode, and measures both
		// children exactly to it.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mLeftView != null) {
			mLeftView.measure(MeasureSpec.makeMeasureSpec((int) (width * SIDE_WIDTH_RATIO), MeasureSpec.EXACTLY),
					heightSpec);
		}
		if (mCenterView != null) {
			mCenterView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mLeftView != null) {
			mLeftView.layout(0, 0, mLeftView.getMeasuredWidth(), mLeftView.getMeasuredHeight());
		}
		if (mCenterView != null) {
			mCenterView.layout(0, 0, mCenterView.getMeasuredWidth(), mCenterView.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mCanSliding || mLeftView == null || mCenterView == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// The offset at down is the base of the drag, so a drag that starts with the menu open
			// moves from the side width.
			mDownOffset = mCenterView.getTranslationX();
			mDragging = false;
			// When open, a touch on the visible part of the centre view belongs to the menu.
			return isLeftShowing() && mDownX >= mDownOffset;
		case MotionEvent.ACTION_MOVE:
			// Once a move counts as a drag, returning true takes the rest of the gesture away from
			// the child.
			return startDragIfNeeded(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mCanSliding || mLeftView == null || mCenterView == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch (or it was taken above); keep the gesture.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDragIfNeeded(ev)) {
				// The offset is the offset at down plus the finger's travel, clamped to [0, side
				// width]. For example, open at 864 with the finger moving from 900 to 500 gives
				// 464.
				float offset = mDownOffset + ev.getX() - mDownX;
				offset = Math.max(0, Math.min(offset, getSideWidth()));
				mCenterView.setTranslationX(offset);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// Settle on whichever side the centre view is nearer to.
				mDragging = false;
				// getSideWidth() / 2 is integer division, so a side width of 864 settles open only
				// above 432.
				smoothSlideTo(mCenterView.getTranslationX() > getSideWidth() / 2 ? getSideWidth() : 0);
			} else if (isLeftShowing()) {
				// A tap on the visible part of the centre view closes the menu.
				smoothSlideTo(0);
			}
			return true;
		}
		return true;
	}

	/**
	 * 横向移动超过 touch slop 且比纵向多时开始拖动：打开时任意位置都可以，收起时只从左边缘开始。
	 */
	private boolean startDragIfNeeded(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// When the menu is closed, only a rightward drag that starts within the edge width
		// qualifies. When it is open, a drag either way qualifies.
		boolean fromEdge = !isLeftShowing() && mDownX <= mEdgeWidth && dx > 0;
		if ((isLeftShowing() || fromEdge) && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
			// Any running slide is stopped so that the finger takes over, and the left view must
			// be visible while it is uncovered.
			mCenterView.animate().cancel();
			mLeftView.setVisibility(View.VISIBLE);
			// Keeps parent views from intercepting the rest of this gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return mDragging;
	}

	/**
	 * 把中间视图动画移到 offset：大于 0 时露出左侧视图，回到 0 后再把左侧视图隐藏。
	 */
	private void smoothSlideTo(final float offset) {
		// Cancelling first makes the old listener mark itself cancelled, so its end callback
		// cannot hide the left view after a new slide has begun.
		mCenterView.animate().cancel();
		if (offset > 0) {
			mLeftView.setVisibility(View.VISIBLE);
		}
		mCenterView.animate().translationX(offset).setDuration(ANIMATION_DURATION)
				.setListener(new AnimatorListenerAdapter() {
					private boolean mCanceled = false;

					@Override
					public void onAnimationCancel(Animator animation) {
						mCanceled = true;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The left view is hidden only after a close that ran to the end.
						if (!mCanceled && offset == 0) {
							mLeftView.setVisibility(View.INVISIBLE);
						}
					}
				}).start();
	}
}
