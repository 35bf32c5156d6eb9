/*
 * Retrofit callback for a single topic's subscription change. The cached topic is updated only
 * after the server confirms, and the write goes through Jacapush's executor. onResponse reads all
 * three fields, so they must be set before the call completes.
 */
package com.quavaren.push;

import android.util.Log;

import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.Topic;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TopicSubscriptionCallback implements Callback<PushResponse> {
    Jacapush jacapush;
    Topic topic;
    boolean subscribed;

    @Override
    public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
        if (response.isSuccessful()) {
            PushResponse body = response.body();
            if (body != null) {
                if (body.isSuccess()) {
                    Log.d(Jacapush.TAG, "subscription update success");
                    // Writes a copy with the requested flag, not the server's view, and runs the
                    // write off Retrofit's main-thread callback for Room.
                    Topic updated = topic.withSubscribed(subscribed);
                    jacapush.executor.execute(() -> jacapush.topicDao.update(updated));
                } else {
                    Log.w(Jacapush.TAG, "subscription update failed: " + body.getMessage());
                }
            } else {
                Log.w(Jacapush.TAG, "subscription update missing body");
            }
        } else {
            Log.w(Jacapush.TAG, "subscription update failed: " + response.code() + " " + response.message());
        }
    }

    @Override
    public void onFailure(Call<PushResponse> call, Throwable t) {
        Log.w(Jacapush.TAG, "subscription update failed: " + t.getMessage(), t);
    }
}
