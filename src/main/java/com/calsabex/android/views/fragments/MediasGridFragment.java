package com.calsabex.android.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calsabex.android.R;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.views.fragments.custom.TapaMediaGridView;
import com.calsabex.android.views.fragments.generics.MediasDisplayerFragment;

/**
 * A PICTURES subFragment Containing a Grid for Pictures display.
 * To be displayed by a ViewPager in a MediasFragment with each page being a Tab of
 * a PagerSlidingTabStrip. Responsible of managing the grid appearing loading spinner.
 */
public class MediasGridFragment extends MediasDisplayerFragment
{
    private TapaMediaGridView mGridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Inflate the layout for this fragment (a single GridView Layout).
        View rootView = inflater.inflate(R.layout.fragment_medias_grid, container, false);
        
        mSpinner = (RelativeLayout) rootView.findViewById(R.id.grid_loading_progress_bar);
        // The spinner stays visible until displayMedias is called, with or without medias.
        setSpinnerVisible(true);
        
        // Setup the Grid View.
        mGridView = (TapaMediaGridView) rootView.findViewById(R.id.medias_grid);
        mGridView.setEmptyView(rootView.findViewById(R.id.media_grid_empty));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions are offset by one full row of columns. With 3 columns,
                // position 3 opens media 0.
                showMediaDetails(position - mGridView.getNumColumns(), mGridView.getAdapter().getMedias());
            }        
        });
        // A recycled cell cancels its pending image load and drops its bitmap, so a late load
        // cannot land in a reused cell.
        mGridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ImageView imageView = (ImageView) view.findViewById(R.id.media_grid_item_picture);
                if (imageView != null) {
                    PicassoProvider.getGridPicasso(getActivity()).cancelRequest(imageView);
                    imageView.setImageBitmap(null);
                }
            }
        });
        
        /*
         * Registers for a Media Notification.
         * If medias are still available from the manager, immediately sends media notification.
         */
        mMediasFragment.getMedias(this);
        
        return rootView;
    }


    @Override
    public void onDestroyView()
    {
        // The grid is cleared before the view goes away; the fragment itself may be kept by the
        // pager.
        removeMedias();
        super.onDestroyView();
    }


    /** Displays the fetched medias in the GridView. */
    @Override
    public void displayMedias(MediasContainer medias)
    {
        // A null container means no medias: the empty view remains and only the spinner is hidden.
        if (medias != null) {
            mGridView.setupMediasList(medias);
            // The touch listener is attached only once medias have arrived.
            registerOnTouchListener(mGridView);
        }
        
        setSpinnerVisible(false);
    }


    @Override
    public void removeMedias()
    {
        mGridView.clear();
    }
}
