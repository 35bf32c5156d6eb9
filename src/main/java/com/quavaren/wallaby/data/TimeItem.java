package com.quavaren.wallaby.data;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Objects;

/**
 * One entry of a time feed (a show of a schedule), from its start time to its stop time. Items sort
 * by start time. Two items are equal when title, subtitle and link are, so a favourite show
 * matches its airing in a newer copy of the schedule.
 */
public class TimeItem implements Shareable, Comparable<TimeItem> {

    private final String _title;
    private final String _subtitle;
    private final String _link;
    private final String _imageLink;
    private final Date _startTime;
    private final Date _stopTime;

    /**
     * @param stopTime null when the feed gives none
     */
    public TimeItem(String title, String subtitle, String link, String imageLink, @NonNull Date startTime, Date stopTime) {
        _title = title;
        _subtitle = subtitle;
        _link = link;
        _imageLink = imageLink;
        _startTime = startTime;
        _stopTime = stopTime;
    }

    /**
     * Reads what toJson wrote.
     */
    public TimeItem(JSONObject json) throws JSONException {
        this(json.optString("title", null), json.optString("subtitle", null), json.optString("link", null),
                json.optString("image_link", null), new Date(json.getLong("start")),
                json.has("stop") ? new Date(json.getLong("stop")) : null);
    }

    /**
     * Null values are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", _title);
        json.put("subtitle", _subtitle);
        json.put("link", _link);
        json.put("image_link", _imageLink);
        json.put("start", _startTime.getTime());
        if (_stopTime != null) {
            json.put("stop", _stopTime.getTime());
        }
        return json;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getStopTime() {
        return _stopTime;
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
    public int compareTo(TimeItem another) {
        return _startTime.compareTo(another._startTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimeItem)) {
            return false;
        }
        TimeItem other = (TimeItem) o;
        return Objects.equals(_title, other._title) && Objects.equals(_subtitle, other._subtitle) && Objects.equals(_link, other._link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_title, _subtitle, _link);
    }
}
