/*
 * A vertical LinearLayout that restyles its children by position on every layout pass, so the
 * group reads as one block with rounded ends. A lone child gets the single drawable. With two or
 * more children, the first gets the top drawable, the last gets the bottom drawable, and every
 * child in between gets the center resource. The top, bottom and single drawables come from XML
 * attributes in the constructor. The center id is only set through its setter. Setters just store
 * values, so a change shows at the next layout pass.
 */
package com.evnorex.smartbaby.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evnorex.smartbaby.R;

public class CircleCornersLayout extends LinearLayout {

    /**
     * Only the XML-inflation constructor exists; the attribute array is recycled once all three
     * drawables are read, and attributes left out give null drawables.
     */
    public CircleCornersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        TypedArray localTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CircleCornersLayout);
        Drawable imageTop = localTypedArray.getDrawable(R.styleable.CircleCornersLayout_topImage);
        setImageTop(imageTop);
        Drawable imageBottom = localTypedArray.getDrawable(R.styleable.CircleCornersLayout_bottomImage);
        setImageBottom(imageBottom);
        Drawable imageSingle = localTypedArray.getDrawable(R.styleable.CircleCornersLayout_singleImage);
        setImageSingle(imageSingle);
        localTypedArray.recycle();
    }

    private Drawable imageTop;

    /**
     * Stays 0 unless setImageCenterResourceId is called; setBackgroundResource(0) clears a middle
     * child's background.
     */
    private int imageCenterResourceId;

    private Drawable imageBottom;

    private Drawable imageSingle;

    @Override
    public void addView(View child) {
        // Only this single-argument overload marks the child clickable; addViewWithOutClickable
        // adds a child and leaves its clickable state alone.
        child.setClickable(true);
        super.addView(child);
    }

    public void addViewWithOutClickable(View child) {
        super.addView(child);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Backgrounds are assigned after the superclass has placed the children, and again on
        // every later layout; any background set on a child elsewhere is replaced here.
        super.onLayout(changed, l, t, r, b);
        int childCount = getChildCount();
        if (childCount == 1) {
            View firstView = getChildAt(0);
            Drawable singleDrawable = getImageSingle();
            firstView.setBackgroundDrawable(singleDrawable);
        }
        // For three children: index 0 gets imageTop, index 2 gets imageBottom, and index 1 gets
        // the center resource. With exactly two, no child takes the center resource.
        if (childCount > 1) {
            for (int index = 0; index < childCount; index++) {
                if (index == 0) {
                    View topView = getChildAt(0);
                    Drawable topDrawable = getImageTop();
                    topView.setBackgroundDrawable(topDrawable);
                }
                if (index == (childCount - 1)) {
                    View bottomView = getChildAt(childCount - 1);
                    Drawable bottomDrawable = getImageBottom();
                    bottomView.setBackgroundDrawable(bottomDrawable);
                }
                if (index > 0 && index < childCount - 1) {
                    View centerView = getChildAt(index);
                    centerView.setBackgroundResource(imageCenterResourceId);
                }
            }
        }
    }

    public void setImageTop(Drawable imageTop) {
        this.imageTop = imageTop;
    }

    public Drawable getImageTop() {
        return imageTop;
    }

    public void setImageCenterResourceId(int imageCenterResourceId) {
        this.imageCenterResourceId = imageCenterResourceId;
    }

    public int getImageCenterResourceId() {
        return imageCenterResourceId;
    }

    public void setImageBottom(Drawable imageBottom) {
        this.imageBottom = imageBottom;
    }

    public Drawable getImageBottom() {
        return imageBottom;
    }

    public void setImageSingle(Drawable imageSingle) {
        this.imageSingle = imageSingle;
    }

    public Drawable getImageSingle() {
        return imageSingle;
    }

}
