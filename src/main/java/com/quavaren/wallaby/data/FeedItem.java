package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * One entry of a feed: an article, a podcast episode or a video. Every value may be null. Two
 * items are equal when title, link and media link are, so an item of a new download of the feed
 * matches its stored favourite or download.
 */
public class FeedItem implements Parcelable, Shareable {

    private final String _title;
    private final String _subtitle;
    private final String _author;
    private final String _link;
    private final String _mediaLink;
    private final String _imageLink;
    private final String _content;
    private final Date _date;

    /**
     * @param link      the page of the entry
     * @param mediaLink the enclosure (audio or video file) or video id
     * @param content   the full text (HTML) shown in the app
     */
    public FeedItem(String title, String subtitle, String author, String link, String mediaLink, String imageLink, String content, Date date) {
        _title = title;
        _subtitle = subtitle;
        _author = author;
        _link = link;
        _mediaLink = mediaLink;
        _imageLink = imageLink;
        _content = content;
        _date = date;
    }

    /**
     * Reads what toJson wrote.
     */
    public FeedItem(JSONObject json) throws JSONException {
        this(getString(json, "title"), getString(json, "subtitle"), getString(json, "author"), getString(json, "link"),
                getString(json, "media_link"), getString(json, "image_link"), getString(json, "content"),
                json.has("date") ? new Date(json.getLong("date")) : null);
    }

    private FeedItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                readDate(in.readLong()));
    }

    /**
     * Null values are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", _title);
        json.put("subtitle", _subtitle);
        json.put("author", _author);
        json.put("link", _link);
        json.put("media_link", _mediaLink);
        json.put("image_link", _imageLink);
        json.put("content", _content);
        if (_date != null) {
            json.put("date", _date.getTime());
        }
        return json;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getAuthor() {
        return _author;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getContent() {
        return _content;
    }

    public Date getDate() {
        return _date;
    }

    /**
     * The date in the given format, or "" without a date.
     */
    public String getDateString(SimpleDateFormat format) {
        return _date != null ? format.format(_date) : "";
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getSubject() {
        return _title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeedItem)) {
            return false;
        }
        FeedItem other = (FeedItem) o;
        return Objects.equals(_title, other._title) && Objects.equals(_link, other._link) && Objects.equals(_mediaLink, other._mediaLink);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_title, _link, _mediaLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_title);
        dest.writeString(_subtitle);
        dest.writeString(_author);
        dest.writeString(_link);
        dest.writeString(_mediaLink);
        dest.writeString(_imageLink);
        dest.writeString(_content);
        dest.writeLong(_date != null ? _date.getTime() : Long.MIN_VALUE);
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    private static String getString(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

    private static Date readDate(long time) {
        return time != Long.MIN_VALUE ? new Date(time) : null;
    }
}
