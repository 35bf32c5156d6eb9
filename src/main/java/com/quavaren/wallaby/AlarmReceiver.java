/*
 * Handles the scheduled alarm broadcast. It takes a partial wake lock, re-arms or turns off the
 * alarm through a fresh AlarmManager, starts the saved sound through MediaServiceController, and
 * brings the app's launch activity to the front. Nothing plays if no sound is saved or the device
 * is in car UI mode, but the alarm has already been updated in those cases. AlarmWakeLock keeps
 * the one lock in a static field so other code in the package can check or release it.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.quavaren.media.service.MediaServiceController;
import com.quavaren.wallaby.data.AlarmAudio;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent = null;
        try {
            // Any exception counts the same as having no launch intent, and the method returns
            // before taking the wake lock.
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } catch (Exception ignored) {}
        if (launchIntent == null) {
            return;
        }

        AlarmWakeLock.acquire(context);

        // The new instance reloads from preferences, so it sees the values the fragment saved.
        AlarmManager alarmManager = new AlarmManager(context);
        AlarmAudio sound = alarmManager.getSound();
        // Rescheduling runs before the checks below, so a repeating alarm stays armed even when
        // nothing plays.
        alarmManager.updateAfterAlarm();

        if (sound == null || sound.name == null || isCarUiMode(context)) {
            return;
        }

        MediaServiceController.PlayCommandBuilder builder = new MediaServiceController.PlayCommandBuilder(Uri.parse(sound.link), sound.name);
        // Streams are sent as type 0 along with their id; other sounds are sent as type 1.
        if (sound.isStream) {
            builder.streamType(0);
            builder.id(sound.id);
        } else {
            builder.streamType(1);
        }
        builder.execute(context);

        // A launch intent from the package manager already carries FLAG_ACTIVITY_NEW_TASK, which
        // starting from a receiver's context requires.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    private static boolean isCarUiMode(@NonNull Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        // A missing UiModeManager counts as not being in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    static class AlarmWakeLock {

        private static PowerManager.WakeLock wakeLock;

        @SuppressWarnings("deprecation")
        @SuppressLint("WakelockTimeout")
        static void acquire(Context context) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, AlarmWakeLock.class.getSimpleName());
            // The timeout releases the lock after 30 seconds even if release is never called; a
            // new acquire replaces the stored reference.
            wakeLock.acquire(30000);
        }

        static boolean isHeld() {
            // True while a reference is stored; the timeout does not clear it, only release does.
            return wakeLock != null;
        }

        static void release() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }
}
