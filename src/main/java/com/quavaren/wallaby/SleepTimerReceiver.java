/*
 * Drives the sleep timer from alarm broadcasts. Each receipt reads the timer from preferences,
 * reschedules itself and refreshes an ongoing notification until time runs out, then calls
 * MediaService.stop. A cancel action on the notification clears the setting before the same checks
 * run. Both the alarm and the cancel action target this receiver and differ only in the intent
 * action, so they remain separate pending intents. createNotificationChannel sets up the channel
 * that the notification posts to.
 */
package com.quavaren.wallaby;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;

public class SleepTimerReceiver extends BroadcastReceiver {
    private static final String ACTION_CANCEL = "com.quavaren.wallaby.ACTION_CANCEL";
    private static final int NOTIFICATION_ID = 932;
    /**
     * Millisecond thresholds: above UPDATE_CUTOFF the timer keeps ticking, between CANCEL_AFTER
     * and the cutoff it fires, and anything older counts as a stale delivery.
     */
    private static final long UPDATE_CUTOFF = 100L;
    private static final long CANCEL_AFTER = -2000L;
    /**
     * Longest gap between alarms, which keeps the minute count in the notification current.
     */
    private static final long MAX_NOTIFICATION_UPDATE = 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code and no action on every call, so each schedule replaces the previous
        // alarm and cancel finds it.
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            SleepTimer.setSleepTimer(context, prefs, 0);
        }

        // A setting of 0 means no timer, whether it was already off or was just cleared by the
        // cancel action.
        if (SleepTimer.getSetting(prefs) == 0) {
            // Cancel
            if (am != null) {
                am.cancel(pi);
            }
            clearNotification(context);
        } else {
            final long remaining = SleepTimer.getTimeRemaining(prefs);
            if (remaining > UPDATE_CUTOFF) {
                // Setup update
                long update = System.currentTimeMillis();
                // The next alarm lands at the end time when under a minute remains, otherwise one
                // minute on: 150000 ms left schedules now + 60000, and 30000 ms left schedules now
                // + 30000.
                if (remaining < MAX_NOTIFICATION_UPDATE) {
                    update += remaining;
                } else {
                    update += MAX_NOTIFICATION_UPDATE;
                }

                if (am != null) {
                    // setExact is used from KitKat on, where plain set may be deferred and
                    // batched.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setExact(AlarmManager.RTC_WAKEUP, update, pi);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, update, pi);
                    }
                }
                showNotification(context, remaining);
            } else if (remaining > CANCEL_AFTER) {
                SleepTimer.setSleepTimer(context, prefs, 0);
                MediaService.stop(context);
                clearNotification(context);
            } else {
                clearNotification(context);
            }
        }
    }

    /**
     * Posts or replaces the ongoing notification under a fixed id. The cancel intent differs from
     * the alarm intent only by its action, so the two pending intents coexist despite sharing
     * request code 0.
     */
    private void showNotification(final Context context, final long remaining) {
        // Cancel action shown on the notification
        final PendingIntent action = PendingIntent.getBroadcast(
                context, 0,
                new Intent(context, SleepTimerReceiver.class).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.feature_sleep_timer_notification_channel_id));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_sleeptimer);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setContentIntent(createDialogPendingIntent(context));
        builder.addAction(R.drawable.ic_action_cancel, context.getString(android.R.string.cancel), action);

        final String text;
        // A count appears only above a full minute and is truncated: 150000 ms gives 2, and
        // exactly 60000 ms falls to the less-than-one text.
        if (remaining > 60 * 1000) {
            text = context.getString(R.string.feature_sleep_timer_notification_format, remaining / (60 * 1000));
        } else {
            text = context.getString(R.string.feature_sleep_timer_notification_less_than_one);
        }
        builder.setContentText(text);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public static void clearNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    private PendingIntent createDialogPendingIntent(final Context context) {
        final Intent dialogIntent = new Intent(context, SleepTimerActivity.class);
        // Clears any existing task so the timer screen opens fresh from the notification.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * NotificationChannel exists only from API 26, so this is for such devices. Low importance
     * keeps the channel silent.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    context.getString(R.string.feature_sleep_timer_notification_channel_id),
                    context.getString(R.string.feature_sleep_timer_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription(context.getString(R.string.feature_sleep_timer_notification_channel_description));
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
