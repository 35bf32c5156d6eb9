package com.quavaren.wallaby.data;

/**
 * The splash ad of the app config ("splash_ad"): its type (0 none, 1 own video or image, 2
 * Google interstitial, 3 DFP video) and the links and texts of that type; timeout in seconds.
 */
public class SplashAdSettings {

    private int _type;
    private String _adUnit;
    private String _link;
    private String _videoLink;
    private String _webLink;
    private String _webLinkText;
    private String _imageLink;
    private int _timeout;

    public boolean isQuavaren() {
        return _type == 1;
    }

    public boolean isInterstitial() {
        return _type == 2;
    }

    public boolean isDfp() {
        return _type == 3;
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getLink() {
        return _link;
    }

    public String getVideoLink() {
        return _videoLink;
    }

    public String getWebLink() {
        return _webLink;
    }

    public String getWebLinkText() {
        return _webLinkText;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public int getTimeout() {
        return _timeout;
    }
}
