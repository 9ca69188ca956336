/*
 * Wraps a ViewPager that must be the container's first child, looked up once inflation finishes.
 * Clipping is turned off in both constructors, so neighbouring pages can show beyond the pager.
 * Touches the container receives are shifted into the pager's coordinates and dispatched to it.
 */
package com.calsabex.android.views.fragments.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds one ViewPager child. Its pages may draw past the pager bounds, so the container does not
 * clip them, and touches on the container outside the pager are passed to the pager.
 */
public class TapaPagerContainer extends FrameLayout {

	private ViewPager mPager;

	public TapaPagerContainer(Context context) {
		super(context);
		setClipChildren(false);
	}

	public TapaPagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The cast fails if the first child is not a ViewPager. For a container built in code this
		// never runs, mPager stays null, and touches take the default path.
		mPager = (ViewPager) getChildAt(0);
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPager == null) {
			return super.onTouchEvent(event);
		}
		// A copy in the pager's coordinates, so the caller's event is left as it was
		MotionEvent pagerEvent = MotionEvent.obtain(event);
		// Example: for a pager at left 40, top 0, a touch at x 50 reaches the pager at x 10.
		pagerEvent.offsetLocation(-mPager.getLeft(), -mPager.getTop());
		boolean handled = mPager.dispatchTouchEvent(pagerEvent);
		pagerEvent.recycle();
		return handled;
	}
}
