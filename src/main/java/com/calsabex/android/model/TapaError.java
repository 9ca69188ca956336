/*
 * Read-only error record of a numeric code plus text fields; nothing in the class assigns them, so
 * unset strings stay null and an unset code reads 0.
 */
package com.calsabex.android.model;

import java.io.Serializable;

public class TapaError implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String description;
    private String reason;
    private String provider;
    private String more;
    /**
     * Raw text, not parsed into a date here.
     */
    private String created_at;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getReason() {
        return reason;
    }

    public String getProvider() {
        return provider;
    }

    public String getMore() {
        return more;
    }

    public String getCreated_at() {
        return created_at;
    }


}
