package com.calsabex.android.views.customs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This class is a custom implementation of ViewPager.
 * This ViewPager ignores touch events when it cannot scroll in either direction.
 */
public class SuggestionsViewPager extends ViewPager {

    public SuggestionsViewPager(Context context) {
        super(context);
    }

    public SuggestionsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When every page fits and there is no scroll either way (1 forward, -1 back), touches are
        // neither handled nor intercepted, so they pass on.
        if (canScrollHorizontally(1) || canScrollHorizontally(-1)) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (canScrollHorizontally(1) || canScrollHorizontally(-1)) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }
}
