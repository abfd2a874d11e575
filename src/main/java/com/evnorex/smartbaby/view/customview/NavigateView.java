/*
 * A title bar built in code rather than inflated. It holds a clickable left group (back arrow,
 * image, text) at the top-left, a clickable right group (image, text) aligned to the right edge,
 * and a title centered in the whole bar. The title, leftText and leftImage attributes are read
 * once in the constructor. Later setters write straight into the child views that the constructor
 * keeps in fields. Taps on either group reach a NavigateListener only after setNavigateListener
 * has attached the click handlers. setRightEnable and setRightVisibile change how the right group
 * looks and whether it responds.
 */
package com.evnorex.smartbaby.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnorex.smartbaby.R;

public class NavigateView extends RelativeLayout {

	/**
	 * Holds the leftImage attribute drawable; setLeftImage replaces it, and it sits between the
	 * arrow and leftTextView.
	 */
	private ImageView leftImageView;
	private TextView titleView;
	private NavigateListener mNavigateListener;
	private LinearLayout leftLayout;

	public void setRightText(String rightText) {
		rightTextView.setText(rightText);
	}

	private LinearLayout rightLayout;
	private ImageView rightImage;
	private TextView rightTextView;
	private TextView leftTextView;

	public interface NavigateListener {
		public void onLeftClick(View navigate);

		public void onRightClick(View navigate);
	}

	public NavigateView(Context context) {
		this(context, null);
	}

	public NavigateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setGravity(Gravity.CENTER_VERTICAL);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.NavigateView);
		// styleable indices: 0 title text, 1 left text, 2 left image
		Drawable navigateLeftDrawable = typedArray
				.getDrawable(R.styleable.NavigateView_leftImage);
		String leftTextStr = typedArray
				.getString(R.styleable.NavigateView_leftText);
		{
			leftLayout = new LinearLayout(context);
			LayoutParams backLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			leftLayout.setLayoutParams(backLayoutParams);
			leftLayout.setOrientation(LinearLayout.HORIZONTAL);
			leftLayout.setGravity(Gravity.CENTER_VERTICAL);

			ImageView arrow = new ImageView(context);
			// The back arrow gets its image only when a left image or left text was given. It is
			// still added empty otherwise, so the left group may show nothing.
			if (navigateLeftDrawable != null || !TextUtils.isEmpty(leftTextStr)) {
				arrow.setImageResource(R.drawable.abs__ic_ab_back_holo_light);
			}
			leftLayout.addView(arrow);
			leftImageView = new ImageView(context);
			leftImageView.setImageDrawable(navigateLeftDrawable);

			leftLayout.addView(leftImageView);
			leftTextView = new TextView(context);
			leftTextView.setText(leftTextStr);
			leftTextView
					.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
			leftTextView.setTextColor(Color.WHITE);
			leftTextView
					.setPadding(
							0,
							0,
							(int) TypedValue
									.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
											10.0F, context
													.getResources()
													.getDisplayMetrics()), 0);

			leftLayout.addView(leftTextView);
			leftLayout.setBackgroundResource(R.drawable.navigation_bg);
			leftLayout.setClickable(true);
			// No alignment rule is added, so RelativeLayout places the left group at the top-left,
			// and MATCH_PARENT height spans the bar.
			NavigateView.this.addView(leftLayout);
		}

		rightLayout = new LinearLayout(context);
		// These paddings are raw pixels, unlike the 10 dp values below, which are scaled by the
		// display density.
		rightLayout.setPadding(10, 0, 10, 0);
		LayoutParams rightLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		rightLayoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
		rightLayout.setLayoutParams(rightLayoutParams);
		rightLayout.setOrientation(LinearLayout.HORIZONTAL);
		rightLayout.setGravity(Gravity.CENTER_VERTICAL);

		rightImage = new ImageView(getContext());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Converts 10 dp to pixels for the gap between the right image and text; on a density-2.0
		// screen this is 20 px.
		layoutParams.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10.0F, getContext()
						.getResources().getDisplayMetrics());
		rightImage.setLayoutParams(layoutParams);
		rightLayout.addView(rightImage);

		rightTextView = new TextView(getContext());
		rightTextView
				.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
		rightTextView.setTextColor(Color.WHITE);
		rightTextView
				.setPadding(
						0,
						0,
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 10.0F,
								getContext().getResources().getDisplayMetrics()),
						0);
		rightLayout.addView(rightTextView);
		rightLayout.setBackgroundResource(R.drawable.navigation_bg);
		rightLayout.setClickable(true);
		NavigateView.this.addView(rightLayout);

		// The title is read last, and recycle must follow every attribute read, since the array
		// cannot be used after it is recycled.
		String titleTextStr = typedArray
				.getString(R.styleable.NavigateView_title);
		typedArray.recycle();
		titleView = new TextView(context);
		LayoutParams titleLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Centered in the whole bar, not in the space between the two groups, so the title stays
		// centered whatever the group widths.
		titleLayoutParams.addRule(CENTER_IN_PARENT, TRUE);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
		titleView.setTextColor(Color.WHITE);
		titleView.setText(titleTextStr);

		// Added last, so in RelativeLayout it is drawn above the two groups where they overlap.
		NavigateView.this.addView(titleView, titleLayoutParams);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setLeftImage(int backButtonId) {
		leftImageView.setImageResource(backButtonId);
	}

	public void setLeftImage(Drawable backButtonDrawable) {
		leftImageView.setImageDrawable(backButtonDrawable);
	}

	/**
	 * Each handler passes the NavigateView itself to the listener, not the tapped group. Setting
	 * an OnClickListener makes a view clickable again, so call this before setRightEnable(false).
	 */
	public void setNavigateListener(NavigateListener navigateListener) {
		mNavigateListener = navigateListener;
		if (mNavigateListener != null) {
			if (this.leftLayout != null) {
				leftLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mNavigateListener.onLeftClick(NavigateView.this);
					}
				});
			}

			if (this.rightLayout != null) {
				rightLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mNavigateListener.onRightClick(NavigateView.this);
					}
				});
			}
		}
	}

	public void setRightVisibile(boolean rightVisibile) {
		if (!rightVisibile) {
			rightLayout.setVisibility(View.GONE);
		} else {
			rightLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setRightDrawable(Drawable drawable) {
		// Sets the drawable as the image view's background, not its image content.
		rightImage.setBackgroundDrawable(drawable);
	}

	public void setLeftText(String leftText) {
		leftTextView.setText(leftText);
	}

	/**
	 * Disabling makes the right group unclickable, so taps no longer reach onRightClick, and swaps
	 * its background to a flat gray. Enabling restores navigation_bg.
	 */
	public void setRightEnable(boolean rightEnable) {
		rightLayout.setClickable(rightEnable);
		if (rightEnable) {
			rightLayout.setBackgroundResource(R.drawable.navigation_bg);
		} else {
			rightLayout.setBackgroundColor(getResources().getColor(
					R.color.darker_gray));
		}
	}
}
