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
import com.calsabex.android.views.fragments.custom.TapaMediaListView;
import com.calsabex.android.views.fragments.generics.MediasDisplayerFragment;

/**
 * A PICTURES LIST subFragment Containing a List for Pictures display.
 * To be displayed by a ViewPager in a MediasFragment with each page being a Tab of
 * a PagerSlidingTabStrip. Responsible of managing the list appearing loading spinner.
 */
public class MediasListFragment extends MediasDisplayerFragment
{

    private TapaMediaListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_medias_list, container, false);

        mSpinner = (RelativeLayout) rootView.findViewById(R.id.list_loading_progress_bar);
        // The spinner stays visible until displayMedias is called, with or without medias.
        setSpinnerVisible(true);
        
        // Setup the ListView.
        mListView = (TapaMediaListView) rootView.findViewById(R.id.medias_list);
        mListView.setEmptyView(rootView.findViewById(R.id.media_list_empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Adapter positions are offset by one row, so position 1 opens media 0.
                showMediaDetails(position - 1, mListView.getAdapter().getMedias());
            }
        });
        // A recycled row cancels pending loads for both the picture and the profile picture and
        // drops their bitmaps, so late loads cannot land in a reused row.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ImageView imageView = (ImageView) view.findViewById(R.id.media_list_item_picture);
                PicassoProvider.getListPicasso(getActivity()).cancelRequest(imageView);
                imageView.setImageBitmap(null);
                
                ImageView profilPic = (ImageView) view.findViewById(R.id.media_list_item_profile_pic);
                PicassoProvider.getListPicasso(getActivity()).cancelRequest(profilPic);
                profilPic.setImageBitmap(null);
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
        // The list is cleared before the view goes away; the fragment itself may be kept by the
        // pager.
        removeMedias();
        super.onDestroyView();
    }


    /** Displays the fetched medias in the ListView. */
    @Override
    public void displayMedias(MediasContainer medias)
    {
        // A null container means no medias: the empty view remains and only the spinner is hidden.
        if (medias != null)
        {
            mListView.setupMediasList(medias);
            // The touch listener is attached only once medias have arrived.
            registerOnTouchListener(mListView);
        }
        
        setSpinnerVisible(false);
    }


    @Override
    public void removeMedias()
    {
        mListView.clear();
    }

}
