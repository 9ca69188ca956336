package com.calsabex.android.model.medias;

import com.calsabex.android.model.TapaPosition;

import java.io.Serializable;
import java.util.List;

/**
 * Tapa end point media container
 */
public class TapaMediaEndpoint implements Serializable, Comparable<TapaMediaEndpoint> {

    private static final long serialVersionUID = 1L;

    /**
     * Field names mirror the server's JSON keys, so GSON maps them by name; renaming a field
     * breaks deserialization.
     */
    private String profil_image;
    private List<TapaMediaSet> medias;
    private String description;
    private TapaPosition position;
    private String api_name;
    private long create_date;
    private String provider_media_id;
    private String id;
	private String profil_id;
    private String source;
    private String author_fullname;
    private String author;


    public String getDescription() {
        // Only "&amp;" is decoded. For example, "a &amp;amp; b" becomes "a &amp; b".
        return description.replace("&amp;", "&");
    }

    public String getProfil_image() {
        return profil_image;
    }

    public String getAuthor() {
        return author;
    }

    public String getSource() {
        return source;
    }

    public String getAuthor_fullname() {
        return author_fullname;
    }

    /**
     * Array of media bean getter
     *
     * @return the media beans
     */
    public List<TapaMediaSet> getMediaSet() {
        return medias;
    }

    /**
     * TapaPosition getter
     *
     * @return the positions
     */
    public TapaPosition getPosition() {
        return position;
    }

    /**
     * Provider getter
     *
     * @return the provider
     */
    public String getProvider() {
        // The provider is read from the api_name key.
        return api_name;
    }

    /**
     * Creation Date getter
     *
     * @return the creation date
     */
    public long getCreate_date() {
        // Scales the stored value by 1000, e.g. 1500 becomes 1500000; compareTo uses the unscaled
        // field.
        return create_date * 1000;
    }

    /**
     * Provider id getter
     *
     * @return the id of the provider
     */
    public String getProvider_media_id() {
        return provider_media_id;
    }

    /**
     * Id getter
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    public String getProfil_id() {
        return profil_id;
    }

    @Override
    public int compareTo(TapaMediaEndpoint another) {
        // The argument comes first in the subtraction, so the order is descending: a later
        // create_date sorts earlier.
        return (int) (another.create_date - create_date);
    }


}
