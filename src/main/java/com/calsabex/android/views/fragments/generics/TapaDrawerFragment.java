/*
 * Base for drawer fragments: it keeps the fragment instance across activity recreation, colors the
 * action bar and sets the title only when hosted by a DrawerActivity; subclasses receive the
 * user's location.
 */
package com.calsabex.android.views.fragments.generics;

import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.calsabex.android.views.DrawerActivity;

public abstract class TapaDrawerFragment extends Fragment {
	
	protected int mMainColor;
	
	public void setUpFragment() {
		this.setRetainInstance(true);
	}
	
	public void setUpActionBar(final int color, final String title) {
		// Needs the fragment attached to an activity that has an action bar.
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(color));
		if (DrawerActivity.class.isInstance(getActivity())) {
			getActivity().setTitle(title);
		}
		// Toggle the title display so the action bar is redrawn on older versions
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		    getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		}
	}
	
	public abstract void setUserLocation(final Location location);
	 
}
