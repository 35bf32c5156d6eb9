/*
 * Each method returns a Retrofit Call that the caller runs or enqueues. The three POST calls send
 * a model object as the request body and all expect a PushResponse back.
 */
package com.quavaren.push;

import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.TopicList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface of the Jacapush server. Paths are relative so they keep the path of the
 * base URL.
 */
interface PushApi {
    @POST("api/v1/devices")
    Call<PushResponse> registerDevice(@Body DeviceRegistration registration);

    @POST("api/v1/subscriptions")
    Call<PushResponse> updateSubscriptions(@Body SubscriptionUpdate update);

    @POST("api/v1/events")
    Call<PushResponse> logEvent(@Body Event event);

    /**
     * packageName is substituted into the path segment, and deviceId is appended as the deviceId
     * query parameter.
     */
    @GET("api/v1/apps/{packageName}/topics")
    Call<TopicList> getTopics(@Path("packageName") String packageName, @Query("deviceId") String deviceId);
}
