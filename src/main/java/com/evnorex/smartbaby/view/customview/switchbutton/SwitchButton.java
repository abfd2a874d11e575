/*
 * Draws a two-state switch itself on top of CompoundButton's checked state. Clicks toggle through
 * CompoundButton, setChecked forces a redraw, and onDraw reads isChecked to choose the track
 * colour and the thumb's side. The colours are read from resources once, at construction.
 */
package com.evnorex.smartbaby.view.customview.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.evnorex.smartbaby.R;

/**
 * 开关按钮：圆角轨道加圆形滑块，点击在开/关之间切换。
 * 选中状态、监听等沿用 CompoundButton（isChecked / setChecked / setOnCheckedChangeListener）。
 */
public class SwitchButton extends CompoundButton {

	/** wrap_content 时的默认大小（dp），与布局中给的 52dp x 32dp 相同 */
	private static final int DEFAULT_WIDTH_DP = 52;
	private static final int DEFAULT_HEIGHT_DP = 32;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mTrackRect = new RectF();
	private int mOnColor;
	private int mOffColor;
	private int mThumbColor;

	public SwitchButton(Context context) {
		// Delegating sets up clicks and colours in one place.
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// CompoundButton without a style is neither clickable nor focusable.
		setClickable(true);
		setFocusable(true);
		mOnColor = context.getResources().getColor(R.color.header);
		mOffColor = context.getResources().getColor(R.color.gray_2);
		mThumbColor = context.getResources().getColor(R.color.white);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the default size under wrap_content (capped by an AT_MOST limit) and
		// takes the given size under EXACTLY.
		int width = resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec);
		int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The look depends only on isChecked, so a state change needs a redraw.
		invalidate();
	}

	/**
	 * 只画轨道和滑块：选中时轨道为主题色、滑块在右侧，否则轨道为浅灰、滑块在左侧。
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float height = bottom - top;
		float radius = height / 2;

		mTrackRect.set(left, top, right, bottom);
		mPaint.setColor(isChecked() ? mOnColor : mOffColor);
		canvas.drawRoundRect(mTrackRect, radius, radius, mPaint);

		// The thumb is a white circle inset 2dp inside the track.
		float inset = 2 * getResources().getDisplayMetrics().density;
		float thumbRadius = radius - inset;
		// The thumb's centre sits one track radius from the chosen end. For example, a 32 dp tall
		// track with no padding gives a radius of 16 dp and a thumb radius of 14 dp.
		float cx = isChecked() ? right - radius : left + radius;
		mPaint.setColor(mThumbColor);
		canvas.drawCircle(cx, top + radius, thumbRadius, mPaint);
	}
}
