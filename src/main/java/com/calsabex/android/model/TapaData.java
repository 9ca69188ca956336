package com.calsabex.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * Tapa end point data
 */
public class TapaData<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field name matches the JSON key that GSON fills; renaming it breaks parsing.
     */
    private List<T> end_point;

    /**
     * MEdia Responses getter
     *
     * @return the responses
     */
    public List<T> getEnd_point() {
        return end_point;
    }
}
