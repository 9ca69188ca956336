/*
 * Middle level of the status reply, holding only the user.
 */
package com.calsabex.android.model.status;

public class TapaStatusData {

    private TapaStatusDataUser user;

    public TapaStatusDataUser getUser() {
        return user;
    }
}
