package com.calsabex.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * This class handles Response Data from the server
 */
public abstract class TapaResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * GSON leaves these fields null when the server omits the key.
     */
    private String time;
    private List<TapaError> errors;

    /**
     * Time getter
     *
     * @return the time
     */
    public String getTime() {
        return time;
    }

    /**
     * Errors getter
     *
     * @return the errors
     */
    public List<TapaError> getErrors() {
        return errors;
    }

    /**
     * Each subclass declares its own typed data field and returns it here.
     */
    abstract public TapaData getData();

}
