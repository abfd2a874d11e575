/*
 * Serves a fixed list of ready-made page views to the pager. instantiateItem adds the view at a
 * position to the container and returns that same view as the page's key. isViewFromObject matches
 * the key by identity, and destroyItem removes the view again. The views are never rebuilt, so
 * each must have no parent when the pager asks for it, or addView throws.
 */
package com.evnorex.smartbaby.im.contact.presenter.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evnorex.smartbaby.im.contact.presenter.customview.JazzyViewPager;

import java.util.List;

/**
 * The pages of the face panel: each given view is one page, added to the pager when it is
 * needed and removed when it is not.
 */
public class FacePageAdeapter extends PagerAdapter {

	/**
	 * Kept as passed, not copied. getCount reads its size on every call.
	 */
	private List<View> lv;

	/**
	 * @param lv        the pages, in order
	 * @param viewPager the pager that shows them; its transition works on the pages themselves,
	 *                  so the adapter needs nothing from it
	 */
	public FacePageAdeapter(List<View> lv, JazzyViewPager viewPager) {
		this.lv = lv;
	}

	@Override
	public int getCount() {
		return lv.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(lv.get(position));
		return lv.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Takes the key the pager hands back, which is the view added in instantiateItem.
		container.removeView((View) object);
	}
}
