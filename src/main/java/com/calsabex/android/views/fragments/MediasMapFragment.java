/*
 * Shows media on a Google map: each media becomes a cluster item drawn with its own generated
 * bitmap, and a draggable pin with a circle marks the search area. onCreateView checks Play
 * Services, forwards onCreate to the MapView, and calls setUpMap, which configures the map, builds
 * the clusters and listeners, and only then asks the parent fragment for medias. displayMedias
 * hands the medias to the controller, and results come back through loadFinishLoading (bounds) and
 * drawMapIcon (one icon). The camera fields and flags outlive onDestroyView, so the next view can
 * restore the saved camera and redraw the pin and circle. Scroll, tilt and zoom gestures are off
 * while the spinner shows.
 */
package com.calsabex.android.views.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.calsabex.android.R;
import com.calsabex.android.controllers.MediasController;
import com.calsabex.android.controllers.MediasMapFragmentController;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.TapaMapIcon;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.custom.MediaMarkerItem;
import com.calsabex.android.views.fragments.generics.MediasDisplayerFragment;

import java.util.HashMap;

public class MediasMapFragment extends MediasDisplayerFragment implements
		GoogleMap.OnMarkerClickListener {

	/**
	 * shouldRenderAsCluster needs strictly more than this, so two nearby items still show as
	 * separate markers and a cluster needs at least three.
	 */
	private final static int MIN_ITEM_COUNT_TO_CLUSTER = 2;
	/**
	 * Fraction of the pin bitmap's height used as the anchor; loadFinishLoading and
	 * redrawDraggableMarker share both ratios so a redrawn pin sits exactly where the old one did.
	 */
	private final static float MAP_PIN_ANCHOR_HEIGHT_RATIO = 0.944f;
	private final static float MAP_PIN_ANCHOR_WIDTH_RATIO = 0.331f;

	/**
	 * Gets the lifecycle calls forwarded below; it stays null when Play Services is unavailable
	 * and is reset to null in onDestroyView.
	 */
	private MapView mMap;
	/**
	 * Set in setUpMap and not cleared in onDestroyView.
	 */
	private GoogleMap mGMap;
	/**
	 * Built in setUpClusters; displayMedias and drawMapIcon use it without a null check, so they
	 * rely on setUpMap having run.
	 */
	private ClusterManager<MediaMarkerItem> mClusterManager;

	private MediasMapFragmentController mController;

	/**
	 * Null until loadFinishLoading first draws it; after the view is recreated,
	 * redrawDraggableMarker copies the old marker onto the new map.
	 */
	private Marker mDraggableMarker;
	private Circle mMapCircle;

	/**
	 * Read together with the two flags below to decide whether displayMedias must fit the camera
	 * to the medias.
	 */
	private boolean isRequestGeolocated;
	private boolean isCameraPositionSaved;
	private boolean isCameraZoomed;
	/**
	 * Camera target and zoom written by saveCameraPosition and applied in setUpMap when
	 * isCameraPositionSaved is true.
	 */
	private LatLng mCameraLatLng;
	private float mCameraZoom;
	/**
	 * Built lazily by getMapType, because it needs resources, and kept afterwards.
	 */
	private HashMap<String, Integer> mMapType;

	private LocationManager mLocationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the Maps API so CameraUpdateFactory and BitmapDescriptorFactory can be used
		// before any map is shown.
		MapsInitializer.initialize(getActivity());
		mController = new MediasMapFragmentController(this);
		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Cleared only when the fragment is created, not when its view is, so a camera saved in
		// onDestroyView survives into the next onCreateView.
		isCameraPositionSaved = false;
		isCameraZoomed = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Gets the MapView from the XML layout and creates it
		super.onCreateView(inflater, container, savedInstanceState);
		View retour = inflater.inflate(R.layout.fragment_medias_map, container,
				false);
		// mSpinner is inherited and must be set before setSpinnerVisible is called.
		mSpinner = (RelativeLayout) retour
				.findViewById(R.id.map_loading_progress_bar);
		setSpinnerVisible(true);
		// If this check fails, mMap stays null, setUpMap never runs, and this view never requests
		// medias.
		if (Utils.isGooglePlayServicesConnected(retour.getContext(),
				getActivity())) {

			// Gets to GoogleMap from the MapView and does initialization stuff
			mMap = (MapView) retour.findViewById(R.id.fragment_map);

			// MapView needs onCreate before setUpMap reads the GoogleMap from it.
			mMap.onCreate(savedInstanceState);

			setUpMap();
		}

		return retour;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMap != null) {
			mMap.onResume();
			// Reapplies the map type preference, which may have changed while the fragment was
			// paused.
			if (mGMap != null && mGMap.getMapType() != getMapType())
				mGMap.setMapType(getMapType());
		}
	}

	@Override
	public void onPause() {
		if (mMap != null)
			mMap.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mGMap != null) {

			// Save the camera unless a geolocated request is still waiting
			// for its first zoom
			if (!isRequestGeolocated || isCameraZoomed) {
				// Stores the camera so setUpMap can restore it; saveCameraPosition also marks the
				// request as geolocated.
				CameraPosition position = mGMap.getCameraPosition();
				saveCameraPosition(position.target.latitude,
						position.target.longitude, position.zoom);
			}
		}
		// The medias are cleared because their markers go away with this view.
		mController.clearMedias();
		// The map goes with its view; onCreateView makes a new one.
		if (mMap != null) {
			mMap.onDestroy();
			mMap = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (mController != null) {
			// Stops the controller's pending work before the fragment goes away.
			mController.cancelRunningTasks();
		}

		super.onDestroy();
	}

	/**
	 * Adds the medias to the controller. If the request is geolocated and the
	 * camera has not been positioned yet, the bounds of the medias are looked
	 * up first. Then the marker icons are generated.
	 */
	@Override
	public void displayMedias(MediasContainer container) {
		if (container != null) {
			mController.addMedias(container);
			// The camera needs no fitting if a position was saved, the request is not geolocated,
			// or the camera was already zoomed. Example: first geolocated load on a new fragment
			// gives false, true, false, so the else branch clears the items and asks for bounds
			// around mCameraLatLng.
			if (isCameraPositionSaved || !isRequestGeolocated || isCameraZoomed) {
				setSpinnerVisible(false);
			} else {
				mClusterManager.clearItems();
				mController.findLatLngBounds(mCameraLatLng);
			}
			// Icons are generated in both branches; each one arrives through drawMapIcon.
			mController.generateBitmapIcons(getActivity(), container);
		} else {
			setSpinnerVisible(false);
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		if (mMediasFragment.hasRequestChanged()) {
			// The old circle and pin, if any were drawn, are removed here; loadFinishLoading adds
			// new ones.
			if (mMapCircle != null)
				mMapCircle.remove();
			if (mDraggableMarker != null)
				mDraggableMarker.remove();
			// Asks for bounds around the new request location; loadFinishLoading then fits the
			// camera and redraws the pin and circle.
			mController.findLatLngBounds(mMediasFragment.getRequestLocation());
		}
	}

	@Override
	public void removeMedias() {
		// cluster() must run after clearItems so the markers already rendered are removed.
		if (mGMap != null && mClusterManager != null) {
			mClusterManager.clearItems();
			mClusterManager.cluster();
		}
		mController.clearMedias();
	}

	@Override
	public void setSpinnerVisible(boolean set) {
		super.setSpinnerVisible(set);
		// Scroll, tilt and zoom are enabled only while the spinner is hidden, and the pin is
		// draggable only then.
		if (mGMap != null)
			enableSpecificMapGestures(!set);
		if (mDraggableMarker != null)
			mDraggableMarker.setDraggable(!set);
	}

	/******************************************************************
	 * Marker manager
	 *****************************************************************/

	/* Clicks on markers other than the draggable pin go to the cluster manager. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		boolean retour;
		// Before the pin exists mDraggableMarker is null, equals returns false, and every click
		// goes to the cluster manager.
		if (!marker.equals(mDraggableMarker)) {
			mClusterManager.onMarkerClick(marker);
			retour = true;
		} else {
			// Returning false lets the map apply its default marker-click behaviour to the pin.
			retour = false;
		}
		return retour;
	}

	/**
	 * Called once the bounds of the medias are known: animates the camera and
	 * draws the search circle and the draggable pin.
	 * 
	 * @param latLngBounds
	 *            in order to determine where to place and animate the camera
	 */
	public void loadFinishLoading(LatLngBounds latLngBounds) {
		// getActivity is null once the fragment is detached, and the bounds are then dropped.
		if (getActivity() != null) {
			// This overload also sets isCameraZoomed, so later displayMedias calls keep the
			// current camera.
			animateMapCameraTo(latLngBounds);

			// google maps circle, search radius in km
			mMapCircle = mGMap.addCircle(new CircleOptions()
					.center(latLngBounds.getCenter())
					.radius(mController.REQUEST_RADIUS_KM * 1000)
					.fillColor(Color.TRANSPARENT)
					.strokeColor(
							getResources().getColor(
									android.R.color.holo_blue_dark))
					.strokeWidth(4));
			mDraggableMarker = mGMap
					.addMarker(new MarkerOptions()
							.draggable(true)
							.position(latLngBounds.getCenter())
							.anchor(MAP_PIN_ANCHOR_WIDTH_RATIO,
									MAP_PIN_ANCHOR_HEIGHT_RATIO)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.map_pin)));
			// Re-enables gestures and makes the new pin draggable.
			setSpinnerVisible(false);
		}
	}

	public void drawMapIcon(TapaMapIcon icon) {
		// The first icon is enough to hide the spinner.
		setSpinnerVisible(false);
		mClusterManager.addItem(new MediaMarkerItem(icon.getTapaEndPoint()
				.getPosition().getLatitude(), icon.getTapaEndPoint()
				.getPosition().getLongitude(), icon));
		// Reclusters after every single item, so markers appear as their icons come in.
		mClusterManager.cluster();
	}

	/******************************************************************
	 * Position manager
	 *****************************************************************/

	/**
	 * Permits to save the camera position manually. Useful when you don't want
	 * to go back to the startup position.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param zoom
	 */
	public void saveCameraPosition(double latitude, double longitude,
			float zoom) {
		mCameraLatLng = new LatLng(latitude, longitude);
		mCameraZoom = zoom;
		// From now on displayMedias skips the bounds lookup.
		isCameraPositionSaved = true;
		// A saved camera always counts as a geolocated request.
		setIsRequestGeolocated(true);
	}

	/**
	 * Sets whether the current request is geolocated.
	 * 
	 * @param isGeolocated
	 */
	public void setIsRequestGeolocated(boolean isGeolocated) {
		isRequestGeolocated = isGeolocated;
	}

	/**
	 * Switches the map camera to the coordinates region
	 * 
	 * @param latitude
	 * @param longitude
	 */
	public void animateMapCameraTo(double latitude, double longitude) {
		// Zoom level 18 is fixed whatever the current zoom.
		mGMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				latitude, longitude), 18));
	}

	public void animateMapCameraTo(LatLngBounds latLngBounds) {
		// The action bar height, in pixels, is the padding around the bounds, so the medias are
		// not drawn under the bar.
		mGMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
				mMediasFragment.getActionBarHeight()));
		isCameraZoomed = true;
	}

	/******************************************************************
	 * Map Initialisation
	 *****************************************************************/

	/**
	 * Initializes the google map parameters, settings, features, etc.
	 */
	private void setUpMap() {
		mGMap = mMap.getMap();
		mGMap.setMapType(getMapType());
		drawLocationButton();
		// My-location is enabled only once the map has loaded; the button checks whether location
		// is on and returns false to keep the default move to the user's position.
		mGMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				mGMap.setMyLocationEnabled(true);
				mGMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

					@Override
					public boolean onMyLocationButtonClick() {
						Utils.checkIfLocationEnabled(getActivity(),
								mLocationManager);
						return false;
					}
				});
			}
		});
		mGMap.getUiSettings().setZoomControlsEnabled(false);
		mGMap.getUiSettings().setCompassEnabled(false);
		// All gestures start off; setSpinnerVisible(false) later enables only scroll, tilt and
		// zoom, so rotation stays off.
		mGMap.getUiSettings().setAllGesturesEnabled(false);
		// Restores the camera saved by onDestroyView or saveCameraPosition.
		if (isCameraPositionSaved) {
			mGMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCameraLatLng,
					mCameraZoom));
		}
		// The circle and pin from the previous view are copied onto this new map; on first
		// creation both are null and nothing is drawn.
		redrawCircle();
		redrawDraggableMarker();
		setUpDraggableMarker();
		setUpClusters();
		// Medias are requested last, so displayMedias always finds the cluster manager and
		// listeners in place.
		mMediasFragment.getMedias(this);
	}

	private void drawLocationButton() {
		// We move the location button from the top to the bottom right corner
		// this is hacky as hey...
		View locationButton = ((View) mMap.findViewById(1).getParent())
				.findViewById(2); // hack because the map views have no real
									// ids: view #2 next to view #1 is the
									// "my-location" button
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton
				.getLayoutParams();
		// A value of 0 removes the top alignment so the bottom rule can apply.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		// Margins are in pixels: 30 from the right and from the bottom.
		rlp.setMargins(0, 0, 30, 30); // position on right bottom
	}

	private void setUpClusters() {
		mClusterManager = new ClusterManager<MediaMarkerItem>(
				mMediasFragment.getActivity(), mGMap);
		// The renderer's constructor reads mClusterManager, so the manager must be assigned first.
		mClusterManager.setRenderer(new MediaMarkerItemRenderer());
		mClusterManager
				.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MediaMarkerItem>() {

					@Override
					public boolean onClusterItemClick(MediaMarkerItem item) {
						// Opens details at the index of the clicked item's endpoint within all of
						// the controller's medias.
						final MediasContainer medias = mController.getMedias();
						showMediaDetails(
								medias.getPictureIndex(item.getIcon()
										.getTapaEndPoint()), medias);
						return true;
					}

				});
		mClusterManager
				.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MediaMarkerItem>() {

					@Override
					public boolean onClusterClick(
							Cluster<MediaMarkerItem> cluster) {
						// A cluster click opens details on only that cluster's items, starting
						// with the first.
						showMediaDetails(0,
								new MediasContainer(cluster.getItems()));
						return true;
					}
				});
		// The cluster manager recomputes clusters whenever the camera changes, for example on
		// zoom.
		mGMap.setOnCameraChangeListener(mClusterManager);
		// Marker clicks pass through onMarkerClick so the pin stays out of the cluster manager.
		mGMap.setOnMarkerClickListener(this);
		mGMap.setOnInfoWindowClickListener(mClusterManager);
		mGMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng point) {
				// A long press starts a new search there and moves the camera, the pin and the
				// circle to the point.
				refreshSearchPosition(point, true, true);
			}
		});
	}

	private void setUpDraggableMarker() {
		mGMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker marker) {
				// Panning and zooming are turned off while the pin is dragged.
				if (marker.equals(mDraggableMarker))
					enableSpecificMapGestures(false);
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				if (marker.equals(mDraggableMarker)) {
					// The pin is already at the drop point and the circle followed it during the
					// drag, so only the search and camera need updating.
					refreshSearchPosition(marker.getPosition(), false, false);
					enableSpecificMapGestures(true);
				}
			}

			@Override
			public void onMarkerDrag(Marker marker) {
				if (marker.equals(mDraggableMarker)) {
					// The circle follows the pin live while it is dragged.
					mMapCircle.setCenter(marker.getPosition());
				}
			}
		});
	}

	private class MediaMarkerItemRenderer extends
			DefaultClusterRenderer<MediaMarkerItem> {

		public MediaMarkerItemRenderer() {
			super(getActivity(), mGMap, mClusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(MediaMarkerItem item,
				MarkerOptions markerOptions) {
			// Each item is drawn with its own generated bitmap
			Bitmap bmp = item.getIcon().getIcon();
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
		}

		@Override
		protected void onBeforeClusterRendered(
				Cluster<MediaMarkerItem> cluster, MarkerOptions markerOptions) {
			super.onBeforeClusterRendered(cluster, markerOptions);
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster<MediaMarkerItem> cluster) {
			return cluster.getSize() > MIN_ITEM_COUNT_TO_CLUSTER;
		}
	}

	private void redrawCircle() {
		if (mMapCircle != null) { // if circle is not null
			// Copies the old circle's centre, radius, colours and width onto the current map.
			mMapCircle = mGMap.addCircle(new CircleOptions()
					.center(mMapCircle.getCenter())
					.radius(mMapCircle.getRadius())
					.fillColor(mMapCircle.getFillColor())
					.strokeColor(mMapCircle.getStrokeColor())
					.strokeWidth(mMapCircle.getStrokeWidth()));
		}
	}

	private void redrawDraggableMarker() {
		if (mDraggableMarker != null) { // if marker is not null
			// Copies the old pin's position and draggable state; the anchor and icon are the same
			// as in loadFinishLoading.
			mDraggableMarker = mGMap
					.addMarker(new MarkerOptions()
							.draggable(mDraggableMarker.isDraggable())
							.position(mDraggableMarker.getPosition())
							.anchor(MAP_PIN_ANCHOR_WIDTH_RATIO,
									MAP_PIN_ANCHOR_HEIGHT_RATIO)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.map_pin)));
		}
	}

	private int getMapType() {
		if (mMapType == null) {
			mMapType = new HashMap<String, Integer>();
			mMapType.put(getResources().getString(R.string.map_type_roadmap),
					GoogleMap.MAP_TYPE_NORMAL);
			mMapType.put(
					getResources().getString(R.string.map_type_satellite),
					GoogleMap.MAP_TYPE_SATELLITE);
			mMapType.put(getResources().getString(R.string.map_type_hybrid),
					GoogleMap.MAP_TYPE_HYBRID);
		}

		String mapType = PreferencesUtils.retrieveMapType(getActivity());
		// A missing or unknown preference value falls back to the normal road map.
		return mMapType.containsKey(mapType) ? mMapType.get(mapType)
				.intValue() : GoogleMap.MAP_TYPE_NORMAL;
	}

	/**
	 * Rotation is left unchanged, so it stays as setUpMap set it.
	 */
	private void enableSpecificMapGestures(boolean setEnabled) {
		mGMap.getUiSettings().setScrollGesturesEnabled(setEnabled);
		mGMap.getUiSettings().setTiltGesturesEnabled(setEnabled);
		mGMap.getUiSettings().setZoomGesturesEnabled(setEnabled);
	}

	private void refreshSearchPosition(LatLng point, boolean moveMarker,
			boolean moveCircle) {
		// The new request covers all providers at the given point and goes through the parent
		// fragment's refresh.
		final MediasController.MediasRequest request = new MediasController.MediasRequest(
				MediasController.MediasRequest.Provider.ALL_PROVIDERS.mask, point.latitude,
				point.longitude);
		mMediasFragment.refresh(request);
		// Centres the camera on the point and keeps the current zoom.
		mGMap.moveCamera(CameraUpdateFactory.newLatLng(point));
		if (moveMarker && mDraggableMarker != null) {
			mDraggableMarker.setPosition(point);
		}
		if (moveCircle && mMapCircle != null) {
			mMapCircle.setCenter(point);
		}
	}
}
