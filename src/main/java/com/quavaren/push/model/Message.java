/*
 * Immutable push message that can travel in intents as a Parcelable. The private Parcel
 * constructor reads id, body, link URL and media URL in the same order writeToParcel writes them,
 * so the two must change together.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as delivered to the device; it travels in intents to the notification service,
 * the notification receiver and the launch activity.
 */
public class Message implements Parcelable {
    /**
     * A message built from push data that has no id gets 0 here.
     */
    private final int id;
    private final String body;
    private final String linkUrl;
    private final String mediaUrl;

    public Message(int id, String body, String linkUrl, String mediaUrl) {
        this.id = id;
        this.body = body;
        this.linkUrl = linkUrl;
        this.mediaUrl = mediaUrl;
    }

    private Message(Parcel in) {
        id = in.readInt();
        // Any of the three strings may be null; writeString and readString carry null through
        // unchanged.
        body = in.readString();
        linkUrl = in.readString();
        mediaUrl = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public String toString() {
        return "Message{id=" + id + ", body=" + body + ", linkUrl=" + linkUrl + ", mediaUrl=" + mediaUrl + "}";
    }
}
