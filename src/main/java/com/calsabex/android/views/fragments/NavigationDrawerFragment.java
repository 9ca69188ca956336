/*
 * Shows the drawer's rows as a single-choice list and turns a click on a row into selectItem.
 * selectItem checks the row, closes the drawer and reports the position to the host activity
 * through NavigationDrawerCallbacks. The selected position lives in mCurrentSelectedPosition. It
 * is saved in onSaveInstanceState and read back in onCreate, and onActivityCreated then either
 * re-checks it or selects it afresh. The host must call setUp with the fragment's id and the
 * DrawerLayout before the drawer can move; until then isDrawerOpen is false, and closeDrawer and
 * the home button do nothing.
 */
package com.calsabex.android.views.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsabex.android.R;
import com.calsabex.android.views.DrawerActivity.DrawerItems;

/**
 * The drawer's list of rows, in DrawerActivity.DrawerItems order. The host activity is told of
 * each selected row through NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;

	/**
	 * Both drawer fields stay null until setUp runs, so every drawer operation checks
	 * mDrawerLayout first.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	/**
	 * Starts at the Home row and is replaced by the saved position when the fragment is recreated.
	 */
	private int mCurrentSelectedPosition = DrawerItems.HOME.position;
	/**
	 * True only when onCreate got a saved state, which tells onActivityCreated not to report the
	 * selection to the activity again.
	 */
	private boolean mFromSavedInstanceState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// getInt gives 0 if the key is absent.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	/**
	 * Runs after onAttach and onCreateView, so mCallbacks is set and the list exists when the
	 * start row is selected.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The home icon of the action bar opens and closes the drawer
		setHasOptionsMenu(true);

		if (mFromSavedInstanceState) {
			// The fragment manager restores the shown fragment itself, so only the row is checked
			setItemSelection(mCurrentSelectedPosition);
		} else {
			// Select the first item at start, so Home is shown first
			selectItem(mCurrentSelectedPosition);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The ListView is the root of the layout. Its id becomes the <fragment> id once inflated.
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// Single choice lets setItemChecked keep exactly one row marked, drawn through the
		// activated row layout below.
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// Row indices of the drawer_items array are the positions DrawerItems uses, so the array
		// and the enum must stay in the same order.
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1,
				getResources().getStringArray(R.array.drawer_items)) {

			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes the list ask isEnabled row by row.
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				// The "explore medias" row is a heading for the three rows below it
				return position != DrawerItems.EXPLORE_MEDIAS.position;
			}
		});
		// The view is rebuilt each time it is created, so the saved or default row is checked
		// again here.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * 
	 * @param fragmentId The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The container view found here is what the DrawerLayout open, close and isDrawerOpen
		// calls act on.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// Lets the action bar home button reach onOptionsItemSelected as android.R.id.home.
		getActivity().getActionBar().setHomeButtonEnabled(true);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	/**
	 * Checks the row, closes the drawer and tells the activity.
	 * 
	 * @param position position of the row in the drawer
	 */
	public void selectItem(int position) {
		// The row is checked and the drawer closed before the activity swaps screens; while
		// detached, the callback is skipped.
		setItemSelection(position);
		closeDrawer();
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	/**
	 * Checks the row only, e.g. when the activity changed the shown item itself.
	 * 
	 * @param position position of the row in the drawer
	 */
	public void setItemSelection(int position) {
		// Kept even before the list exists, so onCreateView can check it later.
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time, with a clearer message, when the host does not implement the
			// interface.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a detached fragment neither holds nor calls the old activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button toggles the drawer, and only after setUp; every other item goes to
		// the default handling.
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
			if (isDrawerOpen()) {
				closeDrawer();
			} else {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}
}
