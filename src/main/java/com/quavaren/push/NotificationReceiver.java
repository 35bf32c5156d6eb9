/*
 * Carries a Message in an explicit intent addressed to this receiver, and passes it to Jacapush
 * when that intent is delivered.
 */
package com.quavaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavaren.push.model.Message;

/**
 * Receives the tap on a push notification and hands its message to
 * {@link Jacapush#onNotificationClicked}.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String EXTRA_MESSAGE = "com.quavaren.push.EXTRA_MESSAGE";

    static Intent create(Context context, Message message) {
        return new Intent(context, NotificationReceiver.class)
                .putExtra(EXTRA_MESSAGE, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras class loader is set so the Message Parcelable can be read back. An intent
        // without the extra is ignored.
        intent.setExtrasClassLoader(Message.class.getClassLoader());
        Message message = intent.getParcelableExtra(EXTRA_MESSAGE);
        if (message != null) {
            Jacapush.getInstance().onNotificationClicked(context, message);
        }
    }
}
