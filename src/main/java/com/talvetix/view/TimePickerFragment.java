/*
 * Shows a TimePickerDialog whose title resource, start hour and start minute are kept in the
 * arguments, and passes the chosen time to a listener field. The 12- or 24-hour style is read from
 * the device setting each time the dialog is created, so it follows a change in that setting on
 * re-creation.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

/**
 * A titled time picker in the device's 12/24-hour style. The listener is not kept across
 * re-creation.
 */
public class TimePickerFragment extends DialogFragment {

    public interface TimePickerFragmentListener {
        void onTimeSet(int hours, int minutes);
    }

    private static final String ARG_TITLE = "com.talvetix.view.TITLE";
    private static final String ARG_HOUR = "com.talvetix.view.HOUR";
    private static final String ARG_MINUTE = "com.talvetix.view.MINUTE";

    private TimePickerFragmentListener _listener;

    /**
     * The hour is given as TimePickerDialog takes it, 0 to 23, whatever clock style is shown.
     */
    public static TimePickerFragment newInstance(@StringRes int title, int hour, int minute) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimePickerFragmentListener(TimePickerFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The listener field is read when the time is set, so a listener set after show() is still
        // called. With no listener, the choice is dropped.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), (view, hours, minutes) -> {
            if (_listener != null) {
                _listener.onTimeSet(hours, minutes);
            }
        }, args.getInt(ARG_HOUR), args.getInt(ARG_MINUTE), DateFormat.is24HourFormat(getActivity()));
        // The title is set after construction and uses the resource id from the arguments.
        dialog.setTitle(args.getInt(ARG_TITLE));
        return dialog;
    }
}
