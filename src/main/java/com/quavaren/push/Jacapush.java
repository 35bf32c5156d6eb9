/*
 * Client for a push-notification server, held as one process-wide instance that Builder creates
 * through initialize. Construction wires a Room topic cache, a Retrofit API over an OkHttp client
 * that adds Basic authentication, and a Firebase token fetch that ends in registerDevice. Incoming
 * messages take two paths: a WorkManager job reports receipt to the server, and, if push is
 * enabled, a notification is shown. Clicking the notification opens the app's launch activity
 * carrying the message, which handleIntent reads, and logs a click event. Topic lists are
 * refetched on the shared executor at most hourly and cached in Room, which LiveData observers
 * read.
 */
package com.quavaren.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavaren.jacapush.R;
import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;
import com.quavaren.push.repository.PushDatabase;
import com.quavaren.push.repository.TopicDao;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.moshi.Moshi;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Jacapush is a singleton class that should be initialized by calling
 * {@link #initialize(Builder)} during application startup. It is then accessed
 * by calling {@link #getInstance()}.
 */
public class Jacapush {
    /**
     * Shared with the nested worker and with TopicSubscriptionCallback, so all of their log lines
     * appear under one tag.
     */
    static final String TAG = "Jacapush";
    /**
     * Built once when the class loads, from the OS release string and device model, and sent with
     * every registration.
     */
    private static final String DEVICE_TYPE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL;

    /**
     * Volatile so the unlocked null checks in initialize and getInstance see a fully built
     * instance published by another thread.
     */
    private static volatile Jacapush __instance;

    /**
     * The first call builds the singleton. A later call that already sees an instance outside the
     * lock returns without doing anything. Only a call that loses the race inside the lock throws
     * IllegalStateException.
     */
    public static void initialize(Builder builder) {
        if (__instance == null) {
            synchronized (Jacapush.class) {
                if (__instance == null) {
                    __instance = builder.build();
                } else {
                    throw new IllegalStateException("Already initialized.");
                }
            }
        }
    }

    /**
     * Throws IllegalStateException until initialize has run, so code that runs early in the
     * process, such as MessageReceivedWorker, depends on initialization having happened first.
     */
    public static Jacapush getInstance() {
        if (__instance == null) {
            synchronized (Jacapush.class) {
                if (__instance == null) {
                    throw new IllegalStateException("Jacapush.getInstance() called before initialized.");
                }
            }
        }
        return __instance;
    }

    /**
     * Package-private so TopicSubscriptionCallback can write confirmed subscription changes
     * through the same DAO and executor.
     */
    final TopicDao topicDao;
    final Executor executor;
    private final String packageName;
    private final String versionName;
    private final String deviceId;
    private final Picasso picasso;
    private final PushApi pushApi;
    private final MutableLiveData<Status> topicStatus;
    private final SharedPreferences sharedPreferences;
    private final Random random;

    /**
     * Next id to hand out. getNextNotificationId keeps it between 10 and 1024.
     */
    private Integer notificationId = 10;
    /**
     * Latest human-readable status text. Registration and message arrival post to it with
     * postValue, so it can be updated from any thread.
     */
    private MutableLiveData<String> lastLogMessage;
    /**
     * Set while a registration request is in flight. Both Retrofit callbacks clear it, so a later
     * token can register again.
     */
    private boolean registering;
    /**
     * Wall-clock millis of the last successful topic fetch. The starting 0 makes the first
     * getTopicsRunnable run always hit the network.
     */
    private long topicTimestamp;

    /**
     * Fields used by asynchronous callbacks (pushApi, sharedPreferences, executor) are assigned
     * before updateRegistration is called at the end, because its completion listener calls
     * registerDevice.
     */
    private Jacapush(
            Context context,
            String packageName,
            OkHttpClient okHttpClient,
            Moshi moshi,
            Picasso picasso,
            Executor executor,
            String baseUrl) {
        random = new Random();
        sharedPreferences = context.getSharedPreferences("com.quavaren.push.settings", Context.MODE_PRIVATE);
        this.executor = executor;
        PushDatabase database = Room.databaseBuilder(context.getApplicationContext(),
                PushDatabase.class, "com.quavaren.push.database").build();
        topicDao = database.topicDao();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build();
        pushApi = retrofit.create(PushApi.class);
        this.picasso = picasso;
        this.packageName = packageName;

        String tmpDeviceId;
        try {
            tmpDeviceId = InstanceId.get(context);
        } catch (IOException e) {
            Log.w(TAG, "IOException getting device ID: " + e.getMessage(), e);
            // On failure a fresh random id is used. It is not persisted here, so the server may
            // see a different device id after each construction that hits this path.
            tmpDeviceId = UUID.randomUUID().toString();
        }
        deviceId = tmpDeviceId;

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException getting package info for version name: " + e.getMessage(), e);
        }
        // "unknown" is sent to the server when the app's own package info cannot be read.
        versionName = info != null ? info.versionName : "unknown";

        topicStatus = new MutableLiveData<>();
        // LiveData.setValue must run on the main thread, so the constructor, and therefore
        // initialize, has to be called there.
        topicStatus.setValue(Status.NONE);

        lastLogMessage = new MutableLiveData<>();
        lastLogMessage.setValue("");

        // Notification channels exist only from API 26. Older versions use the channel id in
        // NotificationCompat.Builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        Log.d(TAG, "initialized: " + packageName + " " + versionName + " " + deviceId);

        updateRegistration();
    }

    /**
     * Defaults to enabled when the flag has never been written.
     */
    public boolean isEnabled() {
        return sharedPreferences.getBoolean("PUSH_ENABLED", true);
    }

    /**
     * apply writes asynchronously. The flag only gates showing notifications in onMessageReceived;
     * received events are still reported to the server.
     */
    public void setEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean("PUSH_ENABLED", enabled).apply();
    }

    /**
     * Starts a possibly skipped refresh in the background and returns Room's observable query at
     * once. Observers get the cached rows first and new rows once getTopicsRunnable writes them.
     */
    public LiveData<List<Topic>> getTopics() {
        executor.execute(getTopicsRunnable);
        return topicDao.getAll();
    }

    /**
     * Sends every topic's current subscribed flag in one request. The local cache is changed only
     * after the server reports success. Null or empty input sends nothing.
     */
    public void updateSubscriptions(List<Topic> topics) {
        if (topics == null || topics.isEmpty()) {
            return;
        }
        final List<Subscription> updates = new ArrayList<>(topics.size());
        for (Topic topic : topics) {
            updates.add(new Subscription(topic.getTopicId(), topic.isSubscribed()));
        }
        SubscriptionUpdate update = new SubscriptionUpdate(deviceId, updates);
        Log.d(TAG, "updateSubscriptions: " + update);

        pushApi.updateSubscriptions(update).enqueue(new Callback<PushResponse>() {
            @Override
            public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
                if (response.isSuccessful()) {
                    PushResponse body = response.body();
                    if (body != null) {
                        if (body.isSuccess()) {
                            Log.d(TAG, "subscriptions update success");
                            // Posted to the executor because Retrofit delivers callbacks on
                            // Android's main thread and Room rejects main-thread writes.
                            executor.execute(() -> topicDao.updateList(topics));
                        } else {
                            Log.w(TAG, "subscriptions update failed: " + body.getMessage());
                        }
                    } else {
                        Log.w(TAG, "subscriptions update missing body");
                    }
                } else {
                    Log.w(TAG, "subscriptions update failed: " + response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<PushResponse> call, Throwable t) {
                Log.w(TAG, "subscriptions update failed: " + t.getMessage(), t);
            }
        });
    }

    /**
     * Returns true only when the intent carries a push message with a non-empty link and that link
     * was handed to pushLinkHandler. In every other case the caller keeps handling the intent.
     */
    public boolean handleIntent(Intent intent, PushLinkHandler pushLinkHandler) {
        if (intent.hasExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The bundle's default class loader may not resolve the app's Message class, so it
                // is set before reading the parcelable.
                extras.setClassLoader(Message.class.getClassLoader());
                Message message = extras.getParcelable("com.quavaren.push.EXTRA_PUSH_MESSAGE");
                if (message != null) {
                    String linkUrl = message.getLinkUrl();
                    if (linkUrl != null && !linkUrl.isEmpty()) {
                        pushLinkHandler.openPushLink(linkUrl);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Overlapping calls are dropped while one request is in flight. The log builder collects the
     * token and then the outcome, so observers get the whole attempt as one message.
     */
    void registerDevice(final String token) {
        if (registering) {
            lastLogMessage.postValue("Register Device while already registering.");
            return;
        }
        registering = true;
        final StringBuilder registerLog = new StringBuilder()
                .append("Register Device with token: ").append(token);
        lastLogMessage.postValue(registerLog.toString());

        final DeviceRegistration registration = new DeviceRegistration(
                packageName,
                versionName,
                token,
                deviceId,
                DEVICE_TYPE);
        Log.d(TAG, "Register Device: " + registration);

        pushApi.registerDevice(registration).enqueue(new Callback<PushResponse>() {
            @Override
            public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
                registering = false;
                if (response.isSuccessful()) {
                    PushResponse body = response.body();
                    if (body != null) {
                        if (body.isSuccess()) {
                            Log.d(TAG, "registerDevice success: " + body.getMessage());
                            // The token is stored only on a confirmed success.
                            sharedPreferences.edit().putString("REGISTERED_TOKEN", token).apply();
                            registerLog.append('\n').append("success: ").append(body.getMessage());
                            // A successful registration triggers a topic refresh, which still
                            // skips the network unless the cache is empty or older than an hour.
                            executor.execute(getTopicsRunnable);
                        } else {
                            Log.w(TAG, "registerDevice failed: " + body.getMessage());
                            registerLog.append('\n').append("failed: ").append(body.getMessage());
                        }
                    } else {
                        Log.w(TAG, "registerDevice missing body");
                        registerLog.append('\n').append("failed: response missing body");
                    }
                } else {
                    Log.w(TAG, "Failed to register device: " + response.code() + " " + response.message());
                    registerLog.append('\n').append("failed: ").append(response.code()).append(' ').append(response.message());
                }
                lastLogMessage.postValue(registerLog.toString());
            }

            @Override
            public void onFailure(Call<PushResponse> call, Throwable t) {
                Log.w(TAG, "Failed to register device: " + t.getMessage(), t);
                registering = false;
                registerLog.append('\n').append("Network error: ").append(t.getMessage());
                lastLogMessage.postValue(registerLog.toString());
            }
        });
    }

    /**
     * Receipt reporting is scheduled before the enabled check, so it happens even when
     * notifications are turned off. Messages with media go to NotificationService; others are
     * shown straight from this thread.
     */
    void onMessageReceived(Context context, Message message) {
        lastLogMessage.postValue(message.toString());
        // Spreads receipt reports across 0 to 4999 ms, so many devices getting the same push do
        // not all call the server at once.
        final long initialDelay = random.nextInt(5000);
        Log.d(TAG, "onMessageReceived: " + message + ", initial delay = " + initialDelay);

        // Only the id is passed, because WorkManager Data holds primitive values and the worker
        // needs nothing else. A missing id reads back as 0.
        Data data = new Data.Builder()
                .putInt("MESSAGE_ID", message.getId())
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MessageReceivedWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);

        if (isEnabled()) {
            String mediaUrl = message.getMediaUrl();
            if (mediaUrl == null || mediaUrl.isEmpty()) {
                showNotification(context, message);
            } else {
                NotificationService.enqueueMessage(context, message);
            }
        } else {
            Log.d(TAG, "message received while not enabled");
        }
    }

    void showNotification(Context context, Message message) {
        // The same id is used as the PendingIntent request code. With FLAG_UPDATE_CURRENT, this
        // keeps each notification's message extra separate instead of overwriting an earlier one.
        final int notificationId = getNextNotificationId();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
                NotificationReceiver.create(context, message),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.push_notification_channel_id));

        builder.setAutoCancel(true);
        builder.setContentText(message.getBody());
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setShowWhen(true);
        builder.setSmallIcon(R.drawable.ic_push_notification);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message.getBody());
        builder.setStyle(bigStyle);
        builder.setContentIntent(pendingIntent);
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        String mediaUrl = message.getMediaUrl();
        // Blank or whitespace-only URLs skip the image download, and the notification keeps the
        // big-text style.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.trim().isEmpty()) {
            try {
                // Picasso's get() downloads synchronously and blocks the calling thread. If it
                // fails, the big-text style set above stays in place.
                Bitmap bitmap = picasso.load(message.getMediaUrl()).get();
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(bitmap);
                builder.setStyle(style);
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "Error loading push image: <" + message.getMediaUrl() + ">", e);
            }
        }

        NotificationManagerCompat mNM = NotificationManagerCompat.from(context);
        mNM.notify(notificationId, builder.build());
    }

    /**
     * The launch activity is restarted with CLEAR_TOP and gets the message as an extra, which
     * handleIntent then reads. The click event is sent even if the app has no launch intent.
     */
    void onNotificationClicked(Context context, Message message) {
        Log.d(TAG, "onNotificationClicked: " + message);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message);
            context.startActivity(intent);
        }

        Event event = Event.newClicked(message.getId(), deviceId);
        Log.d(TAG, "onNotificationClicked: " + event);

        pushApi.logEvent(event).enqueue(new Callback<PushResponse>() {
            @Override
            public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
                if (response.isSuccessful()) {
                    PushResponse body = response.body();
                    if (body != null) {
                        if (body.isSuccess()) {
                            Log.d(TAG, "clicked event success");
                        } else {
                            Log.w(TAG, "clicked event error: " + body.getMessage());
                        }
                    } else {
                        Log.w(TAG, "clicked event missing body");
                    }
                } else {
                    Log.w(TAG, "clicked event failed: " + response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<PushResponse> call, Throwable t) {
                Log.w(TAG, "clicked event failed: " + t.getMessage(), t);
            }
        });
    }

    /**
     * Asynchronous Firebase token lookup. On failure it only logs, and nothing here retries.
     */
    private void updateRegistration() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    registerDevice(task.getResult().getToken());
                });
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the channel for the notifications
        if (mNotificationManager != null) {
            // The id must match the one passed to NotificationCompat.Builder in showNotification,
            // or notifications on API 26+ have no channel.
            NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.push_notification_channel_id),
                    context.getString(R.string.push_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(context.getString(R.string.push_notification_channel_description));
            mChannel.setShowBadge(true);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Hands out ids from 10 to 1023 and then wraps. For example, with the counter at 1023 it
     * returns 1023 and stores 1024, and the next call sees 1024 > 1023, resets to 10 and returns
     * 10. The class lock serializes concurrent callers.
     */
    private int getNextNotificationId() {
        synchronized (Jacapush.class) {
            if (notificationId > 1023) notificationId = 10;
            return notificationId++;
        }
    }

    /**
     * Runs on the worker thread with a blocking execute. An id of 0 means no id was given, so it
     * returns true without a request. A server-side rejection returns false, and IOException
     * propagates so the worker can retry.
     */
    private boolean callMessageReceived(int messageId) throws IOException {
        Log.d(TAG, "callMessageReceived: " + messageId);

        if (messageId != 0) {
            Event event = Event.newReceived(messageId, deviceId);
            Log.d(TAG, "callMessageReceived: " + event);
            Response<PushResponse> response = pushApi.logEvent(event).execute();
            if (response.isSuccessful()) {
                PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "received event success");
                        return true;
                    } else {
                        Log.w(TAG, "received event error: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "received event missing body");
                }
            } else {
                Log.w(TAG, "received event failed: " + response.code() + " " + response.message());
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs on the executor and uses blocking calls. It refetches when the last success is over 60
     * minutes old or the cache is empty. For example, a fetch at 10:00 followed by a call at 10:30
     * with rows present only posts NONE.
     */
    private final Runnable getTopicsRunnable = new Runnable() {
        @Override
        public void run() {
            if (topicTimestamp + (TimeUnit.MINUTES.toMillis(60)) < System.currentTimeMillis()
                    || topicDao.getCount() == 0) {
                Call<TopicList> call = pushApi.getTopics(Jacapush.this.packageName, deviceId);
                try
                {
                    // LOADING is posted only when a request is actually made. Each branch below
                    // posts NONE or ERROR afterwards.
                    topicStatus.postValue(Status.LOADING);
                    Response<TopicList> response = call.execute();
                    if (response.isSuccessful()) {
                        TopicList topicList = response.body();
                        if (topicList == null) {
                            Log.w(TAG, "getTopics returned null");
                            // A missing body or missing list is stored as an empty list, so the
                            // cache reflects the server's answer instead of keeping stale rows.
                            topicList = new TopicList(Collections.<Topic>emptyList());
                        } else if (!topicList.hasTopics()) {
                            Log.w(TAG, "getTopics internal null");
                            topicList = new TopicList(Collections.<Topic>emptyList());
                        }
                        Log.d(TAG, "updating topics: " + topicList.size());
                        // The timestamp moves only on success, so after an error the next call
                        // fetches again.
                        topicTimestamp = System.currentTimeMillis();
                        topicDao.updateAll(topicList);
                        topicStatus.postValue(Status.NONE);
                    } else {
                        Log.w(TAG, "Error getting topics: " + response.code() + " " + response.message());
                        topicStatus.postValue(Status.ERROR);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Error getting topics: " + e.getMessage(), e);
                    topicStatus.postValue(Status.ERROR);
                }
            } else {
                Log.d(TAG, "getTopics up to date");
                topicStatus.postValue(Status.NONE);
            }

        }
    };

    public interface PushLinkHandler {
        void openPushLink(String link);
    }

    /**
     * build is package-private, so the app gets an instance only through Jacapush.initialize.
     * Defaults are filled in for every option left unset.
     */
    public static final class Builder {
        private final Context context;
        private final String token;
        private String packageName;
        private OkHttpClient okHttpClient;
        private boolean extraLoggingEnabled;
        private Moshi moshi;
        private Picasso picasso;
        private Executor executor;
        private String baseUrl;

        /**
         * The token is Base64 of "key:secret" with NO_WRAP, so it stays on one header line. For
         * example, key "k" and secret "s" give "k:s", which encodes to "azpz".
         */
        public Builder(Context context, String key, String secret) {
            this.context = context;

            String tmp;
            try {
                byte[] data = (key + ":" + secret).getBytes("UTF-8");
                tmp = Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "UnsupportedEncodingException generating token", e);
                // Falls back to the platform default charset, which only differs from UTF-8 for
                // non-ASCII keys or secrets.
                byte[] data = (key + ":" + secret).getBytes();
                tmp = Base64.encodeToString(data, Base64.NO_WRAP);
            }
            token = tmp;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        /**
         * The push server's URL, ending in '/'; https://quokka.quavaren.com/ when not set.
         */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        Jacapush build() {
            if (packageName == null) {
                packageName = context.getPackageName();
            }

            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient.Builder().build();
            }

            // Picasso is built from the client before the authentication interceptor is added, so
            // image downloads carry no Authorization header.
            if (picasso == null) {
                picasso = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(okHttpClient))
                        .build();
            }

            // newBuilder shares the original client's connection pool and settings, adding
            // interceptors only to the copy used for API calls.
            OkHttpClient.Builder clientBuilder = okHttpClient.newBuilder()
                    .addInterceptor(new AuthenticationInterceptor(token));
            if (extraLoggingEnabled) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                // BODY level logs full request and response bodies, including the Authorization
                // header.
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                clientBuilder.addInterceptor(loggingInterceptor);
            }
            okHttpClient = clientBuilder.build();

            if (moshi == null) {
                moshi = new Moshi.Builder().build();
            }

            if (executor == null) {
                // The default executor creates threads on demand, so topic refreshes and DAO
                // writes can run in parallel.
                executor = Executors.newCachedThreadPool();
            }

            if (baseUrl == null) {
                baseUrl = "https://quokka.quavaren.com/";
            }

            return new Jacapush(context, packageName, okHttpClient, moshi, picasso, executor, baseUrl);
        }
    }

    /**
     * Added to the API client in Builder.build, so every Retrofit request carries the Basic
     * credentials built from key and secret.
     */
    private static class AuthenticationInterceptor implements Interceptor {
        private final String authenticationHeader;

        AuthenticationInterceptor(String token) {
            authenticationHeader = "Basic " + token;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();

            Request.Builder builder = originalRequest.newBuilder()
                    .addHeader("Authorization", authenticationHeader);

            Request newRequest = builder.build();
            return chain.proceed(newRequest);
        }
    }

    /**
     * Must stay public with this constructor so WorkManager's default factory can create it by
     * reflection.
     */
    public static class MessageReceivedWorker extends Worker {
        public MessageReceivedWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            Jacapush push = Jacapush.getInstance();
            Data data = getInputData();
            // A missing id defaults to 0, which callMessageReceived treats as done and reports as
            // success.
            int messageId = data.getInt("MESSAGE_ID", 0);
            try {
                if (push.callMessageReceived(messageId)) {
                    return Result.success();
                } else {
                    return Result.failure();
                }
            } catch (IOException e) {
                Log.w(Jacapush.TAG, "received event failed", e);
                // Only I/O errors are retried under WorkManager's backoff. A server rejection is
                // final.
                return Result.retry();
            }
        }
    }
}
