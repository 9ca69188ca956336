package com.calsabex.android.model;

import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.views.fragments.custom.MediaMarkerItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The class to store all returned images by the Calsabex Api
 */
public class MediasContainer implements Serializable {

    /**
     * serial Version
     */
    private static final long serialVersionUID = 1L;
    /**
     * The list of Tapa media beans
     */
    private List<TapaMediaEndpoint> mPictures = new ArrayList<TapaMediaEndpoint>();

    public MediasContainer() {
    }

    /**
     * Crates a new container from markers
     *
     * @param markerItems the markers to extract media content
     */
    public MediasContainer(Collection<MediaMarkerItem> markerItems) {
        // Several markers can share one endpoint; each is added only once and the first occurrence
        // is kept.
        for (MediaMarkerItem item : markerItems) {
            TapaMediaEndpoint endPoint = item.getIcon().getTapaEndPoint();
            // contains relies on equals, which TapaMediaEndpoint inherits from Object, so only the
            // identical instance is skipped, not another object with the same id.
            if (!mPictures.contains(endPoint)) {
                mPictures.add(endPoint);
            }
        }
        // Sorting uses TapaMediaEndpoint.compareTo, so the newest create_date comes first.
        Collections.sort(mPictures);
    }

    public MediasContainer(List<TapaMediaEndpoint> list) {
        // Copies the list, so later changes to the caller's list do not reach this container.
        this.mPictures = new ArrayList<>(list);
        Collections.sort(mPictures);
    }

    /**
     * Add TapaBeans to the container
     *
     * @param beans the beans to add
     */
    public void addPictures(List<TapaMediaEndpoint> beans) {
        // Unlike the marker constructor, this does not skip duplicates; re-sorting keeps the
        // newest-first order.
        mPictures.addAll(beans);
        Collections.sort(mPictures);
    }

    /**
     * Clear the media
     */
    public void clearPictures() {
        mPictures.clear();
    }

    /**
     * Getter for Pictures
     *
     * @return the pictures
     */
    public synchronized List<TapaMediaEndpoint> getPictures() {
        // Returns a copy, so callers cannot reorder or change the stored list.
        return new ArrayList<>(mPictures);
    }

    /**
     * Matches by id rather than by instance and returns the position in the sorted list, or -1 if
     * no id matches.
     */
    public int getPictureIndex(TapaMediaEndpoint endpoint) {
        String id = endpoint.getId();
        int i = 0;
        for (TapaMediaEndpoint endPoint : mPictures) {
            if (endPoint.getId().equals(id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Getter for a Picture by index
     *
     * @param index the index
     * @return the Tapa Bean
     */
    public TapaMediaEndpoint getPicture(int index) {
        return mPictures.get(index);
    }

    /**
     * Return the count of pictures
     *
     * @return the count
     */
    public int getPicturesCount() {
        return mPictures.size();
    }

    /**
     * Check if the container is empty
     *
     * @return true if it is empty, false otherwise
     */
    public boolean isEmpty() {
        return mPictures.isEmpty();
    }
}
