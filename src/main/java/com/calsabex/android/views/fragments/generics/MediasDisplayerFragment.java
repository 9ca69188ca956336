/*
 * Base fragment that hides or shows the parent MediasFragment's tabs as the user drags a list or
 * grid, switches a loading spinner together with the refresh button, and opens a details screen.
 * setMediasFragment must be called before touches, refresh or spinner changes, since all of them
 * use mMediasFragment; subclasses must set mSpinner before setSpinnerVisible runs.
 */
package com.calsabex.android.views.fragments.generics;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.views.MediasDetailsActivity;
import com.calsabex.android.views.fragments.MediasFragment;
import com.calsabex.android.views.generics.MediasConsumerCallback;

public abstract class MediasDisplayerFragment extends Fragment implements MediasConsumerCallback {
	
	private int mActionBarHeight;
	
	protected MediasFragment mMediasFragment;
	protected RelativeLayout mSpinner;
	
	/**
	 * Only y is used; it is reset on each down event and each time the tabs change, so every
	 * further 50px of drag is measured anew.
	 */
	private PointF mLast = new PointF();
	
	public void setMediasFragment(final MediasFragment mediasFragment) {
		mMediasFragment = mediasFragment;
		mActionBarHeight = mMediasFragment.getActionBarHeight();
	}
	
	public MediasFragment getMediasFragment() {
		return mMediasFragment;
	}
	
	protected void registerOnTouchListener(final View listenedView) {
		listenedView.setOnTouchListener(new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
		            mLast.y = event.getY();
		            break;
		        case MotionEvent.ACTION_MOVE:
		            final float y = event.getY();
		            View c = null;
		            int firstVisiblePosition = 0;
		            if (listenedView instanceof ListView) {
		            	c = ((ListView) listenedView).getChildAt(0);
		        	    	firstVisiblePosition = ((ListView) listenedView).getFirstVisiblePosition();
		            }
		            else if (listenedView instanceof GridView) {
		            	c = ((GridView) listenedView).getChildAt(0);
		        	    	firstVisiblePosition = ((GridView) listenedView).getFirstVisiblePosition();
		            }
		            // An empty view has no first child, so it counts as not scrolled
		            final int scrolly = c == null ? 0 : -c.getTop() + c.getHeight() * firstVisiblePosition;

		            // Example: dragging up from y=400 to y=340 (60 > 50) while the first child has
		            // top -20, height 300 and position 2 gives scrolly 20 + 600 = 620, which must
		            // exceed the action bar height to hide the tabs; dragging down more than 50px
		            // shows them at any scroll.
		            if (mLast.y - y > 50 && mActionBarHeight < scrolly) {
			        	    mMediasFragment.hideTabs();
			        	    mLast.y = y;
		            }
		            else {
		            	    if (mLast.y - y < -50) {
				            mMediasFragment.showTabs();
				            mLast.y = y;
		            }
		            }
		            break;
				}
				// Returning false leaves the event to the view, so it still scrolls normally.
				return false;
			}
		});
	}
	
	public void setSpinnerVisible(final boolean visible) {
		mSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The refresh button is disabled while the spinner is showing and enabled again when it
		// hides.
		mMediasFragment.setRefreshButtonEnabled(!visible);
	}
	
	public abstract void displayMedias(final MediasContainer medias);

	public void refresh() {
		removeMedias();
		setSpinnerVisible(true);
	}
	
	public abstract void removeMedias();
	
	protected void showMediaDetails(final int position, final MediasContainer medias) {
		Intent i = new Intent(mMediasFragment.getActivity(),
				MediasDetailsActivity.class);
		i.putExtra("positions", position);
		i.putExtra("images", medias);
		// The details activity reads the extras "positions" and "images", and its result returns
		// to mMediasFragment with request code 0.
		mMediasFragment.startActivityForResult(i, 0);
	}
}
