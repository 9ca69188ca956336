package com.calsabex.android.model;

import android.graphics.Bitmap;

import com.calsabex.android.model.medias.TapaMediaEndpoint;

import java.io.Serializable;

/**
 * A wrapper class to add position to a map marker
 */
public class TapaMapIcon implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The icon
     */
    private Bitmap mIcon;
    /**
     * The TapaMedia instance
     */
    private TapaMediaEndpoint mTapaEndpoint;
    /**
     * The position
     */
    private int position;

    /**
     * Ctor
     *
     * @param icon       the icon
     * @param endPoint   the TapaBean
     * @param position the position
     */
    public TapaMapIcon(Bitmap icon, TapaMediaEndpoint endPoint, int position) {
        // Stores the values as given, without any checks.
        this.mIcon = icon;
        this.mTapaEndpoint = endPoint;
        // The position is kept unchanged for whoever built the icon; nothing here reads it.
        this.position = position;
    }

    /**
     * Icon getter
     *
     * @return the Bitmap
     */
    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * TapaBean getter
     *
     * @return TapaBean
     */
    public TapaMediaEndpoint getTapaEndPoint() {
        return mTapaEndpoint;
    }

    /**
     * Position getter
     *
     * @return Position
     */
    public int getPosition() {
        return position;
    }
}
