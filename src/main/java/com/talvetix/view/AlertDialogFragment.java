/*
 * Builds a message dialog from arguments that the newInstance factories put in a Bundle, so the
 * title, message and button choices come back when the fragment is re-created and onCreateDialog
 * reads them again. Each text has a resource key and a string key. A resource id of 0 means "no
 * resource", and getText then falls back to the string under the paired key. Button presses and
 * cancels go to listener fields that are set after creation; these fields are not in the Bundle,
 * so a host has to set them again after re-creation.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

/**
 * A message dialog with an OK button and, when asked for, a Cancel button. Texts are given either
 * as string resources or as strings. The listeners are not kept across re-creation.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment instance);

        void onAlertDialogNegativeButton(AlertDialogFragment instance);
    }

    /**
     * Told when the dialog is cancelled (back or a touch outside), not when a button is pressed.
     */
    public interface AlertDialogFragmentCancelListener {
        void onAlertDialogCancel(AlertDialogFragment instance);
    }

    /**
     * The keys come in pairs, ARG_TITLE with ARG_TITLE_RES and ARG_MESSAGE with ARG_MESSAGE_RES,
     * and getText picks one key of each pair. ARG_POSITIVE and ARG_NEGATIVE hold custom button
     * labels.
     */
    private static final String ARG_TITLE = "com.talvetix.view.TITLE";
    private static final String ARG_TITLE_RES = "com.talvetix.view.TITLE_RES";
    private static final String ARG_MESSAGE = "com.talvetix.view.MESSAGE";
    private static final String ARG_MESSAGE_RES = "com.talvetix.view.MESSAGE_RES";
    private static final String ARG_POSITIVE = "com.talvetix.view.POSITIVE";
    private static final String ARG_NEGATIVE = "com.talvetix.view.NEGATIVE";
    private static final String ARG_SHOW_CANCEL = "com.talvetix.view.SHOW_CANCEL";

    /**
     * Both listeners are optional; each click handler checks for null when it runs.
     */
    private AlertDialogFragmentListener _listener;
    private AlertDialogFragmentCancelListener _cancelListener;

    /**
     * The title id 0 makes getText fall back to ARG_TITLE, which this path never sets, so the
     * dialog gets a null title.
     */
    public static AlertDialogFragment newInstance(@StringRes int message, boolean showCancel) {
        return newInstance(0, message, showCancel);
    }

    /**
     * Only resource ids and the cancel flag are stored. The button text keys stay unset, so the
     * buttons use the system OK and Cancel labels.
     */
    public static AlertDialogFragment newInstance(@StringRes int title, @StringRes int message, boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, title);
        args.putInt(ARG_MESSAGE_RES, message);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        return create(args);
    }

    public static AlertDialogFragment newInstance(String message, boolean showCancel) {
        return newInstance(null, message, showCancel);
    }

    /**
     * A null title or message is stored as it is and reaches the builder as null.
     */
    public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        return create(args);
    }

    /**
     * Buttons with the given texts; without a negative text there is only the positive button.
     */
    public static AlertDialogFragment newInstance(String message, String positiveText, String negativeText) {
        // No ARG_SHOW_CANCEL is put, so it reads as false, and only a non-null negativeText adds a
        // second button.
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        return create(args);
    }

    private static AlertDialogFragment create(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setAlertDialogFragmentCancelListener(AlertDialogFragmentCancelListener listener) {
        _cancelListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // getActivity() must not be null here, which holds while the fragment is attached and
        // creating its dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getText(args, ARG_TITLE_RES, ARG_TITLE))
                .setMessage(getText(args, ARG_MESSAGE_RES, ARG_MESSAGE));

        String positive = args.getString(ARG_POSITIVE);
        // The listener field is read when the button is pressed, not when the dialog is built, so
        // a listener set after show() still hears the press.
        DialogInterface.OnClickListener onPositive = (dialog, which) -> {
            if (_listener != null) {
                _listener.onAlertDialogPositiveButton(this);
            }
        };
        // Both branches pass the same onPositive, so a custom label changes only the text, not
        // what is reported.
        if (positive != null) {
            builder.setPositiveButton(positive, onPositive);
        } else {
            builder.setPositiveButton(android.R.string.ok, onPositive);
        }

        String negative = args.getString(ARG_NEGATIVE);
        DialogInterface.OnClickListener onNegative = (dialog, which) -> {
            if (_listener != null) {
                _listener.onAlertDialogNegativeButton(this);
            }
        };
        // A negative text takes precedence over the cancel flag. With neither, no negative button
        // is added, and onNegative is never attached.
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        } else if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, onNegative);
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Button presses dismiss the dialog without coming here, so the cancel listener hears only
        // back presses and touches outside.
        super.onCancel(dialog);
        if (_cancelListener != null) {
            _cancelListener.onAlertDialogCancel(this);
        }
    }

    private CharSequence getText(Bundle args, String resKey, String textKey) {
        // A missing key reads as 0. For example, title 0 with ARG_TITLE "Warning" gives "Warning",
        // while a non-zero id makes the string key unused.
        int res = args.getInt(resKey);
        return res != 0 ? getText(res) : args.getString(textKey);
    }
}
