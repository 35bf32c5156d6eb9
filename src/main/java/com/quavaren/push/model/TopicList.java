package com.quavaren.push.model;

import java.util.List;

/**
 * The server's topic list for this app and device.
 */
public class TopicList {
    private final List<Topic> topics;

    public TopicList(List<Topic> topics) {
        this.topics = topics;
    }

    /**
     * False when the server's answer had no list at all.
     */
    public boolean hasTopics() {
        return topics != null;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public int size() {
        return topics.size();
    }
}
