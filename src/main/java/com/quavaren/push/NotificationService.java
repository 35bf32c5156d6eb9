/*
 * enqueueMessage packs a Message into an intent and queues it as JobIntentService work.
 * onHandleWork then runs on the service's worker thread, reads the message back and passes it to
 * Jacapush.showNotification.
 */
package com.quavaren.push;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.quavaren.push.model.Message;

/**
 * Shows notifications whose image must be downloaded first, on the service's background thread,
 * because {@link Jacapush#showNotification} loads the image synchronously.
 */
public class NotificationService extends JobIntentService {
    /**
     * Every enqueueWork call for this service class uses this one fixed job id.
     */
    private static final int JOB_ID = 0x6a6170;
    private static final String EXTRA_MESSAGE = "com.quavaren.push.EXTRA_MESSAGE";

    static void enqueueMessage(Context context, Message message) {
        Intent intent = new Intent(context, NotificationService.class)
                .putExtra(EXTRA_MESSAGE, message);
        enqueueWork(context, NotificationService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The class loader must be set before reading the Parcelable extra; work without a message
        // does nothing.
        intent.setExtrasClassLoader(Message.class.getClassLoader());
        Message message = intent.getParcelableExtra(EXTRA_MESSAGE);
        if (message != null) {
            Jacapush.getInstance().showNotification(this, message);
        }
    }
}
