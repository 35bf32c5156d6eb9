/*
 * Builds a record-media feature by reading its JSON settings once in the constructor into fields:
 * a photo/video bitmask, video duration, example media, email fields, texts and colors. Selecting
 * it shows a RecordMediaFragment through the FeatureSupportInterface, unless the detail display
 * type is EXTERNAL, in which case it only logs an error. Container embedding returns the same
 * fragment without that check. Most getters return cached fields. The button color list and button
 * drawable are read from settings again on every call. The big-button color list is assembled from
 * the cached button text colors, with the foreground color as fallback.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {

    protected boolean _savePhotos;
    protected boolean _saveVideos;
    protected int _duration;
    protected String _photoExample;
    protected String _videoExample;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordMedia(int id, String name, Feature.DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
        super(id, name, FeatureType.RECORD_MEDIA, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);

        int mediaType = getSettingInt("media_type");

        // media_type is a bitmask where bit 0 enables photos and bit 1 enables videos, so 3
        // enables both, 2 enables only videos and 0 enables neither.
        _savePhotos = (mediaType & 1) == 1;
        _saveVideos = (mediaType & 2) == 2;
        _duration = getSettingInt("duration_video");
        getSettingInt("save_photos");
        getSettingInt("save_videos");
        _photoExample = getSettingString("example_photo");
        _videoExample = getSettingString("example_video");
        _emailAddress = getSettingString("email");
        _emailSubject = getSettingString("subject");
        _emailMessage = getSettingString("message");
        _directions = getSettingString("directions_text");
        _disclaimer = getSettingString("disclaimer_text");
        getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        _backgroundColor = getSettingColor("section_color", Color.WHITE);
        // Read once with the "button_text_" prefix and cached, unlike the "button_" color list and
        // drawable, which are looked up again on each getter call.
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // Only non-EXTERNAL display types open the fragment; with EXTERNAL nothing is shown and
        // the error is just logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, RecordMediaFragment.newInstance(this));
        } else {
            Log.e(RecordMedia.class.getSimpleName(), "Record Media Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
        // Unlike onSelected, this path does not check the detail display type, so an EXTERNAL
        // feature still gets a fragment here.
        return RecordMediaFragment.newInstance(this);
    }

    public boolean savePhotos() {
        return _savePhotos;
    }

    public boolean saveVideos() {
        return _saveVideos;
    }

    public int getDuration() {
        return _duration;
    }

    public String getPhotoExample() {
        return _photoExample;
    }

    public String getVideoExample() {
        return _videoExample;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public String getEmailSubject() {
        return _emailSubject;
    }

    public String getEmailMessage() {
        return _emailMessage;
    }

    public String getDirections() {
        return _directions;
    }

    public String getDisclaimer() {
        return _disclaimer;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public ColorStateList getButtonColorStateList() {
        // Not cached: each call builds the list from settings again, so repeated calls return
        // separate instances.
        return getSettingColorStateList("button_");
    }

    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getBigButtonColorStateList() {
        // Button text colors per state, falling back to the foreground color; default state uses the foreground color
        ColorStateList colorStateList = getButtonTextColor();
        // getColorForState returns the supplied default when no entry in the list matches, so any
        // state the text colors lack falls back to _foregroundColor.
        int disabledStateColor = colorStateList.getColorForState(new int[]{-android.R.attr.state_enabled}, _foregroundColor);
        int pressedStateColor = colorStateList.getColorForState(new int[]{android.R.attr.state_pressed}, _foregroundColor);
        int selectedStateColor = colorStateList.getColorForState(new int[]{android.R.attr.state_selected}, _foregroundColor);
        // The enabled color is always the foreground color, even if the button text colors define
        // a different default.
        int enabledStateColor = _foregroundColor;

        // ColorStateList uses the first spec that matches the view's state, so the empty catch-all
        // spec must stay last. A view that is both disabled and pressed gets the disabled color
        // because that spec comes first.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // Disabled state
                new int[]{android.R.attr.state_pressed}, // Pressed state
                new int[]{android.R.attr.state_selected}, // Selected state
                new int[]{}  // Default enabled state
        };
        int[] colors = new int[]{disabledStateColor, pressedStateColor, selectedStateColor, enabledStateColor};

        return new ColorStateList(states, colors);
    }

    public ColorStateList getButtonTextColor() {
        return _buttonTextColor;
    }
}
