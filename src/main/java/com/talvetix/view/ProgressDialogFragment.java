/*
 * Shows a ProgressDialog whose message resource and indeterminate flag both live in the fragment's
 * arguments, so both come back when the dialog is re-created. The flag is false unless
 * setIndeterminate stored true, because getBoolean returns false for a missing key.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

/**
 * A progress dialog with a message, shown while something loads.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "com.talvetix.view.MESSAGE";
    private static final String ARG_INDETERMINATE = "com.talvetix.view.INDETERMINATE";

    public static ProgressDialogFragment newInstance(@StringRes int message) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes effect when the dialog is next created.
     */
    public void setIndeterminate(boolean indeterminate) {
        // This writes into the arguments Bundle, so arguments must already be set, as newInstance
        // does; requireArguments throws otherwise. A dialog that already exists keeps its old
        // mode.
        requireArguments().putBoolean(ARG_INDETERMINATE, indeterminate);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // The message id is resolved through the fragment, so the fragment must be attached, which
        // holds inside onCreateDialog.
        dialog.setMessage(getText(args.getInt(ARG_MESSAGE)));
        dialog.setIndeterminate(args.getBoolean(ARG_INDETERMINATE));
        return dialog;
    }
}
