package com.calsabex.android.views.customs;

import android.view.View;

/**
 * This class define a custom OnHoverListener that will show a view that has been hidden when an object view is under user's finger.
 * When touch event end, the hidden view will be invisible again.
 */
public class OnHoverHideViewListener extends OnHoverListener {

    /**
     * Must not be null: both callbacks use it without a check.
     */
    private View mViewToToggle;

    /**
     * Constructor method
     *
     * @param v : the view to toggle when user's finger hover the object view.
     */
    public OnHoverHideViewListener(View v) {
        mViewToToggle = v;
    }

    @Override
    public void onHoverEnters(View v) {
        // Shown on finger down, then set GONE (not INVISIBLE) when the gesture ends, so it
        // takes no layout space while hidden.
        mViewToToggle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHoverLeaves(View v) {
        mViewToToggle.setVisibility(View.GONE);
    }
}
