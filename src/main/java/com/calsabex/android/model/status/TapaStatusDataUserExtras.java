package com.calsabex.android.model.status;

/**
 * An entry of the status user's extras list. No field of it is read, so GSON fills none.
 */
public class TapaStatusDataUserExtras {

}
