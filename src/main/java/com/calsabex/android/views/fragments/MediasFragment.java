package com.calsabex.android.views.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.model.LatLng;
import com.calsabex.android.R;
import com.calsabex.android.controllers.MediasController;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.views.DrawerActivity;
import com.calsabex.android.views.MediasActivity;
import com.calsabex.android.views.fragments.generics.MediasDisplayerFragment;
import com.calsabex.android.views.fragments.generics.TapaDrawerFragment;
import com.calsabex.android.views.generics.MediasConsumerCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A PICTURES fragment containing three tabs (MAP, LIST and GRID).
 */
public class MediasFragment extends TapaDrawerFragment
{
    /*
     * The argument indicating the three standard fragment tabs, to be passed to {@link MediasFragment}.
     */
    public final static String ARG_TABS_NUMBER = "tabs_number";
    /** Constants of the different fragments of the Tabs. */
    public final static int FRAG_MAP = 0, FRAG_LIST = 1, FRAG_GRID = 2;
    
    /** TabBackgrounds IDs. */
    private static final int[] TABS_BACKGROUNDS = { R.drawable.background_tab_map, R.drawable.background_tab_list,
        R.drawable.background_tab_grid };
    
    /** The duration of the Tabs' Hide & Show Animation. */
    private static final int HIDE_SHOW_ANIMATION_DURATION = 250;
    
    /** The adapter providing a fragment for each of the three tabs. */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    
    /** The {@link ViewPager} that will host the section contents. */
    private ViewPager            mViewPager;
    
    /** The SlidingTabStrip for showing the ActionBar's Tabs. */
    private PagerSlidingTabStrip tabs;
    
    /** The controller fetching the medias. */
    private MediasController     controller;

    /** The array of created Tabs' fragments. */
    private MediasDisplayerFragment[] fragments;
    
    /** The List of consumers of the medias. */
    private List<MediasConsumerCallback> mediasConsumers = new ArrayList<MediasConsumerCallback>();
    
    /** The Media list fetch request. */
    private MediasController.MediasRequest request, defaultRequest;
    /** The boolean signaling if the user changed the request (for refresh). */
    private boolean requestChanged = false;
    
    /** The refresh ActionBar MenuItem. */
    private MenuItem refreshMenuItem;
    /** The search ActionBar MenuItem. */
    private MenuItem searchMenuItem;

    /** The Current selected sub-fragment. */
    private int currentSelectedFragment = -1;
    /** The Current visible title. */
    private String title;

    /** The Current availability of the Tabs. */
    private boolean mIsTabsShown;
    /** The actionBar height. */
    protected int mActionBarHeight;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Initializing the arguments received.
        controller = new MediasController(this);
        // Shared with the pager adapter, which stores each page it creates here. A null slot means
        // that page does not exist, so the refresh loops skip it. The size 3 matches FRAG_MAP,
        // FRAG_LIST and FRAG_GRID and the hard-coded loop bounds below.
        fragments = new MediasDisplayerFragment[3];
        // A request set through setDefaultRequest before onCreate takes precedence over the
        // "medias_request" argument. Otherwise getArguments() must be non-null here.
        if (defaultRequest == null) {
            request = (MediasController.MediasRequest) getArguments().getSerializable("medias_request");
            if (request == null) {
                // With no request argument, the search falls back to the stored default location
                // across all providers.
                LatLng defaultLocation = PreferencesUtils.retrieveDefaultLocation(getActivity());
                request = new MediasController.MediasRequest(MediasController.MediasRequest.Provider.ALL_PROVIDERS.mask,
                        defaultLocation.latitude, defaultLocation.longitude);
            }
        } else {
            request = defaultRequest;
        }
        // Fetching starts before any view exists. Pages that register later through getMedias
        // receive the result immediately if it has already arrived.
        controller.retrievePictures(request);
        title = getResources().getString(R.string.drawer_medias);
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so request, fragments and
        // currentSelectedFragment survive a rotation.
        setRetainInstance(true);
        
