/*
 * Hosts the sleep timer dialog as its only content and finishes as soon as the dialog reports that
 * it has closed.
 */
package com.quavaren.wallaby;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened from the sleep timer's notification: shows only the timer dialog and ends with it.
 */
public class SleepTimerActivity extends AppCompatActivity implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {

    private static final String TAG_DIALOG = "sleepTimer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the dialog under this tag, so
        // reusing it avoids showing a second copy.
        SleepTimerDialogFragment dialog = (SleepTimerDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG);
        if (dialog == null) {
            dialog = new SleepTimerDialogFragment();
            dialog.show(getSupportFragmentManager(), TAG_DIALOG);
        }
        // Set on every creation, a restored dialog included, so the dialog's close always reaches
        // the current activity instance.
        dialog.setCloseListener(this);
    }

    @Override
    public void onSleepTimerDialogClose(SleepTimerDialogFragment f) {
        finish();
    }
}
