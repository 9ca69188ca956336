package com.calsabex.android.views.customs;

import android.view.MotionEvent;
import android.view.View;

/**
 * Custom abstract class which define the behavior of a hovered event.
 * User's finger hovered the object view.
 */
public abstract class OnHoverListener implements android.view.View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer-index bits so the action compares cleanly against the
        // constants below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // User's finger is on the object view
            case (MotionEvent.ACTION_DOWN):
                onHoverEnters(v);
                break;

            // Touch gesture ended or was cancelled
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_CANCEL):
                onHoverLeaves(v);
                break;

            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // listeners still fire.
        return false;
    }

    /**
     * Method that'll be called while user's finger is touching the object view.
     *
     * @param v : the view who will be modified
     */
    public abstract void onHoverEnters(View v);

    /**
     * Method that'll be called when the touch gesture ends or is cancelled.
     *
     * @param v : the view who will be modified
     */
    public abstract void onHoverLeaves(View v);
}
