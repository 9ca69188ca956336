/*
 * Read-only user profile from the status reply: identity and image URLs, account flags, locale and
 * extras, reachable only through getters since nothing here assigns a field.
 */
package com.calsabex.android.model.status;

import java.util.List;

public class TapaStatusDataUser {

    // Fields
    private String uid, provider, username, fullname, profileUrl, profileHighUrl, coverUrl;
    /**
     * Unset booleans read false, so a missing flag looks the same as an explicit false.
     */
    private boolean hasPreferences;
    // User Specific Fields
    private String description, location, phone;
    private boolean isActivated, isVerified, isProtected;
    /**
     * Kept as a raw string; nothing here turns it into a Locale.
     */
    private String locale;
    private List<TapaStatusDataUserExtras> extras;

    public String getUid() {
        return uid;
    }

    public String getProvider() {
        return provider;
    }

    public String getUsername() {
        return username;
    }

    public String getFullname() {
        return fullname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getProfileHighUrl() {
        return profileHighUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public boolean hasPreferences() {
        return hasPreferences;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Hands out the stored list itself, so changes by a caller reach this object; null if never
     * set.
     */
    public List<TapaStatusDataUserExtras> getExtras() {
        return extras;
    }
}
