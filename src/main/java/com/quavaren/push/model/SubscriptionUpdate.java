package com.quavaren.push.model;

import java.util.List;

/**
 * Body of the subscription call: the device and the subscription states to set.
 */
public class SubscriptionUpdate {
    private final String deviceId;
    private final List<Subscription> subscriptions;

    public SubscriptionUpdate(String deviceId, List<Subscription> subscriptions) {
        this.deviceId = deviceId;
        this.subscriptions = subscriptions;
    }

    @Override
    public String toString() {
        return "SubscriptionUpdate{deviceId=" + deviceId + ", subscriptions=" + subscriptions + "}";
    }
}
