/*
 * Top of the status reply; user data sits under data.
 */
package com.calsabex.android.model.status;

public class TapaStatus {

    private TapaStatusData data;

    public TapaStatusData getData() {
        return data;
    }
}
