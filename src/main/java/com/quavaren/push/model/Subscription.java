/*
 * Immutable pair of a topic id and its wanted subscription state; it has no getters, only
 * toString.
 */
package com.quavaren.push.model;

/**
 * One topic's subscription state in a {@link SubscriptionUpdate}.
 */
public class Subscription {
    private final int topicId;
    private final boolean subscribed;

    public Subscription(int topicId, boolean subscribed) {
        this.topicId = topicId;
        this.subscribed = subscribed;
    }

    @Override
    public String toString() {
        return "Subscription{topicId=" + topicId + ", subscribed=" + subscribed + "}";
    }
}
