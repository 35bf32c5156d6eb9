/*
 * Shows the sleep timer choices as a single-choice list in an alert dialog, checks the stored
 * choice, and shows a countdown above the list. Picking a row stores it through SleepTimer and
 * dismisses the dialog, and both dismissal and cancel notify the close listener. The countdown
 * refreshes itself through a runnable posted to a handler, with a delay that depends on the time
 * left. The pending post is removed when the view is destroyed. onAttach must run before
 * onCreateDialog, because it loads the preferences and the format string that the dialog reads.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.feature.SleepTimer;

import java.util.Locale;

public class SleepTimerDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Bound to the looper of the thread that creates the fragment, and the countdown posts through
     * it.
     */
    private final Handler _handler = new Handler();
    private final Runnable _updateTimeRemainingRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimeRemaining();
        }
    };

    private SharedPreferences _mainSharedPreferences;
    private SleepTimerDialogCloseListener _closeListener;
    private String _timeRemainingFormat;
    private ListView _listView;
    private TextView _timeRemaining;

    public void setCloseListener(SleepTimerDialogCloseListener closeListener) {
        _closeListener = closeListener;
    }

    @Override
    public void onAttach(final Activity act) {
        super.onAttach(act);
        _mainSharedPreferences = act.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read here because getString needs an attached fragment; the format later receives a
        // whole-minute count.
        _timeRemainingFormat = getString(R.string.feature_sleep_timer_remaining_format);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        final Context context = ab.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Pass none for root. Some future version of Android might complain...
        // noinspection InflateParams
        final View view = inflater.inflate(R.layout.dialog_sleep_timer, null);

        _timeRemaining = view.findViewById(R.id.sleepTimerTimeRemaining);
        _listView = view.findViewById(R.id.sleepTimerList);
        final ListAdapter adapter = new CheckedItemAdapter(context, R.layout.sleep_timer_list_item, android.R.id.text1, getResources().getStringArray(R.array.feature_sleep_timer_options));
        // The stored setting doubles as a row position in the options array.
        final int selection = SleepTimer.getSetting(_mainSharedPreferences);

        _listView.setOnItemClickListener(this);
        // Single choice mode is set before the check below, since a list with no choice mode keeps
        // no checked item.
        _listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        _listView.setAdapter(adapter);
        _listView.setItemChecked(selection, true);
        _listView.setSelection(selection);

        // Runs once now, then reschedules itself for as long as time remains.
        updateTimeRemaining();

        ab.setView(view);
        ab.setTitle(R.string.feature_sleep_timer_title);
        // A null listener means the button only closes the dialog.
        ab.setNegativeButton(R.string.feature_sleep_timer_close, null);

        return ab.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (_closeListener != null) {
            _closeListener.onSleepTimerDialogClose(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (_closeListener != null) {
            _closeListener.onSleepTimerDialogClose(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending countdown so it makes no update after the views are gone.
        _handler.removeCallbacks(_updateTimeRemainingRunnable);
    }

    @Override
    public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
        // The clicked position is stored as the setting; the receiver reads a setting of 0 as no
        // timer.
        SleepTimer.setSleepTimer(getContext(), _mainSharedPreferences, position);
        dismiss();
    }

    private void updateTimeRemaining() {
        if (_timeRemaining != null) {
            final int remaining = SleepTimer.getSecondsRemaining(getContext(), _mainSharedPreferences);
            // At zero nothing is reposted, and row 0 is checked to show that the timer is off.
            if (remaining == 0) {
                _timeRemaining.setVisibility(View.GONE);
                _listView.setItemChecked(0, true);
                _listView.setSelection(0);
            } else if (remaining < 60) {
                _timeRemaining.setText(R.string.feature_sleep_timer_remaining_less_than_one);
                _handler.postDelayed(_updateTimeRemainingRunnable, 1000);
            } else {
                final int minutes = remaining / 60;
                _timeRemaining.setText(String.format(Locale.US, _timeRemainingFormat, minutes));
                _handler.postDelayed(_updateTimeRemainingRunnable, 60 * 1000);
            }
        }
    }

    /**
     * Ids equal positions and are declared stable, so the list can track the checked row by id.
     */
    private static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
        public CheckedItemAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    public interface SleepTimerDialogCloseListener {
        void onSleepTimerDialogClose(final SleepTimerDialogFragment f);
    }
}
