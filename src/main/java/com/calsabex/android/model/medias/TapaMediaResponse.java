/*
 * Media reply that narrows TapaResponse's raw getData to TapaData of TapaMediaEndpoint; the field
 * is never assigned in this class.
 */
package com.calsabex.android.model.medias;

import com.calsabex.android.model.TapaData;
import com.calsabex.android.model.TapaResponse;

/**
 * GSON class to handle Media Server Response
 */
public class TapaMediaResponse extends TapaResponse {

    private static final long serialVersionUID = 1L;

    private TapaData<TapaMediaEndpoint> data;

    public TapaData<TapaMediaEndpoint> getData() {
        return data;
    }
}