        if (MediasActivity.class.isInstance(getActivity()))
            ((MediasActivity) getActivity()).setMediasFragment(this);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // -1 means no tab chosen yet, so the ARG_TABS_NUMBER argument is read only once. After
        // that the last selected tab wins. The value must be 0..2 because colorizeTabBar indexes
        // TABS_BACKGROUNDS with it.
        if (currentSelectedFragment == -1)
            currentSelectedFragment = getArguments().getInt(ARG_TABS_NUMBER);
        
        // Setting action bar color.
        setUpActionBar(getActionBarColor(currentSelectedFragment), title);
        
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_medias, container, false);
        
        // Create the adapter that will return a fragment for each of the three tabs.
        // The {@link ViewPager} that will host the section contents.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the pages of all three tabs alive.
        mViewPager.setOffscreenPageLimit(2);
        
        // Bind the Tabs to the ViewPager.
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        tabs.setShouldExpand(true); // Enforces proportionate widths for all Tabs.
        tabs.setViewPager(mViewPager);
        colorizeTabBar(currentSelectedFragment);
        
        // Setting the IsTabShown & ActionBar height (for Hide&Show Animation).
        mIsTabsShown = true;
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // The action bar size is doubled. For example, 56dp at density 3.0 gives 168 px,
            // stored as 336. hideTabs slides the tab strip up by this amount.
            mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics())*2;
        }

        return rootView;
    }

    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        /*
         * The OnPageChangeListener is set after the initial page is selected,
         * so it isn't called for that selection.
         */
        mViewPager.setCurrentItem(currentSelectedFragment, false);
        // This listener replaces the one the tab strip installed in setViewPager, so every
        // callback is forwarded to tabs.getPageListener() to keep the strip's indicator in step.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                tabs.getPageListener().onPageScrollStateChanged(state);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabs.getPageListener().onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            @Override
            public void onPageSelected(int position) {
                // Reselecting the current page skips the recoloring. currentSelectedFragment is
                // still updated on every selection.
                if (position != currentSelectedFragment) {
                    // Changing page brings hidden tabs and the action bar back.
                    showTabs();
                    // Forward the selection to the tab strip.
                    tabs.getPageListener().onPageSelected(position);
                    // Colorize action bar & Tabs.
                    setUpActionBar(getActionBarColor(position), title);
                    colorizeTabBar(position);
                    // Update the selected sub-item of the parent drawer activity.
                    if (getActivity() instanceof DrawerActivity)
                        ((DrawerActivity) getActivity()).selectMediasSubItem(position);
                }
                currentSelectedFragment = position;
            }
        });
    }
    
    
    @Override
    public void setUpFragment()
    {
        super.setUpFragment();
        setHasOptionsMenu(true);
    }


    @Override
    public void setUserLocation(Location location)
    {
        // Only the request and the change flag are updated; nothing is fetched here. Callers poll
        // hasRequestChanged and decide when to refresh.
        Toast.makeText(getActivity(), getResources().getString(R.string.toast_location_retrieved), Toast.LENGTH_LONG)
                .show();
        // Set the Request Location.
        request = new MediasController.MediasRequest(MediasController.MediasRequest.Provider.ALL_PROVIDERS.mask,
                location.getLatitude(), location.getLongitude());
        requestChanged = true;
    }
    
    
    /**************** Current Request Management functions ****************/
    
    /**
     * @return The current medias request.
     */
    public MediasController.MediasRequest getRequest() {
        return request;
    }
    
    /**
     * @return The location of the current request.
     */
    public LatLng getRequestLocation() {
        // A new LatLng is built on every call from the current request.
        return new LatLng(request.latitude, request.longitude);
    }
    
    
    /**************** ActionBar to TabStrip Color Management functions ****************/
    
    /** Returns the ActionBar color matching the tab at the given position. */
    private int getActionBarColor(int position) {
        // Positions outside 0..2 keep the generic app color.
        int color = R.color.calsabex;
        
        switch (position) {
            case FRAG_MAP:
                color = R.color.drawer_map_color;
                break;
            case FRAG_LIST:
                color = R.color.drawer_list_color;
                break;
            case FRAG_GRID:
                color = R.color.drawer_grid_color;
                break;
            default:
                break;
        }
        return getResources().getColor(color);
    }

    
    /** Sets the proper Background to the Tabs bar. */
    private void colorizeTabBar(int position) {
        // Throws ArrayIndexOutOfBoundsException for positions outside 0..2.
        tabs.setBackgroundResource(TABS_BACKGROUNDS[position]);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.medias, menu);
        // Relies on the item order in R.menu.medias: index 0 is search and index 1 is refresh.
        searchMenuItem = menu.getItem(0);
        Log.e("MediasFragment.onCreateOptionsMenu", "searchMenuItem: " + searchMenuItem.getTitle());
        // Search is offered only inside a DrawerActivity. The field is nulled so that
        // setRefreshButtonEnabled leaves the hidden item alone.
        if (!DrawerActivity.class.isInstance(getActivity())) {
            searchMenuItem.setEnabled(false);
            searchMenuItem.setVisible(false);
            searchMenuItem = null;
        }
        
        refreshMenuItem = menu.getItem(1);
        Log.e("MediasFragment.onCreateOptionsMenu", "refreshMenuItem: " + refreshMenuItem.getTitle());

        if (MediasActivity.class.isInstance(getActivity()))
            ((MediasActivity) getActivity()).setFavoriteMenuIcon(request);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    /** Sets the Search Menu Item and Refresh Menu Item as enabled or disabled. */
    public void setRefreshButtonEnabled(boolean isEnabled)
    {
        // Either item may still be null if this is called before the options menu has been
        // created.
        if (searchMenuItem != null)
        {
            searchMenuItem.setVisible(isEnabled);
            searchMenuItem.setEnabled(isEnabled);
        }
        
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setVisible(isEnabled);
            refreshMenuItem.setEnabled(isEnabled);
        }
    }
    
    
    @Override
    public void onDestroy()
    {
        // With the instance retained, this runs only when the fragment is really destroyed, not on
        // rotation, so the image cache survives configuration changes.
        PicassoProvider.clearCache();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            // The cast relies on the search item being visible only when the host is a
            // DrawerActivity.
            case R.id.action_goto_search:
                ((DrawerActivity) getActivity()).selectItem(DrawerActivity.DrawerItems.SEARCH.position);
                break;
            case R.id.action_refresh:
                refresh();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider
    {
        /**
         * This is the same array as MediasFragment.fragments, so slots written or nulled here are
         * seen by refresh and removeAllMedias.
         */
        private MediasDisplayerFragment[] mFragments;
        private FragmentManager           mFragmentManager;

        public SectionsPagerAdapter(FragmentManager fm, MediasDisplayerFragment[] frag)
        {
            super(fm);
            mFragmentManager = fm;
            mFragments = frag;
        }


        /** When destroying a Fragment, clean a setting a null value at its position in the fragments array. */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Nulling the slot makes instantiateItem build a fresh fragment next time, and the
            // refresh loops skip the page meanwhile.
            mFragmentManager.beginTransaction().remove(mFragments[position]).commit();
            mFragments[position] = null;
        }


        /** Instantiates the fragments in the provided container, then adds it to the array. */
        @Override
        public Fragment instantiateItem(ViewGroup container, int position)
        {
            // Each page is added in its own committed transaction, tagged "fragment:0" to
            // "fragment:2". A page already held in the slot is returned without being added again.
            Fragment fragment = mFragments[position];

            if (fragment == null)
            {
                fragment = getItem(position);
                mFragmentManager.beginTransaction().add(container.getId(), fragment, "fragment:" + position).commit();
            }

            return fragment;
        }


        @Override
        public Fragment getItem(int position)
        {
            // Instantiate new fragments.
            if (mFragments[position] == null) {
                // Instantiate a new fragment.
                switch (position) {
                    case FRAG_MAP:
                        mFragments[position] = new MediasMapFragment();
                        // Only location requests give the map an initial camera position. Other
                        // request types mark the map as not geolocated.
                        if (request.type == MediasController.MediasRequest.RequestType.LOCATION)
                            ((MediasMapFragment) mFragments[position]).saveCameraPosition(request.latitude,
                                    request.longitude, 0.0f);
                        else
                            ((MediasMapFragment) mFragments[position]).setIsRequestGeolocated(false);
                        break;
                    case FRAG_LIST:
                        mFragments[position] = new MediasListFragment();
                        break;
                    case FRAG_GRID:
                        mFragments[position] = new MediasGridFragment();
                        break;
                    default:
                        // Not reached while getCount returns 3.
                        mFragments[position] = new MediasListFragment();
                        break;
                }
                
                // Registering the Fragments as Media Requesters.
                mFragments[position].setMediasFragment(MediasFragment.this);
            }
            
            // Every newly created page has already been registered with this fragment as its media
            // source.
            return mFragments[position];
        }


        @Override
        public int getCount()
        {
            // Always 3, the length of the shared array.
            return mFragments.length;
        }


        @Override
        public int getPageIconResId(int position)
        {
            // Unknown positions get 0, meaning no icon.
            int iconResId = 0;

            switch (position)
            {
                case FRAG_MAP:
                    iconResId = R.drawable.ic_map_view;
                    break;
                case FRAG_LIST:
                    iconResId = R.drawable.ic_list_view;
                    break;
                case FRAG_GRID:
                    iconResId = R.drawable.ic_grid_view;
                    break;
            }

            return iconResId;
        }
    }
    
    
    /********** MEDIAS MANAGEMENT **********/

    /** The refresh function. */
    public void refresh()
    {
        // Cancel the current Request if any.
        controller.cancelCurrentRequest();
        // Erase all medias.
        controller.clearMedias();
        // The order matters: the running request is cancelled and stored medias cleared before the
        // pages are reset, so the new fetch starts from an empty state.
        for (int i = 0; i < 3; i++)
        {
            if (fragments[i] != null)
                fragments[i].refresh();
        }
        // Retrieving pictures anew.
        controller.retrievePictures(request);
    }
    
    
    /** Refreshes the displayed medias fetching them with the given request. */
    public void refresh(MediasController.MediasRequest newRequest)
    {
        controller.cancelCurrentRequest();
        controller.clearMedias();
        for (int i = 0; i < 3; i++)
        {
            if (fragments[i] != null)
                fragments[i].refresh();
        }
        // The request is stored before fetching so that getRequest and getRequestLocation already
        // reflect the new search.
        request = newRequest;
        controller.retrievePictures(newRequest);
    }


    /**
     * Removes every medias from all the MediaDisplayerFragments.
     */
    public void removeAllMedias()
    {
        for (int i = 0; i < 3; i++)
        {
            if (fragments[i] != null)
                fragments[i].removeMedias();
        }
    }


    /**
     * Registers a MediasConsumer.
     * Immediately sends medias if available.
     * 
     * @param consumer
     *            The consumer to be registered.
     */
    public void getMedias(MediasConsumerCallback consumer)
    {
        // Registered first, so a consumer served now may unregister itself. Duplicate
        // registrations are ignored.
        if (!mediasConsumers.contains(consumer))
            mediasConsumers.add(consumer);
        MediasContainer medias = controller.getMedias();
        if (medias != null)
            consumer.displayMedias(medias);
        // A consumer that comes after an empty or failed reply is told so, as the others were.
        else if (controller.hasNoMedias())
            consumer.displayMedias(null);
    }


    /**
     * Removes a registered MediasConsumer.
     * 
     * @param consumer
     *            The consumer to be unregistered.
     */
    public void removeConsumerCallback(MediasConsumerCallback consumer)
    {
        mediasConsumers.remove(consumer);
    }


    /** Sends available medias to all registered consumers. */
    public void setMedias(MediasContainer medias)
    {
        // Consumers stay registered after delivery and receive every later result. Null entries
        // are skipped.
        for (MediasConsumerCallback consumer : mediasConsumers)
        {
            if (consumer != null)
                consumer.displayMedias(medias);
        }
    }


    /** Sends a NULL media list to the registered consumers, to notify of no medias available. */
    public void noMedias()
    {
        // A null container tells each page that nothing was found; the grid and list pages then
        // just hide their spinner.
        for (MediasConsumerCallback consumer : mediasConsumers)
        {
            if (consumer != null)
                consumer.displayMedias(null);
        }
    }
    
    
    /************* Tabs Selection functions *************/

    /** Selects the tab at the given position. */
    public void selectItem(int position)
    {
        // This is a no-op before the view is created, for positions at or past the page count, and
        // for the page already shown.
        if (mSectionsPagerAdapter != null && mViewPager != null && position < mSectionsPagerAdapter.getCount() &&
            position != mViewPager.getCurrentItem()) {
            
            // Colorize Tabs, same as the onPageChangeListener.
            colorizeTabBar(position);
            // Change page on the ViewPager.
            mViewPager.setCurrentItem(position);
            // getItem returns the existing page or creates and registers a new one, so the shared
            // array always holds the selected page.
            fragments[position] = (MediasDisplayerFragment) mSectionsPagerAdapter.getItem(position);
        }
    }


    /**
     * Sets the currentSelectedFragment key as the argument.
     **/
    public void setCurrentItem(int position)
    {
        // Only records the choice. Because the field is no longer -1, the next onCreateView
        // ignores the ARG_TABS_NUMBER argument and onViewStateRestored selects this page.
        currentSelectedFragment = position;
    }
    
    
    /************* Tabs Hide and Show functions *************/
    
    /**
     * The Tabs Hide animation.
     * Hides the ActionBar and slides the Tabs up.
     */
    public void hideTabs()
    {
        // Does nothing without an activity or action bar. mIsTabsShown keeps repeated calls from
        // restarting the animation.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            if (mIsTabsShown) {
                getActivity().getActionBar().hide();
                tabs.animate().translationY(-mActionBarHeight).setDuration(HIDE_SHOW_ANIMATION_DURATION).start();
                mIsTabsShown = false;
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatusAndNavigationBar(boolean set)
    {
        // The translucent status and navigation flags exist only from API 19. setFlags(0, mask)
        // clears them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (set)
            {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            else
            {
                getActivity().getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getActivity().getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }


    /**
     * The Tabs Show animation.
     * Shows the ActionBar and slides the Tabs back into place.
     */
    public void showTabs()
    {
        if (getActivity() != null && getActivity().getActionBar() != null) {
            if (!mIsTabsShown) {
                getActivity().getActionBar().show();
                tabs.animate().translationY(0).setDuration(HIDE_SHOW_ANIMATION_DURATION).start();
                mIsTabsShown = true;
            }
        }
    }
    
    
    public int getActionBarHeight() {
        return mActionBarHeight;
    }
    
    
    /*********** GETTERS AND SETTERS *********/
    
    public void setDefaultRequest(double lat, double lng) {
        defaultRequest = new MediasController.MediasRequest(MediasController.MediasRequest.Provider.ALL_PROVIDERS.mask,
                lat, lng);
    }
    
    /**
     * Read-and-reset: returns true only once per call to setUserLocation.
     */
    public boolean hasRequestChanged() {
        boolean changed = false;
        if (requestChanged) {
            requestChanged = false;
            changed = true;
        }
        return changed;
    }

    
    /*********** INTENTION RESULT CALLBACK *********/
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results carrying "display_media_loc" are handled. The map page is shown
        // and its camera moved to the returned "latitude" and "longitude".
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle extras = data.getExtras();
                if (extras.containsKey("display_media_loc")) {
                    double latitude = extras.getDouble("latitude");
                    double longitude = extras.getDouble("longitude");
                    // Show the map tab and move its camera to the returned location.
                    mViewPager.setCurrentItem(FRAG_MAP, false);
                    ((MediasMapFragment) fragments[FRAG_MAP]).animateMapCameraTo(latitude, longitude);
                }
                break;
        }
    }
}
