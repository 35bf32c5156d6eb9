package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.ColorInt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm clock: wakes with one of the app's streams or one of its own sounds. Settings:
 * "additional_audio" (array of {"name", "link"}), "section_text" and "section_color" (text and
 * background colours).
 */
@SuppressLint("ParcelCreator")
public class Alarm extends Feature {

	private final List<AlarmAudio> _additionalAudio = new ArrayList<>();

	public Alarm(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.ALARM, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		JsonElement audio = settings != null ? settings.get("additional_audio") : null;
		if (audio != null && audio.isJsonArray()) {
			for (JsonElement sound : audio.getAsJsonArray()) {
				JsonObject json = sound.getAsJsonObject();
				_additionalAudio.add(new AlarmAudio(getSettingString("name", json), getSettingString("link", json), 0, false));
			}
		}
	}

	/**
	 * Opens the alarm screen with the streams of every player in the config as its sounds.
	 */
	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			ArrayList<AlarmAudio> sounds = new ArrayList<>();
			addStreams(fsi, 0, sounds);
			fsi.showFeatureFragment(this, AlarmFragment.newInstance(this, sounds));
		} else {
			Log.e(Alarm.class.getSimpleName(), "Alarm Feature cannot be used with external detail display type.");
		}
	}

	public List<AlarmAudio> getAdditionalAudio() {
		return _additionalAudio;
	}

	@ColorInt
	public int getForegroundColor() {
		return getSettingColor("section_text", Color.BLACK);
	}

	@ColorInt
	public int getBackgroundColor() {
		return getSettingColor("section_color", Color.WHITE);
	}

	/**
	 * The streams of the players in the container parentId and in the containers below it; a
	 * Triton stream plays by its x-triton: URI.
	 */
	private static void addStreams(FeatureSupportInterface fsi, int parentId, List<AlarmAudio> sounds) {
		for (Feature feature : fsi.getFeaturesWithParent(parentId)) {
			if (feature instanceof AudioPlayer) {
				for (Stream stream : ((AudioPlayer) feature).getStreams()) {
					String link = null;
					if (stream.isTritonStream()) {
						Stream.TritonValues triton = stream.getTritonValues();
						link = MediaServiceController.createTritonUri(triton.stationId, triton.broadcasterId, triton.callSign, null).toString();
					} else {
						for (String url : new String[]{stream.getAacUrl(), stream.getUrl(), stream.getAacUrlLowBandwidth(), stream.getUrlLowBandwidth()}) {
							if (link == null && !TextUtils.isEmpty(url)) {
								link = url;
							}
						}
					}
					if (link != null) {
						sounds.add(new AlarmAudio(stream.getName(), link, stream.getId(), true));
					}
				}
			} else {
				addStreams(fsi, feature.getId(), sounds);
			}
		}
	}
}
