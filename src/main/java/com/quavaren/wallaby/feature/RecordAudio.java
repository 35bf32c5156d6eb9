/*
 * Holds the settings of an audio-recording feature and opens RecordAudioFragment for it, both when
 * it is selected and when it is embedded in a container. The constructor reads the recording
 * duration, an example address, email details, directions, disclaimer text and section colours
 * once, and the getters hand them to the fragment. Button colours and backgrounds are rebuilt from
 * the "button_" settings on each call. The button text colours are read once, under the
 * "button_text_" prefix.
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
import com.quavaren.wallaby.RecordAudioFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecordAudio extends Feature {

	protected String _directions, _emailAddress, _emailSubject, _emailMessage, _disclaimer, _exampleUrl;
	protected ColorStateList _buttonTextColor;
	protected int _backgroundColor, _foregroundColor, _duration;

	public RecordAudio(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.RECORD_AUDIO, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);

		getSettingInt("save_recordings"); // not used
		_duration = getSettingInt("duration");
		_exampleUrl = getSettingString("example");
		_emailAddress = getSettingString("email");
		_emailSubject = getSettingString("subject");
		_emailMessage = getSettingString("message");

		_directions = getSettingString("directions_text");
		_disclaimer = getSettingString("disclaimer_text");

		getSettingColor("section_header", Color.BLACK); // not used
		_foregroundColor = getSettingColor("section_text", Color.BLACK);
		_backgroundColor = getSettingColor("section_color", Color.WHITE);
		_buttonTextColor = getSettingColorStateList("button_text_");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fragmentSupport) {
		// An external display type has no screen for this feature, so it is only logged.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			Fragment detailFragment = RecordAudioFragment.newInstance(this);
			fragmentSupport.showFeatureFragment(this, detailFragment);
		}
		else {
			Log.e(RecordAudio.class.getSimpleName(), "Record Audio Feature cannot be used with external detail display type.");
		}

	}

	/**
	 * Ignores the responsive-parent flag and the display type, always returning a new fragment.
	 */
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fragmentSupport, boolean inResponsiveParent) {
		return RecordAudioFragment.newInstance(this);
	}

	public int getDuration() {
		return _duration;
	}

	public String getExampleUrl() {
		return _exampleUrl;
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

	/**
	 * Builds a new list from the settings on each call rather than storing it.
	 */
	public ColorStateList getButtonColorStateList() {
		return getSettingColorStateList("button_");
	}
	
	public StateListDrawable getButtonBackgroundDrawable() {
		return getSettingStateListDrawable("button_");
	}

	/**
	 * Builds a four-state list for the large button. Disabled, pressed and selected each take
	 * their colour from the button text colours, falling back to the section foreground colour
	 * when that list has no match. The empty last state matches everything else, so it must stay
	 * last, because a ColorStateList picks the first matching state set. The text colour list is
	 * dereferenced, so it must be non-null.
	 */
	public ColorStateList getBigButtonColorStateList() {
		ColorStateList textColors = getButtonTextColor();
		int[][] states = new int[4][];
		int[] colors = new int[4];
		
		states[0] = new int[] {-android.R.attr.state_enabled};
		colors[0] = textColors.getColorForState(states[0], _foregroundColor);
		
		states[1] = new int[] {android.R.attr.state_pressed};
		colors[1] = textColors.getColorForState(states[1], _foregroundColor);

		states[2] = new int[] {android.R.attr.state_selected};
		colors[2] = textColors.getColorForState(states[2], _foregroundColor);
		
		states[3] = new int[] {};
		colors[3] = _foregroundColor;
		
		return new ColorStateList(states, colors);
	}

	public ColorStateList getButtonTextColor() {
		return _buttonTextColor;
	}

}
