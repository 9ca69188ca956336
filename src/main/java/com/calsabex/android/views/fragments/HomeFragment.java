/*
 * Builds the home screen: a static map tile, a search button and three horizontal pagers of
 * suggestions (custom favorites, locations, hashtags). onCreate sets up the location manager and
 * controller, onCreateView binds the views, and onResume asks the controller for the map image and
 * for any suggestion list whose pager still has no adapter. The controller answers through
 * setCustomSuggestions, setLocationSuggestions and setHashtagSuggestions, each installing a
 * SuggestionsPagerAdapter. Tapping a suggestion opens MediasActivity with a MediasRequest, and a
 * long press on a custom suggestion deletes that favorite and reloads the list. onResume
 * dereferences the pager containers, so it depends on onCreateView having run first.
 */
package com.calsabex.android.views.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.calsabex.android.R;
import com.calsabex.android.controllers.HomeFragmentController;
import com.calsabex.android.controllers.MediasController.MediasRequest;
import com.calsabex.android.model.SearchResult;
import com.calsabex.android.model.suggestions.SuggestionData;
import com.calsabex.android.model.suggestions.TapaSuggestionEndpoint;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.DrawerActivity;
import com.calsabex.android.views.MediasActivity;
import com.calsabex.android.views.customs.OnHoverHideViewListener;
import com.calsabex.android.views.fragments.custom.TapaPagerContainer;
import com.calsabex.android.views.fragments.generics.TapaDrawerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * HomeFragment is the main view of the application.
 * Beside displaying a static map image for the user location, it's used to :
 * - Display list of favorites search
 * - Display a list of location suggestions
 * - Display a list of hashtag suggestions
 */
public class HomeFragment extends TapaDrawerFragment {

    /**
     * Extra key under which the MediasRequest built in a suggestion click is handed to
     * MediasActivity.
     */
    public static final String BUNDLE_MEDIAS_REQUEST = "medias_request";
    /**
     * Gap in pixels between pages, passed to setPageMargin for all three pagers.
     */
    private static int SUGGESTION_ITEMS_MARGIN = 4;
    /**
     * Placeholder shown in place of the custom pager when the favorites list comes back empty.
     */
    private View emptyCustomSuggestions;
    private View mStaticMap;
    private ImageView mStaticMapImage;
    /**
     * Loaded from SessionData on every resume; setUserLocation only fills it while it is still
     * null.
     */
    private Location mUserLocation;
    private HomeFragmentController mController;
    private LocationManager mLocationManager;
    /**
     * Location and hashtag adapters are kept in fields so onDestroyView can release the bitmaps
     * they hold.
     */
    private SuggestionsPagerAdapter mCustomSuggestionsPagerAdapter;
    private SuggestionsPagerAdapter mLocationPagerAdapter;
    private SuggestionsPagerAdapter mHashtagPagerAdapter;
    private TapaPagerContainer mCustomSuggestionsPagerContainer;
    private TapaPagerContainer mHashtagsPagerContainer;
    private TapaPagerContainer mLocationsPagerContainer;
    private ProgressBar mLocationSuggestionSpinner;
    private ProgressBar mHashtagSuggestionSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored in the inherited mMainColor so the same color tints the action bar and both
        // search button icons.
        mMainColor = getResources().getColor(ConstantProvider.ScreensColors.HOME.color);

        setUpActionBar(mMainColor,
                getResources().getString(R.string.title_fragment_home));

        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // setup static map image
        mStaticMap = rootView.findViewById(R.id.home_static_map);
        mStaticMapImage = (ImageView) rootView.findViewById(R.id.home_static_map_image);
        // While a finger is down the map's filter overlay is shown, and it is hidden on up or
        // cancel. The listener returns false, so the click listener set below still receives the
        // tap.
        mStaticMap.setOnTouchListener(new OnHoverHideViewListener(
                mStaticMap.findViewById(R.id.filter_home_map)));

        // setup the search button
        ActionProcessButton searchButton = (ActionProcessButton) rootView
                .findViewById(R.id.home_search_button);

        // getCompoundDrawables returns left, top, right, bottom, so index 0 is the left icon and 2
        // the right one. The layout must define both or this dereferences null. mutate() keeps the
        // tint from reaching other users of the same drawable state.
        Drawable iconSearch = searchButton.getCompoundDrawables()[0].mutate();
        iconSearch.setColorFilter(mMainColor, PorterDuff.Mode.SRC_ATOP);
        Drawable iconLocationRight = searchButton.getCompoundDrawables()[2].mutate();
        iconLocationRight.setColorFilter(mMainColor, PorterDuff.Mode.SRC_ATOP);

