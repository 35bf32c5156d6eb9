package com.quavaren.wallaby;

import android.util.Log;
import android.util.Xml;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.Preroll;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Decides how a stream's preroll plays and tells the player through exactly one PrerollListener
 * call; a VAST preroll is loaded first (its first media file, impression and companion), and one
 * that cannot be loaded or has no media plays no preroll.
 */
public class PrerollManager {

    private static final String TAG = PrerollManager.class.getSimpleName();

    /**
     * Tag of the VAST requests, which cancelAll drops.
     */
    private static final Object REQUEST_TAG = PrerollManager.class;

    public interface PrerollListener {
        void playNoPreroll();

        /**
         * @param companionLink the VAST companion (an image or a web page) to show while it plays
         * @param isCompanionImage whether the companion is an image
         */
        void playAudioPreroll(String audioLink, String companionLink, String confirmationLink, boolean isCompanionImage);

        void playVideoPreroll(String videoLink, String confirmationLink);

        void playVideoWithLinkPreroll(String videoLink, String buttonLink, String buttonText, boolean isExternal);

        void playXappPreroll(String xappLink);

        void playDfpVideoPreroll(String tagUrl);

        void playTritonInterstitial();

        void playInstreamatic();
    }

    public static void doPreroll(Preroll preroll, RequestQueue queue, PrerollListener listener) {
        switch (preroll.getType()) {
            case VAST:
                StringRequest request = new StringRequest(preroll.getLink(), response -> onVast(response, listener), error -> {
                    Log.w(TAG, "Preroll feed not loaded: " + error.getMessage());
                    listener.playNoPreroll();
                });
                request.setShouldCache(false);
                request.setTag(REQUEST_TAG);
                queue.add(request);
                break;
            case VIDEO:
                listener.playVideoPreroll(preroll.getLink(), null);
                break;
            case VIDEO_WITH_LINK:
                listener.playVideoWithLinkPreroll(preroll.getLink(), preroll.getButtonLink(), preroll.getButtonText(), preroll.isButtonExternal());
                break;
            case XAPP:
                listener.playXappPreroll(preroll.getLink());
                break;
            case DFP_VIDEO:
                listener.playDfpVideoPreroll(preroll.getLink());
                break;
            case TRITON_INTERSTITIAL:
                listener.playTritonInterstitial();
                break;
            case INSTREAMATIC:
                listener.playInstreamatic();
                break;
        }
    }

    /**
     * Tells the ad server the preroll was played; nothing for a null link.
     */
    public static void confirm(String confirmationLink, RequestQueue queue) {
        if (confirmationLink != null) {
            StringRequest request = new StringRequest(confirmationLink, response -> { },
                    error -> Log.w(TAG, "Impression not confirmed: " + error.getMessage()));
            request.setShouldCache(false);
            queue.add(request);
        }
    }

    /**
     * Drops the VAST requests still loading, so no listener call follows.
     */
    public static void cancelAll(RequestQueue queue) {
        queue.cancelAll(REQUEST_TAG);
    }

    /**
     * An audio media file (by its MIME type) plays as an audio preroll, any other as a video.
     */
    private static void onVast(String xml, PrerollListener listener) {
        String mediaLink = null, mediaType = null, impressionLink = null, companionLink = null;
        boolean isCompanionImage = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = event == XmlPullParser.START_TAG ? parser.getName() : "";
                if ("Impression".equals(name) && impressionLink == null) {
                    impressionLink = parser.nextText().trim();
                } else if ("MediaFile".equals(name) && mediaLink == null) {
                    mediaType = parser.getAttributeValue(null, "type");
                    mediaLink = parser.nextText().trim();
                } else if (("StaticResource".equals(name) || "IFrameResource".equals(name)) && companionLink == null) {
                    isCompanionImage = "StaticResource".equals(name);
                    companionLink = parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "Preroll feed not read: " + e.getMessage());
            mediaLink = null;
        }

        if (mediaLink == null || mediaLink.isEmpty()) {
            listener.playNoPreroll();
        } else if (mediaType != null && mediaType.startsWith("audio/")) {
            listener.playAudioPreroll(mediaLink, companionLink, impressionLink, isCompanionImage);
        } else {
            listener.playVideoPreroll(mediaLink, impressionLink);
        }
    }
}
