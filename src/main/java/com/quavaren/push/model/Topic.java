package com.quavaren.push.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A push topic with this device's subscription state, as the server lists it and as it is cached
 * in the push database. Immutable: {@link #withSubscribed} returns a copy.
 */
@Entity(tableName = "topic")
public class Topic {
    @PrimaryKey
    private final int topicId;
    private final String name;
    private final boolean subscribed;

    public Topic(int topicId, String name, boolean subscribed) {
        this.topicId = topicId;
        this.name = name;
        this.subscribed = subscribed;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getName() {
        return name;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public Topic withSubscribed(boolean subscribed) {
        return new Topic(topicId, name, subscribed);
    }
}
