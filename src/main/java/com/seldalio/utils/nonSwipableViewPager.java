/*
 * A ViewPager that ignores all touch: both handlers return false, so swipes neither turn pages nor
 * are taken from child views, and pages change only from code.
 */
package com.seldalio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class nonSwipableViewPager extends ViewPager {

	public nonSwipableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
