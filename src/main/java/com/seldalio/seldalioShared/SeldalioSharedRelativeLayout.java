/*
 * A RelativeLayout that plays an optional animation when its visibility really changes.
 * setAnimation stores the in and out animations, and setVisibility starts the in one on becoming
 * VISIBLE and the out one on becoming INVISIBLE or GONE.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class SeldalioSharedRelativeLayout extends RelativeLayout {
	private Animation inAnimation = null;
	private Animation outAnimation = null;

	public SeldalioSharedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeldalioSharedRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAnimation(Animation inAnimation, Animation outAnimation) {
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	@Override
	public void setVisibility(int visibility) {
		// Setting the visibility it already has plays no animation.
		if (getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				if (inAnimation != null)
					startAnimation(inAnimation);
			} else if (visibility == View.INVISIBLE
					|| visibility == View.GONE) {
				if (outAnimation != null)
					startAnimation(outAnimation);
			}
		}

		// Runs in every case, whether an animation started or not.
		super.setVisibility(visibility);
	}

}
