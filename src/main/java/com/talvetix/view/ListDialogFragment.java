/*
 * Shows a titled list of strings held in the fragment's arguments in one of two modes. As a plain
 * list, it reports the one tapped position. When a checked array is given, it shows check boxes
 * and reports the checked positions when OK is pressed. In multi-choice mode each toggle is
 * written into the arguments' own boolean array, which onCreateDialog reads again on re-creation,
 * so the current choices are kept. The listeners are plain fields read at click time.
 */
package com.talvetix.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list to pick one item from, or (multi-choice) several items confirmed with OK. The
 * listeners are not kept across re-creation.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialog, int which);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        /**
         * The positions of the checked items, in list order.
         */
        void onListItemsSelected(ListDialogFragment dialog, List<Integer> selected);
    }

    private static final String ARG_TITLE = "com.talvetix.view.TITLE";
    private static final String ARG_ITEMS = "com.talvetix.view.ITEMS";
    private static final String ARG_CHECKED = "com.talvetix.view.CHECKED";
    private static final String ARG_SHOW_CANCEL = "com.talvetix.view.SHOW_CANCEL";

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    /**
     * The null checked array passed here is what later makes onCreateDialog build the single-pick
     * list instead of check boxes.
     */
    public static ListDialogFragment newInstance(@StringRes int title, String[] items, boolean showCancel) {
        return newMultiChoiceInstance(title, items, null, showCancel);
    }

    /**
     * @param checked the initial state of each item
     */
    public static ListDialogFragment newMultiChoiceInstance(@StringRes int title, String[] items, boolean[] checked, boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putBooleanArray(ARG_CHECKED, checked);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the single-pick mode calls this listener, and only the multi-choice mode calls the
     * other one.
     */
    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] items = args.getStringArray(ARG_ITEMS);
        // The arguments' array holds the current choices, so they survive re-creation.
        boolean[] checked = args.getBooleanArray(ARG_CHECKED);
        // The title is a resource id. Nothing here checks that it is non-zero.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(args.getInt(ARG_TITLE));

        // A null checked array selects the plain list, and a tap reports its position as which.
        if (checked == null) {
            builder.setItems(items, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onListItemSelected(this, which);
                }
            });
        } else {
            // Each toggle updates checked in place, so OK reads the latest state without asking
            // the list view.
            builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                List<Integer> selected = new ArrayList<>();
                // This collects the indexes of the true entries in order. For example, checked
                // {true, false, true} gives [0, 2], and all false gives an empty list, which is
                // still reported.
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        selected.add(i);
                    }
                }
                if (_multiChoiceListener != null) {
                    _multiChoiceListener.onListItemsSelected(this, selected);
                }
            });
        }
        // Cancel is given no click listener, so pressing it only closes the dialog and neither
        // listener hears about it.
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