        // first check if localization is enabled on current device
        if (!SessionData.isLocationEnabledChecked()) {
            // run this check the first time Home screen is launched
            Utils.checkIfLocationEnabled(rootView.getContext(), mLocationManager);
        }

        // A tap on the map switches the drawer to the map screen; the cast requires the hosting
        // activity to be a DrawerActivity.
        mStaticMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerActivity) getActivity()).selectItem(DrawerActivity.DrawerItems.MAP_VIEW.position);
            }
        });

        // handle click on search button. Change current tab on Search.
        searchButton.setOnClickListener(new View.OnClickListener() {
            // Same pattern as the map tap, but it selects the search item.
            @Override
            public void onClick(View v) {
                ((DrawerActivity) getActivity()).selectItem(DrawerActivity.DrawerItems.SEARCH.position);
            }
        });

        // These lookups must succeed, since onResume and the set*Suggestions callbacks use the
        // containers and spinners without null checks.
        emptyCustomSuggestions = rootView.findViewById(R.id.empty_custom_suggestions);
        mCustomSuggestionsPagerContainer = (TapaPagerContainer) rootView.findViewById(R.id.custom_suggestions);
        mLocationsPagerContainer = (TapaPagerContainer) rootView.findViewById(R.id.location_suggestions);
        mHashtagsPagerContainer = (TapaPagerContainer) rootView.findViewById(R.id.hashtag_suggestions);
        mLocationSuggestionSpinner = (ProgressBar) rootView.findViewById(R.id.location_suggestions_spinner);
        mHashtagSuggestionSpinner = (ProgressBar) rootView.findViewById(R.id.hashtag_suggestions_spinner);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Retain is also set in onCreate; repeating it here has no extra effect once the flag is
        // on.
        super.onActivityCreated(bundle);
        // allow the fragment to be persisted across orientation change
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is attached at this point, so getActivity() is usable for the system
        // service lookup.
        super.onCreate(savedInstanceState);
        // allow the fragment to be persisted across orientation change
        setRetainInstance(true);

        // Init here the location manager.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Created once per fragment instance; because the instance is retained, it survives
        // orientation changes along with its callbacks into this fragment.
        mController = new HomeFragmentController(this);
    }

    @Override
    public void onResume() {
        // Each resume reloads the stored location, overwriting any value from setUserLocation.
        super.onResume();

        // refresh static map image with the stored user's location
        mUserLocation = SessionData.getUserLocation();
        // Null until onCreateView has bound the image, so the map request is skipped before then.
        if (mStaticMapImage != null) {
            mController.getStaticMapImage(mUserLocation, mStaticMapImage);
        }

        // A freshly created view has pagers without adapters, for example after rotation. In that
        // case, or when favorites were edited elsewhere, the custom list is fetched again.
        if (SessionData.hasFavoriteSearchesChanged()
                || mCustomSuggestionsPagerContainer.getViewPager().getAdapter() == null) {
            // run a search for custom suggestions
            mController.retrieveCustomSuggestions();
        }
        // finally run only one search if queues do not contain location or hashtags suggestions
        if (mLocationsPagerContainer.getViewPager().getAdapter() == null ||
                mHashtagsPagerContainer.getViewPager().getAdapter() == null) {
            // One controller call serves both lists; each spinner is hidden separately when its
            // own setter is called back.
            mController.retrieveSuggestions();
            mLocationSuggestionSpinner.setVisibility(View.VISIBLE);
            mHashtagSuggestionSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The retained fragment outlives its views, so image bitmaps are dropped here rather than left
     * on the detached image views.
     */
    @Override
    public void onDestroyView() {
        // release bitmaps images to prevent out of memory error.
        if (mStaticMapImage != null) {
            mStaticMapImage.setImageBitmap(null);
        }
        // Null when the suggestion callback never arrived before the view was torn down.
        if (mLocationPagerAdapter != null) {
            mLocationPagerAdapter.destroyImages();
        }
        if (mHashtagPagerAdapter != null) {
            mHashtagPagerAdapter.destroyImages();
        }
        super.onDestroyView();
    }

    @Override
    public void setUserLocation(Location userLocation) {
        // Only the first location is accepted; later updates are ignored until onResume replaces
        // mUserLocation from SessionData.
        if (mUserLocation == null) {
            mUserLocation = userLocation;
            // The controller or the image may not exist yet if this is called early in the
            // lifecycle.
            if (mController != null && mStaticMapImage != null) {
                mController.getStaticMapImage(mUserLocation, mStaticMapImage);
            }
        }
    }

    public void setCustomSuggestions(List<TapaSuggestionEndpoint> customSuggestions) {
        ViewPager pager = mCustomSuggestionsPagerContainer.getViewPager();
        // Only an empty, non-null list shows the placeholder; a non-empty list rebuilds the
        // adapter and re-shows the pager.
        if (customSuggestions != null && customSuggestions.isEmpty()) {
            pager.setVisibility(View.GONE);
            emptyCustomSuggestions.setVisibility(View.VISIBLE);
        } else {
            emptyCustomSuggestions.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            mCustomSuggestionsPagerAdapter = new CustomSuggestionsPagerAdapter(getActivity(), customSuggestions,
                    R.dimen.custom_suggestions_pages_displayed);
            pager.setAdapter(mCustomSuggestionsPagerAdapter);
            // Setting the offscreen limit to the item count keeps every page alive. For 10
            // suggestions the limit is 10, so no page is destroyed while scrolling.
            pager.setOffscreenPageLimit(mCustomSuggestionsPagerAdapter.getCount());
            pager.setPageMargin(SUGGESTION_ITEMS_MARGIN);
            // Disabling clipping lets neighbouring pages draw beyond the pager's own bounds, so
            // partial tiles stay visible on both sides.
            pager.setClipChildren(false);
        }
    }

    /**
     * Each callback replaces the previous adapter; the old one is dropped without calling
     * destroyImages.
     */
    public void setLocationSuggestions(List<TapaSuggestionEndpoint> locationSuggestions) {
        ViewPager pager = mLocationsPagerContainer.getViewPager();
        mLocationPagerAdapter = new SuggestionsPagerAdapter(getActivity(), locationSuggestions,
                R.dimen.suggestions_pages_displayed);
        pager.setAdapter(mLocationPagerAdapter);
        pager.setOffscreenPageLimit(mLocationPagerAdapter.getCount());
        pager.setPageMargin(SUGGESTION_ITEMS_MARGIN);
        pager.setClipChildren(false);
        // Hides the spinner that onResume showed.
        mLocationSuggestionSpinner.setVisibility(View.GONE);
    }

    public void setHashtagSuggestions(List<TapaSuggestionEndpoint> hashtagSuggestions) {
        ViewPager pager = mHashtagsPagerContainer.getViewPager();
        mHashtagPagerAdapter = new SuggestionsPagerAdapter(getActivity(), hashtagSuggestions,
                R.dimen.suggestions_pages_displayed);
        pager.setAdapter(mHashtagPagerAdapter);
        pager.setOffscreenPageLimit(mHashtagPagerAdapter.getCount());
        pager.setPageMargin(SUGGESTION_ITEMS_MARGIN);
        pager.setClipChildren(false);
        mHashtagSuggestionSpinner.setVisibility(View.GONE);
    }

    /**
     * Inflates one tile per TapaSuggestionEndpoint, loads its thumbnail and wires click and touch
     * effects, recording each tile for later bitmap release.
     */
    private class SuggestionsPagerAdapter extends PagerAdapter {

        protected Context mContext;
        private List<TapaSuggestionEndpoint> mSuggestionEndPoints;
        private int mPageWidthResource;
        /**
         * Every instantiated tile is appended and never removed, so destroyImages reaches pages
         * already passed to destroyItem as well.
         */
        private List<View> mViews;

        public SuggestionsPagerAdapter(Context context,
                                       List<TapaSuggestionEndpoint> suggestionEndPoints,
                                       int pageWidthResource) {
            mContext = context;
            mSuggestionEndPoints = suggestionEndPoints;
            mViews = new ArrayList<>();
            mPageWidthResource = pageWidthResource;
        }

        /**
         * Returns the fraction of the pager width that one page takes.
         */
        @Override
        public float getPageWidth(int position) {
            // number of tiles displayed in the current screen
            TypedValue outValue = new TypedValue();
            // The resource holds how many pages fit on screen and must be a plain float value. For
            // example, 2.5 gives 1 / 2.5 = 0.4 of the width per page.
            mContext.getResources().getValue(mPageWidthResource, outValue, true);
            return 1f / outValue.getFloat();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The position indexes directly into the endpoint list, so pages follow list order.
            final TapaSuggestionEndpoint suggestionItem = mSuggestionEndPoints.get(position);
            // inflate view
            final View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.suggestion_item, container, false);

            // fill in image with Picasso
            Picasso picasso = PicassoProvider.getHomePicasso(mContext);
            // Picasso fetches the thumbnail asynchronously and sets it on the image view when it
            // arrives.
            picasso.load(suggestionItem.getThumbnail()).into((ImageView) view.findViewById(R.id.suggestion_item_image));

            // depending on suggestion type add a drawable on the right side of the text box
            // change the drawable according to the type of request to use.
            TextView suggestionLabel = ((TextView) view.findViewById(R.id.suggestion_item_text));
            suggestionLabel.setText(suggestionItem.getTitle());
            // LOCATION and HASHTAG tiles get a type icon on the left of the label; any other type
            // keeps a bare label.
            switch (suggestionItem.getData().getType()) {
                case LOCATION:
                    suggestionLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stat_sys_gps_on, 0,
                            R.color.tapa_bg_transparent_80, 0);
                    break;
                case HASHTAG:
                    suggestionLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hashtag_suggestion_item, 0,
                            R.color.tapa_bg_transparent_80, 0);
                    break;
                default:
                    break;
            }

            // add a click listener on the suggestion item View
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the touch overlay before leaving, so the tile does not stay
                    // highlighted when the user returns.
                    view.findViewById(R.id.filter_suggestion_item).setVisibility(View.GONE);
                    Intent i = new Intent(getActivity(), MediasActivity.class);
                    SuggestionData suggestionData = suggestionItem.getData();
                    // different MediasRequest depending of type of query
                    if (suggestionData.getType().equals(SearchResult.SearchResultType.LOCATION)) {
                        LatLng data = suggestionData.getLatLngQuery();
                        // The ALL_PROVIDERS mask asks every provider at once.
                        MediasRequest request = new MediasRequest(MediasRequest.Provider.ALL_PROVIDERS.mask,
                                data.latitude, data.longitude, suggestionItem.getTitle());
                        i.putExtra(BUNDLE_MEDIAS_REQUEST, request);
                    } else if (suggestionData.getType().equals(SearchResult.SearchResultType.HASHTAG)) {
                        MediasRequest request = new MediasRequest(MediasRequest.Provider.ALL_PROVIDERS.mask,
                                suggestionData.getStringQuery());
                        i.putExtra(BUNDLE_MEDIAS_REQUEST, request);
                    }
                    startActivity(i);
                }
            });


            // Effect when user is touching the object View
            view.setOnTouchListener(new OnHoverHideViewListener(view.findViewById(R.id.filter_suggestion_item)));

            // Adding to the container is required; ViewPager only shows views that instantiateItem
            // attached itself.
            container.addView(view);
            mViews.add(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in mViews, so destroyImages may later clear this one again.
            View view = (View) object;
            container.removeView(view);
            ((ImageView) view.findViewById(R.id.suggestion_item_image)).setImageBitmap(null);
        }

        @Override
        public int getCount() {
            // Page count equals the list size; an empty list gives a pager with no pages.
            return mSuggestionEndPoints.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the tile view itself, so identity comparison matches them.
            return view == object;
        }

        /**
         * Clears the bitmap of every tile ever created to free image memory.
         */
        public void destroyImages() {
            for (View view : mViews) {
                ((ImageView) view.findViewById(R.id.suggestion_item_image)).setImageBitmap(null);
            }
        }
    }

    /**
     * Custom suggestions are the user's favorites, so each tile also gets a long-press action that
     * deletes it.
     */
    private class CustomSuggestionsPagerAdapter extends SuggestionsPagerAdapter {

        public CustomSuggestionsPagerAdapter(Context context, List<TapaSuggestionEndpoint> suggestionEndPoints,
                                             int pageWidthResource) {
            super(context, suggestionEndPoints, pageWidthResource);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Reuses the parent tile, including its click and touch listeners, and only adds the
            // long press.
            final View view = (View) super.instantiateItem(container, position);

            // if the current suggestion item is a custom suggestion, then add a long click listener
            // that'll remove the item from favorites searches.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The overlay is hidden manually because the dialog takes focus while the
                    // finger is still down.
                    view.findViewById(R.id.filter_suggestion_item).setVisibility(View.GONE);
                    new AlertDialog.Builder(mContext)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.dialog_message_delete_favorite)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The tile position is used as the index into the stored
                                    // favorites, which relies on the pager order matching the
                                    // stored order. The removed title is returned for the toast.
                                    String removeSearchTitle = SessionData.removeFavoriteSearch(mContext, position);
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources().getString(R.string.toast_unfavorited_search, removeSearchTitle),
                                            Toast.LENGTH_LONG).show();
                                    // Positions shift after a removal, so the whole list is
                                    // fetched again and the adapter rebuilt.
                                    mController.retrieveCustomSuggestions();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    // Returning true consumes the long press so the tap handler does not also open
                    // MediasActivity.
                    return true;
                }
            });
            return view;
        }
    }
}
