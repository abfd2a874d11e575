/*
 * A ViewPager whose page transformer reads the current effect on every call. setTransitionEffect
 * stores the effect and installs a new EffectTransformer. The transformer resets each page's
 * transform, then sets rotation, scale, translation or alpha from the page's position for that
 * effect. Until setTransitionEffect is called no transformer is installed, and paging is the plain
 * slide.
 */
package com.evnorex.smartbaby.im.contact.presenter.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that animates its pages while paging, with one of the {@link TransitionEffect}s
 * (the chat screen's face panel; the effect index comes from the chat settings).
 */
public class JazzyViewPager extends ViewPager {

	/** Page transitions, in the order of the settings' effect index (0-11). */
	public enum TransitionEffect {
		/**
		 * The settings' index selects an effect by its place in this list, so reordering the list
		 * changes which effect a saved index means.
		 */
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut,
		RotateUp, RotateDown, Accordion
	}

	/** Largest rotation of the Tablet effect, in degrees. */
	private static final float TABLET_ROT = 30.0f;
	/** Largest rotation of the RotateUp / RotateDown effects, in degrees. */
	private static final float ROTATE_ROT = 15.0f;
	/** Scale change of the Zoom effects when a page is one whole page away. */
	private static final float ZOOM_MAX = 0.5f;

	private TransitionEffect mEffect = TransitionEffect.Standard;

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the transition used from now on. Standard is the plain ViewPager slide. Stack draws the
	 * left page above the right one, so the leaving page slides off the page under it.
	 */
	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
		// Each call installs a fresh transformer. Both kinds read mEffect from the pager, so the
		// page transform follows the latest effect.
		setPageTransformer(effect == TransitionEffect.Stack, new EffectTransformer());
	}

	/**
	 * Moves each page by its position: 0 is the page in view, -1 one page to the left, 1 one page
	 * to the right; in between while paging. Standard keeps the plain slide.
	 */
	private class EffectTransformer implements PageTransformer {

		@Override
		public void transformPage(View page, float position) {
			int width = page.getWidth();
			int height = page.getHeight();
			// undo what an earlier effect left on the page
			page.setTranslationX(0);
			page.setRotation(0);
			page.setRotationX(0);
			page.setRotationY(0);
			page.setScaleX(1);
			page.setScaleY(1);
			page.setAlpha(1);
			switch (mEffect) {
			case Tablet:
				page.setPivotX(width * 0.5f);
				page.setPivotY(height * 0.5f);
				// Example: at position 0.5 the page turns -15 degrees about its vertical centre
				// line, and at -1 it turns 30.
				page.setRotationY(-TABLET_ROT * position);
				break;
			case CubeIn:
			case CubeOut:
				// each page turns about the edge it shares with its neighbour
				page.setPivotX(position < 0 ? width : 0);
				page.setPivotY(height * 0.5f);
				// At position 1, CubeIn turns the page -90 degrees and CubeOut 90, edge-on in both
				// cases; at 0 the page lies flat.
				page.setRotationY((mEffect == TransitionEffect.CubeIn ? -90.0f : 90.0f) * position);
				break;
			case FlipVertical:
			case FlipHorizontal:
				// the page stays in place and turns over; only the half facing the viewer shows
				page.setTranslationX(-position * width);
				page.setPivotX(width * 0.5f);
				page.setPivotY(height * 0.5f);
				if (mEffect == TransitionEffect.FlipVertical) {
					page.setRotationX(180.0f * position);
				} else {
					page.setRotationY(-180.0f * position);
				}
				// Past half a turn the page would show its back, so it is hidden. At exactly 0.5
				// it is already hidden.
				page.setAlpha(Math.abs(position) < 0.5f ? 1.0f : 0.0f);
				break;
			case Stack:
				// the right page stays put under the left one
				page.setTranslationX(position > 0 ? -position * width : 0);
				break;
			case ZoomIn:
			case ZoomOut:
				// Example: position 0.5 gives a scale of 0.75 for ZoomIn and 1.25 for ZoomOut.
				float scale = mEffect == TransitionEffect.ZoomIn ? 1 - ZOOM_MAX * Math.abs(position)
						: 1 + ZOOM_MAX * Math.abs(position);
				page.setPivotX(width * 0.5f);
				page.setPivotY(height * 0.5f);
				page.setScaleX(scale);
				page.setScaleY(scale);
				break;
			case RotateUp:
			case RotateDown:
				boolean up = mEffect == TransitionEffect.RotateUp;
				page.setPivotX(width * 0.5f);
				// RotateUp turns about the top edge's centre and RotateDown about the bottom's; at
				// position 1 the page is turned -15 degrees for RotateUp and 15 for RotateDown.
				page.setPivotY(up ? 0 : height);
				page.setRotation((up ? -ROTATE_ROT : ROTATE_ROT) * position);
				break;
			case Accordion:
				// the two pages share the width, each folded toward the edge between them
				page.setPivotX(position < 0 ? width : 0);
				// At position 0.25 the page keeps 75% of its width, and at -1 or 1 it has none.
				page.setScaleX(1 - Math.abs(position));
				break;
			default:
				break;
			}
		}
	}
}
