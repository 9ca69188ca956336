/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

/**
 * A view showing a GoogleMap. Its top child is a RelativeLayout of controls: the zoom controls
 * (id 1, bottom right) and the my-location button (id 2, top right, shown while my-location is
 * enabled). The host forwards its lifecycle; the map exists from onCreate to onDestroy.
 */
public class MapView extends FrameLayout {

	private final ZoomControls mZoomControls;
	private final ImageButton mMyLocationButton;
	private GoogleMap mMap;

	public MapView(Context context, AttributeSet attrs) {
		// The attrs reach only FrameLayout here, while the library's MapView also reads map
		// options from them, such as the map type and the starting camera.
		super(context, attrs);
		RelativeLayout controls = new RelativeLayout(context);

		mZoomControls = new ZoomControls(context);
		mZoomControls.setId(1);
		RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controls.addView(mZoomControls, zoomParams);

		mMyLocationButton = new ImageButton(context);
		mMyLocationButton.setId(2);
		mMyLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
		mMyLocationButton.setVisibility(View.GONE);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controls.addView(mMyLocationButton, buttonParams);

		addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void onCreate(Bundle savedInstanceState) {
		if (mMap == null)
			mMap = new GoogleMap(this, mZoomControls, mMyLocationButton);
	}

	/** @return the map, or null before onCreate and after onDestroy */
	public GoogleMap getMap() {
		return mMap;
	}

	/** Nothing runs in the background here, so there is nothing to resume. */
	public void onResume() {
	}

	/** Nothing runs in the background here, so there is nothing to pause. */
	public void onPause() {
	}

	public void onDestroy() {
		mMap = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mMap != null)
			mMap.onLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mMap != null ? mMap.onTouchEvent(event) : super.onTouchEvent(event);
	}
}
