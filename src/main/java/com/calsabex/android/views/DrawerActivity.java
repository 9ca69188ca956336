/*
 * Hosts the app's main screen: a navigation drawer whose selections swap fragments in the
 * R.id.container view, plus a one-shot lookup of the user's location.
 * onNavigationDrawerItemSelected detaches the shown fragment and then either attaches a fragment
 * cached in drawerFragments or creates and adds one through createTapaDrawerFragment, keyed by
 * each DrawerItems tag. The location listener is registered in onResume only while no location is
 * known, and onPause unregisters it. It removes itself after the first fix, hands the fix to the
 * shown fragment and stores it in SessionData. Back leads to HOME, and from HOME to the device
 * home screen.
 */
package com.calsabex.android.views;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.calsabex.android.R;
import com.calsabex.android.controllers.DrawerController;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.views.fragments.FeedbackFragment;
import com.calsabex.android.views.fragments.HomeFragment;
import com.calsabex.android.views.fragments.MediasFragment;
import com.calsabex.android.views.fragments.NavigationDrawerFragment;
import com.calsabex.android.views.fragments.SearchFragment;
import com.calsabex.android.views.fragments.generics.TapaDrawerFragment;

import java.util.HashMap;
import java.util.Map;

public class DrawerActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/* UI Elements */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/* Drawer elements */
	private Map<String, TapaDrawerFragment> drawerFragments = new HashMap<String, TapaDrawerFragment>();
	/**
	 * The GPS and network requests share this one listener, so a single removeUpdates call stops
	 * both of them.
	 */
	private LocationListener locationListener;

	/**
	 * Null until a fix arrives or SessionData already holds one; a non-null value makes onResume
	 * skip the location requests.
	 */
	private Location userLocation;

	private LocationManager locationManager;

	private DrawerController controller;

	public enum DrawerItems {

		/**
		 * MAP_VIEW, LIST_VIEW and GRID_VIEW share the tag "tabs", so all three map to one
		 * MediasFragment whose tab index is position minus 2 (GRID_VIEW: 4 - 2 = 2).
		 * EXPLORE_MEDIAS falls to the default case and does nothing, while RATE_US opens the store
		 * page instead of a fragment.
		 */
		HOME(0, "home"), EXPLORE_MEDIAS(1, ""), MAP_VIEW(2, "tabs"), LIST_VIEW(3, "tabs"), GRID_VIEW(4, "tabs"), SEARCH(5, "search"), FEEDBACK(6, "feedback"), RATE_US(7, "");

		/**
		 * Must equal the item's index in values(), since onNavigationDrawerItemSelected looks
		 * items up with values()[position].
		 */
		public int position;
		public String tag;

		DrawerItems(int position, String tag) {
			this.position = position;
			this.tag = tag;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView installs the content, so this
		// call comes first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawer);

		controller = new DrawerController(this);

		if (!SessionData.hasUserData()) {
			controller.retrieveUserData();
		}

		userLocation = SessionData.getUserLocation(); // Get the user's location in case it was already found

		// To retrieve the user's location
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {

			// This is called each time a new Location is found
			@Override
			public void onLocationChanged(Location location) {
				userLocation = location;
				TapaDrawerFragment currentFragment = (TapaDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
				currentFragment.setUserLocation(userLocation); // Pass the location to the currently displayed Fragment
				SessionData.setUserLocation(userLocation); // Save the location in the session in case we change the current Fragment, so we don't have to restart the location manager
				locationManager.removeUpdates(this); // Stop listening after first Location found, we don't need a permanent update of the location
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				if (status == LocationProvider.OUT_OF_SERVICE) {
					Toast.makeText(DrawerActivity.this, R.string.error_retrieve_location, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}

		};

		FragmentManager fragManager = getSupportFragmentManager();
		mNavigationDrawerFragment = (NavigationDrawerFragment) fragManager.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests are made only while no location is known, so resuming after a fix does not
		// restart the providers. Whichever provider reports first ends the search for both.
		if (userLocation == null) {

			// There are two providers as of now: GPS & Network.
			// Both can go for a location.
			// GPS will be more precise if asked permission
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			} catch (IllegalArgumentException e) {
				Log.e("DrawerActivity.onResume", "Error: No GPS Provider on this device or listener is null.");
			}
			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			} catch (IllegalArgumentException e) {
				Log.e("DrawerActivity.onResume", "Error: No Network Provider on this device or listener is null.");
			}
		}
	}

	@Override
	public void onPause() {
		// Updates stop while the activity is not in the foreground; onResume requests them again
		// if no fix has arrived yet.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onPause();
	}
	
	/**
	 * Callback for when an item has been selected in the navigation drawer.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		DrawerItems selectedItem = DrawerItems.values()[position];
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment currFragment = fragManager.findFragmentById(R.id.container);
		// The lookup goes through the FragmentManager by tag, so it can find a fragment added
		// earlier even when drawerFragments has no entry for it.
		TapaDrawerFragment existingFrag = (TapaDrawerFragment) fragManager.findFragmentByTag(selectedItem.tag);

		switch (selectedItem) {
		case MAP_VIEW:
		case LIST_VIEW:
		case GRID_VIEW:
			// While the media fragment is shown, choosing map, list or grid only changes its tab:
			// LIST_VIEW selects tab 3 - 2 = 1.
			if (MediasFragment.class.isInstance(currFragment)) { // If we already have a MediaFragment
				if (drawerFragments.get(selectedItem.tag) == null) {
					drawerFragments.put(selectedItem.tag, existingFrag);
				}
				Log.e("onNavigationDrawerItemSelected", "mediasFragment already selected");
				((MediasFragment)existingFrag).selectItem(position - DrawerItems.MAP_VIEW.position); // Not real position, because outside MediasFragment it's the 3 items X position in the drawer
				break;
			}
			// Otherwise the MediasFragment is shown like the other items
		case HOME:
		case SEARCH:
		case FEEDBACK:
			// Detaching keeps the fragment in the FragmentManager under its tag, so a later
			// selection can attach it again instead of recreating it.
			if (currFragment != null) {
				fragManager.beginTransaction().detach(currFragment).commit();
			}
			// A fragment not yet cached is either created and added, which already shows it, so
			// the break skips the attach below, or taken from the FragmentManager and cached.
			if (drawerFragments.get(selectedItem.tag) == null) {
				if (existingFrag == null) {
					TapaDrawerFragment newFrag = createTapaDrawerFragment(selectedItem);
					drawerFragments.put(selectedItem.tag, newFrag);
					fragManager.beginTransaction().add(R.id.container, newFrag, selectedItem.tag).commit();
					break;
				} else {
					drawerFragments.put(selectedItem.tag, existingFrag);
				}
			}
			// A cached media fragment is switched to the tab matching the chosen item before it is
			// attached.
			if (isItemMediasFragment(selectedItem)) {
				((MediasFragment)drawerFragments.get(selectedItem.tag)).setCurrentItem(selectedItem.position - DrawerItems.MAP_VIEW.position);
			}
			fragManager.beginTransaction().attach(drawerFragments.get(selectedItem.tag)).commit();
			break;
		case RATE_US:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
			startActivity(intent);
			break;
		default:
			// Nothing to do
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.container);
		// Both fragments come from the cache, so each stays null until its item has been shown
		// once.
		HomeFragment homeFragment = (HomeFragment) drawerFragments.get(DrawerItems.HOME.tag);
		MediasFragment mediasFragment = (MediasFragment) drawerFragments.get(DrawerItems.MAP_VIEW.tag);
		// On HOME, back launches the device home screen instead of finishing, which leaves this
		// activity in place.
		if (currentFrag.equals(homeFragment)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			if (currentFrag.equals(mediasFragment)) {
				mediasFragment.showTabs();
			}
			// From any other fragment, back leads to HOME through the drawer fragment's
			// selectItem.
			selectItem(DrawerItems.HOME.position);
		}
	}
	
	public void setActionBarTitle(String title) {
		getActionBar().setTitle(title);
	}
	
	public void closeDrawer() {
		mNavigationDrawerFragment.closeDrawer();
	}

	public void showMediasFragmentTabs() {
		MediasFragment mediasFragment = (MediasFragment) drawerFragments.get(DrawerItems.MAP_VIEW.tag);
		if (mediasFragment != null) {
			mediasFragment.showTabs();
		}
	}

	public void setUserLocation(Location location) {
		userLocation = location;
	}

	private boolean isItemMediasFragment(DrawerItems item) {
		return (item == DrawerItems.MAP_VIEW || item == DrawerItems.LIST_VIEW || item == DrawerItems.GRID_VIEW);
	}

	public void selectMediasSubItem(int position) {
		Log.w("DrawerActivity.selectMediasSubItem", "Selecting subitem " + position);
		// Converts a tab index back to a drawer position: tab 2 becomes 2 + 2 = 4, which is
		// GRID_VIEW.
		mNavigationDrawerFragment.setItemSelection(DrawerItems.MAP_VIEW.position + position);
	}
	
	/**
	 * Manually select an item in the mNavigationDrawerFragment.
	 * @param position position of the item in the drawer
	 */
	public void selectItem(int position) {
		mNavigationDrawerFragment.selectItem(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.drawer, menu);
		// The menu is always inflated, but super's result is returned only while the drawer is
		// open; otherwise true is returned directly.
		return mNavigationDrawerFragment.isDrawerOpen() ? super.onCreateOptionsMenu(menu) : true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a new fragment for one drawer item and calls setUpFragment on it before returning it.
	 * Only HOME, the three media items, SEARCH and FEEDBACK reach this method.
	 */
	private TapaDrawerFragment createTapaDrawerFragment(DrawerItems item) {
		TapaDrawerFragment fragment = null;
		switch (item) {
		case HOME:
			fragment = new HomeFragment();
			fragment.setUserLocation(userLocation);
			break;
		case MAP_VIEW:
		case LIST_VIEW:
		case GRID_VIEW:
			fragment = new MediasFragment();
			Bundle args = new Bundle();
			// Sets the tab to open first: LIST_VIEW passes 3 - 2 = 1.
			args.putInt("tabs_number", item.position - DrawerItems.MAP_VIEW.position);
			fragment.setArguments(args);
			// A default request around the user's coordinates is set only when a location is
			// known, whereas HOME and SEARCH receive the location even when it is null.
			if (userLocation != null){
				((MediasFragment) fragment).setDefaultRequest(userLocation.getLatitude(), userLocation.getLongitude());
			}
			break;
		case SEARCH:
			fragment = new SearchFragment();
			fragment.setUserLocation(userLocation);
			break;
		case FEEDBACK:
			fragment = new FeedbackFragment();
			break;
		default:
			// Does not happen
			break;
		}

		fragment.setUpFragment();
		return fragment;
	}
}
