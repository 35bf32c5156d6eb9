package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavaren.wallaby.feature.Feature;

/**
 * One slide of an XmlFeed: either an HTML page, or an image with an optional link to open. The
 * feature is the XmlFeed the panel comes from.
 */
public class FeedPanel implements Parcelable {

    private final Feature _feature;
    private final String _html;
    private final String _imageUrl;
    private final String _link;
    private final boolean _requiresRedirect;
    private final int _index;

    public FeedPanel(Feature feature, String html, boolean requiresRedirect, int index) {
        this(feature, html, null, null, requiresRedirect, index);
    }

    /**
     * @param link null when tapping the image opens nothing
     */
    public FeedPanel(Feature feature, String imageUrl, String link, boolean requiresRedirect, int index) {
        this(feature, null, imageUrl, link, requiresRedirect, index);
    }

    private FeedPanel(Feature feature, String html, String imageUrl, String link, boolean requiresRedirect, int index) {
        _feature = feature;
        _html = html;
        _imageUrl = imageUrl;
        _link = link;
        _requiresRedirect = requiresRedirect;
        _index = index;
    }

    private FeedPanel(Parcel in) {
        this(in.readParcelable(Feature.class.getClassLoader()), in.readString(), in.readString(), in.readString(),
                in.readInt() != 0, in.readInt());
    }

    public Feature getFeature() {
        return _feature;
    }

    /**
     * Null for an image panel.
     */
    public String getHtml() {
        return _html;
    }

    /**
     * Null for an HTML panel.
     */
    public String getImageUrl() {
        return _imageUrl;
    }

    public String getLink() {
        return _link;
    }

    /**
     * Whether the feed marked this panel's link as one to open through a redirect.
     */
    public boolean requiresRedirect() {
        return _requiresRedirect;
    }

    /**
     * The position of the panel in the feed.
     */
    public int getIndex() {
        return _index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_feature, flags);
        dest.writeString(_html);
        dest.writeString(_imageUrl);
        dest.writeString(_link);
        dest.writeInt(_requiresRedirect ? 1 : 0);
        dest.writeInt(_index);
    }

    public static final Creator<FeedPanel> CREATOR = new Creator<FeedPanel>() {
        @Override
        public FeedPanel createFromParcel(Parcel in) {
            return new FeedPanel(in);
        }

        @Override
        public FeedPanel[] newArray(int size) {
            return new FeedPanel[size];
        }
    };
}
