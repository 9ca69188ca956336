package com.calsabex.android.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * This class provide a custom implementation of DialogFragment.
 * It's used to show and manage a Dialog set from outside.
 */
public class ErrorDialogFragment extends DialogFragment {

    private Dialog mDialog = null;

    /**
     * setDialog must be called before the fragment is shown; otherwise this returns the initial
     * null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Return a Dialog to the DialogFragment.
        return mDialog;
    }

    /**
     * Set the dialog the DialogFragment will manage.
     *
     * @param dialog : Dialog that'll be managed by the DialogFragment.
     */
    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }
}
