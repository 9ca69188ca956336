/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map of a MapView: its camera, map type, settings and listeners. Its markers and circles are
 * views of the MapView (markers above circles, the controls above both), placed from the
 * projection of the camera. There are no tiles: the map type picks the background colour.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	private static final int LAND_COLOR = 0xFFE9E5DC;
	private static final int AERIAL_COLOR = 0xFF3B4A35;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** @return true when the click is consumed, false to centre the camera on the marker */
		boolean onMarkerClick(Marker marker);
	}

	/** Kept for its callers: this stand-in shows no info windows, so it is never called. */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** Kept for its callers: this stand-in shows no info windows, so it is never called. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMyLocationButtonClickListener {
		/** @return true when the click is consumed, false to centre the camera on the last fix */
		boolean onMyLocationButtonClick();
	}

	private final MapView mView;
	private final UiSettings mUiSettings;
	private final View mMyLocationButton;
	private final GestureDetector mGestures;

	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int mMapType;
	private boolean mMyLocationEnabled;

	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMarkerDragListener mMarkerDragListener;
	private OnMapLongClickListener mMapLongClickListener;
	private OnMyLocationButtonClickListener mMyLocationButtonClickListener;
	private OnMapLoadedCallback mMapLoadedCallback;

	GoogleMap(MapView view, ZoomControls zoomControls, View myLocationButton) {
		mView = view;
		mUiSettings = new UiSettings(zoomControls);
		mMyLocationButton = myLocationButton;
		setMapType(MAP_TYPE_NORMAL);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCamera(new CameraPosition(mCamera.target, mCamera.zoom + 1));
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCamera(new CameraPosition(mCamera.target, mCamera.zoom - 1));
			}
		});
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMyLocationEnabled
						&& (mMyLocationButtonClickListener == null || !mMyLocationButtonClickListener
								.onMyLocationButtonClick()))
					moveCameraToLastFix();
			}
		});
		mGestures = new GestureDetector(view.getContext(), new MapGestures());
	}

	/******************************************************************
	 * Map state
	 *****************************************************************/

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
		// Satellite, hybrid and any other value all give the same aerial colour here, while the
		// library shows imagery and adds roads and labels for hybrid.
		mView.setBackgroundColor(type == MAP_TYPE_NORMAL ? LAND_COLOR : AERIAL_COLOR);
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/** Shows the my-location button; its default action centres the camera on the last fix. */
	public void setMyLocationEnabled(boolean enabled) {
		// Only the button appears in this stub, while the library also draws the user's position
		// on the map and keeps it updated.
		mMyLocationEnabled = enabled;
		mMyLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/** The current camera projected onto the map view's current size. */
	public Projection getProjection() {
		return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(mCamera, mView.getWidth(), mView.getHeight(), density()));
	}

	/** The camera goes straight to its new place, as in moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	private void setCamera(CameraPosition camera) {
		mCamera = new CameraPosition(camera.target, Math.max(MIN_ZOOM,
				Math.min(MAX_ZOOM, camera.zoom)));
		for (int i = 0; i < mView.getChildCount(); i++) {
			if (mView.getChildAt(i) instanceof CircleView)
				mView.getChildAt(i).invalidate();
		}
		mView.requestLayout(); // moves the marker views
		if (mCameraChangeListener != null)
			mCameraChangeListener.onCameraChange(mCamera);
	}

	private float density() {
		return mView.getResources().getDisplayMetrics().density;
	}

	/**
	 * The library centres on the fix of its own location layer, while this stub takes the newest
	 * last known location of the enabled providers, by fix time, and leaves the camera where it is
	 * when no provider has one.
	 */
	private void moveCameraToLastFix() {
		LocationManager manager = (LocationManager) mView.getContext().getSystemService(
				Context.LOCATION_SERVICE);
		Location latest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (latest == null || location.getTime() > latest.getTime()))
				latest = location;
		}
		if (latest != null)
			moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latest.getLatitude(), latest
					.getLongitude())));
	}

	/******************************************************************
	 * Markers and circles
	 *****************************************************************/

	public Marker addMarker(MarkerOptions options) {
		MarkerView view = new MarkerView(mView.getContext(), options);
		// Above the markers and circles already there, under the controls (the last child).
		mView.addView(view, mView.getChildCount() - 1, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view.mMarker;
	}

	public Circle addCircle(CircleOptions options) {
		CircleView view = new CircleView(mView.getContext(), options);
		mView.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view.mCircle;
	}

	/** Called by the MapView once it has laid out its children: places the marker views. */
	void onLayout() {
		Projection projection = getProjection();
		for (int i = 0; i < mView.getChildCount(); i++) {
			View child = mView.getChildAt(i);
			if (child instanceof MarkerView) {
				MarkerView marker = (MarkerView) child;
				Point point = projection.toScreenLocation(marker.mMarker.getPosition());
				int left = point.x - Math.round(marker.mAnchorU * child.getMeasuredWidth());
				int top = point.y - Math.round(marker.mAnchorV * child.getMeasuredHeight());
				child.layout(left, top, left + child.getMeasuredWidth(),
						top + child.getMeasuredHeight());
			}
		}
		if (mMapLoadedCallback != null && mView.getWidth() > 0) {
			final OnMapLoadedCallback callback = mMapLoadedCallback;
			mMapLoadedCallback = null;
			// After this layout pass, so the callback may change the views.
			mView.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	/** A marker's image, placed by onLayout with the marker's anchor on its position. */
	private class MarkerView extends ImageView implements View.OnClickListener,
			View.OnLongClickListener {

		final Marker mMarker;
		final float mAnchorU;
		final float mAnchorV;
		private boolean mDragging;
		// The last touch point in the map view's pixels, and the offset from it to the anchor.
		private int mTouchX, mTouchY;
		private int mDragOffsetX, mDragOffsetY;

		MarkerView(Context context, MarkerOptions options) {
			super(context);
			mMarker = new Marker(options, this);
			mAnchorU = options.getAnchorU();
			mAnchorV = options.getAnchorV();
			if (options.getIcon() != null)
				setImageBitmap(options.getIcon().getBitmap(getResources()));
			setOnClickListener(this);
			setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(mMarker))
				moveCamera(CameraUpdateFactory.newLatLng(mMarker.getPosition()));
		}

		/** A long press on a draggable marker starts dragging it. */
		@Override
		public boolean onLongClick(View v) {
			if (!mMarker.isDraggable())
				return false;
			Point anchor = getProjection().toScreenLocation(mMarker.getPosition());
			mDragOffsetX = anchor.x - mTouchX;
			mDragOffsetY = anchor.y - mTouchY;
			mDragging = true;
			// Keeps a pager or scroll view around the map from taking the drag over.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mMarkerDragListener != null)
				mMarkerDragListener.onMarkerDragStart(mMarker);
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			mTouchX = getLeft() + Math.round(event.getX());
			mTouchY = getTop() + Math.round(event.getY());
			if (!mDragging)
				return super.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				mMarker.setPosition(getProjection().fromScreenLocation(
						new Point(mTouchX + mDragOffsetX, mTouchY + mDragOffsetY)));
				if (mMarkerDragListener != null)
					mMarkerDragListener.onMarkerDrag(mMarker);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				setPressed(false);
				if (mMarkerDragListener != null)
					mMarkerDragListener.onMarkerDragEnd(mMarker);
				break;
			}
			return true;
		}
	}

	/** Draws a circle over the whole map view. */
	private class CircleView extends View {

		final Circle mCircle;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		CircleView(Context context, CircleOptions options) {
			super(context);
			mCircle = new Circle(options, this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Projection projection = getProjection();
			Point center = projection.toScreenLocation(mCircle.getCenter());
			float radius = (float) (mCircle.getRadius() / projection.metersPerPixel(mCircle
					.getCenter().latitude));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mCircle.getFillColor());
			canvas.drawCircle(center.x, center.y, radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mCircle.getStrokeWidth());
			mPaint.setColor(mCircle.getStrokeColor());
			canvas.drawCircle(center.x, center.y, radius, mPaint);
		}
	}

	/******************************************************************
	 * Touches on the map itself
	 *****************************************************************/

	boolean onTouchEvent(MotionEvent event) {
		return mGestures.onTouchEvent(event);
	}

	/**
	 * Only a one-finger drag and a double tap act on the map here, while the library also zooms by
	 * pinch and by two-finger tap and keeps scrolling after a fling.
	 */
	private class MapGestures extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!mUiSettings.isScrollGesturesEnabled())
				return false;
			Point center = new Point(Math.round(mView.getWidth() / 2f + distanceX),
					Math.round(mView.getHeight() / 2f + distanceY));
			setCamera(new CameraPosition(getProjection().fromScreenLocation(center), mCamera.zoom));
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!mUiSettings.isZoomGesturesEnabled())
				return false;
			setCamera(new CameraPosition(mCamera.target, mCamera.zoom + 1));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (mMapLongClickListener != null)
				mMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(
						new Point(Math.round(e.getX()), Math.round(e.getY()))));
		}
	}

	/******************************************************************
	 * Listeners
	 *****************************************************************/

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/** This stand-in shows no info windows. */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mMarkerDragListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mMyLocationButtonClickListener = listener;
	}

	/** Called once the map view is laid out, or at once if it already is. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		// This stub counts a laid-out view as loaded and runs the callback inside this call, while
		// the library waits until the map has finished rendering.
		if (mView.getWidth() > 0) {
			mMapLoadedCallback = null;
			callback.onMapLoaded();
		} else {
			mMapLoadedCallback = callback;
		}
	}
}
