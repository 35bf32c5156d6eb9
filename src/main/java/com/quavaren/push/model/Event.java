package com.quavaren.push.model;

/**
 * Body of the event call: a message was received or its notification clicked on this device.
 */
public class Event {
    private final int messageId;
    private final String deviceId;
    private final String type;

    private Event(int messageId, String deviceId, String type) {
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.type = type;
    }

    public static Event newReceived(int messageId, String deviceId) {
        return new Event(messageId, deviceId, "received");
    }

    public static Event newClicked(int messageId, String deviceId) {
        return new Event(messageId, deviceId, "clicked");
    }

    @Override
    public String toString() {
        return "Event{messageId=" + messageId + ", deviceId=" + deviceId + ", type=" + type + "}";
    }
}
