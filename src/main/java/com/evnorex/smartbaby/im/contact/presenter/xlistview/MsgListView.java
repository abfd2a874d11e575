/*
 * Turns a ListView into a chat list whose header row grows, with resistance, as the user drags
 * down at the top, and calls the listener's onRefresh when the drag is released at or past the
 * full header height. onTouchEvent feeds raw-Y deltas into setHeaderVisibleHeight, which clamps
 * the height at 0 and switches the arrow and hint through setState. resetHeaderHeight animates the
 * header back to full height while mRefreshing, or to 0 otherwise. The owner must call stopRefresh
 * after loading; it clears mRefreshing, shows the time and collapses the header. A drag up past
 * the header height at the last row calls onLoadMore when that is enabled.
 */
package com.evnorex.smartbaby.im.contact.presenter.xlistview;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnorex.smartbaby.R;

/**
 * 聊天消息列表：在顶部下拉时露出头部（xlistview_header），拉过头部高度后松开即回调
 * {@link IXListViewListener#onRefresh()}（加载更早的消息），stopRefresh() 收起头部。
 * 头部是 ListView 的 header view，占第 0 行，所以列表行号比适配器下标大 1。
 */
public class MsgListView extends ListView {

	/** 手指移动距离与头部露出高度之比，拉起来有阻力感 */
	private static final float OFFSET_RATIO = 1.8f;
	/** 头部收起动画时长（毫秒） */
	private static final int RESET_DURATION = 300;

	/**
	 * Header looks applied by setState: NORMAL below full height, READY at or past it, REFRESHING
	 * while a load runs.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;

	private View mHeaderView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	/** 头部内容的完整高度，拉过它才算可以松开加载 */
	private int mHeaderViewHeight;
	/**
	 * Starts equal to STATE_NORMAL, so the first setState(STATE_NORMAL) returns early and the
	 * header keeps its layout's initial look.
	 */
	private int mState = STATE_NORMAL;
	/**
	 * True from the release that starts a load until stopRefresh; meanwhile it freezes the header
	 * state and blocks further pulls.
	 */
	private boolean mRefreshing = false;
	/**
	 * Kept so a new collapse can cancel one still running; two animators would otherwise fight
	 * over the header height.
	 */
	private ValueAnimator mResetAnimator;

	private boolean mPullLoadEnable = false;
	/**
	 * -1 means no gesture is being tracked; it is set on DOWN and reset on UP or CANCEL.
	 */
	private float mLastY = -1;
	/**
	 * Raw Y where the gesture started, used to measure the total upward pull for onLoadMore.
	 */
	private float mDownY;

	public MsgListView(Context context) {
		super(context);
		initHeader(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public MsgListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	/**
	 * 头部在列表创建时就加入（必须在 setAdapter 之前），初始露出高度为 0。
	 */
	private void initHeader(Context context) {
		// ListView measures a row whose height is 0 by its content, so the header row is a wrapper
		// and the visible height is set on the inflated layout inside it.
		LinearLayout headerRow = new LinearLayout(context);
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.xlistview_header, headerRow, false);
		// Height 0 hides the header until a pull; getHeaderVisibleHeight and
		// setHeaderVisibleHeight read and write exactly these params.
		headerRow.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mArrowImageView = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// Read from the content view's layout params, so the layout must give that view a fixed
		// pixel height for the ready threshold to work.
		mHeaderViewHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// isSelectable false keeps the header row out of item clicks and selection.
		addHeaderView(headerRow, null, false);
	}

	/**
	 * 是否允许在底部上拉时回调 {@link IXListViewListener#onLoadMore()}。
	 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * 加载结束：记下加载时间，收起头部。
	 */
	public void stopRefresh() {
		// Does nothing unless a load is in progress, so a stray call never animates an idle
		// header.
		if (mRefreshing) {
			mRefreshing = false;
			// Shows when the load finished, as hours and minutes, e.g. 14:05.
			mTimeTextView.setText(new SimpleDateFormat("HH:mm").format(new Date()));
			((View) mTimeTextView.getParent()).setVisibility(View.VISIBLE);
			resetHeaderHeight();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mDownY = mLastY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				// The down event was taken by a row, so start measuring from here.
				mLastY = ev.getRawY();
				mDownY = mLastY;
			}
			// Distance since the previous MOVE; positive when the finger moves down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the finger only at the top of the list and not while loading;
			// once it is open, upward moves shrink it too. Example: a 90 px downward move adds 90
			// / 1.8 = 50 px.
			if (!mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RATIO));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL collapses the header the same way as UP, but it never starts a load or calls
			// onLoadMore.
			boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
			// Positive when the finger ends above the point where it went down.
			float pulledUp = mDownY - ev.getRawY();
			mLastY = -1;
			if (getHeaderVisibleHeight() > 0) {
				// Released past the full header height: load, then let the header settle.
				if (released && !mRefreshing && getHeaderVisibleHeight() >= mHeaderViewHeight) {
					mRefreshing = true;
					// mRefreshing is already true, so this height change leaves the state alone,
					// and the reset below animates from full height to full height, which keeps
					// the header open.
					setHeaderVisibleHeight(mHeaderViewHeight);
					// Needed because setHeaderVisibleHeight skips state changes while loading;
					// this is what switches the header to the progress look.
					setState(STATE_REFRESHING);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				// Runs on every release with the header open: it collapses to 0, or holds full
				// height if a load just started or was already running.
				resetHeaderHeight();
			} else if (released && mPullLoadEnable && mListener != null
					&& getLastVisiblePosition() == getCount() - 1 && pulledUp > mHeaderViewHeight) {
				// Pulled up at the bottom of the list.
				mListener.onLoadMore();
			}
			break;
		}
		// Always passed on, so the list still scrolls and rows still get clicks beneath the pull
		// handling.
		return super.onTouchEvent(ev);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// Clamped because an upward drag or an animation can ask for a negative height.
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
		// While loading, the header keeps STATE_REFRESHING whatever height it is given.
		if (!mRefreshing) {
			setState(height >= mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
		}
	}

	/**
	 * 头部回到应有的高度：加载中停在完整高度，否则收起到 0。
	 */
	private void resetHeaderHeight() {
		if (mResetAnimator != null) {
			mResetAnimator.cancel();
		}
		int target = mRefreshing ? mHeaderViewHeight : 0;
		mResetAnimator = ValueAnimator.ofInt(getHeaderVisibleHeight(), target);
		mResetAnimator.setDuration(RESET_DURATION);
		mResetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame goes through setHeaderVisibleHeight, so a collapse below full height
				// turns READY back into NORMAL on the way down.
				setHeaderVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		mResetAnimator.start();
	}

	private void setState(int state) {
		// Skipping an unchanged state avoids resetting the hint text on every move event.
		if (state == mState) {
			return;
		}
		switch (state) {
		case STATE_NORMAL:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setRotation(0);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setRotation(180);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			// The rotation is left as it is; NORMAL and READY set it again after loading ends.
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
		mState = state;
	}
}
