package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sound the alarm can play: one of the app's streams (with its stream id) or an audio file. It
 * is stored as JSON in the alarm's preferences and parcelled into the alarm screen's arguments.
 */
public class AlarmAudio implements Parcelable {

    public final String name;
    public final String link;
    public final int id;
    public final boolean isStream;

    public AlarmAudio(String name, String link, int id, boolean isStream) {
        this.name = name;
        this.link = link;
        this.id = id;
        this.isStream = isStream;
    }

    /**
     * Reads what toJson wrote; a missing name or link throws.
     */
    public AlarmAudio(JSONObject json) throws JSONException {
        this(json.getString("name"), json.getString("link"), json.optInt("id"), json.optBoolean("stream"));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("link", link).put("id", id).put("stream", isStream);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(link);
        dest.writeInt(id);
        dest.writeInt(isStream ? 1 : 0);
    }

    public static final Creator<AlarmAudio> CREATOR = new Creator<AlarmAudio>() {
        @Override
        public AlarmAudio createFromParcel(Parcel in) {
            return new AlarmAudio(in.readString(), in.readString(), in.readInt(), in.readInt() != 0);
        }

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }
    };
}
