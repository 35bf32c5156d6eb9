package com.quavaren.wallaby.auto;

import java.util.List;

/**
 * What the app offers Android Auto, the config's "auto_settings": "show_streams" (the players'
 * streams, named "stream_menu_name" when they need a menu), "show_podcasts" (the audio feeds,
 * "podcast_menu_name"), and with "custom_podcast_mode" the podcast menu "podcast_menu_items"
 * instead of every feed.
 */
public class AutoSettings {

    private boolean _showStreams;
    private boolean _showPodcasts;
    private boolean _customPodcastMode;
    private String _streamMenuName;
    private String _podcastMenuName;
    private List<PodcastMenuItem> _podcastMenuItems;

    public boolean showStreams() {
        return _showStreams;
    }

    public boolean showPodcasts() {
        return _showPodcasts;
    }

    public boolean isCustomPodcastMode() {
        return _customPodcastMode;
    }

    public String getStreamMenuName() {
        return _streamMenuName;
    }

    public String getPodcastMenuName() {
        return _podcastMenuName;
    }

    /**
     * In config order; null when there are none.
     */
    public List<PodcastMenuItem> getPodcastMenuItems() {
        return _podcastMenuItems;
    }

    /**
     * An entry of the custom podcast menu: the podcast feature "feature_id", or a section "name"
     * with its own "podcast_menu_items".
     */
    public static class PodcastMenuItem {

        private int _featureId;
        private String _name;
        private List<PodcastMenuItem> _podcastMenuItems;

        public boolean isPodcast() {
            return _featureId > 0;
        }

        public int getFeatureId() {
            return _featureId;
        }

        public String getName() {
            return _name;
        }

        public List<PodcastMenuItem> getPodcastMenuItems() {
            return _podcastMenuItems;
        }
    }
}
