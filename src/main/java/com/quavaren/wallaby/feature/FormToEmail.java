package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.FormToEmailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Form To Email Feature type: a form whose answers are sent as an email from the user's own mail
 * app. Settings: items (the form's rows, in order), modern_style, email_addresses (comma
 * separated), email_subject and submit_title.
 */
@SuppressLint("ParcelCreator")
public class FormToEmail extends Feature {

	/**
	 * One row of the form. Keys: type ("heading", "text", "spacer", "short_input", "long_input" or
	 * "yes_no"), key (the answer's label in the email and the key it is saved under), text (the
	 * shown text, or an input's hint), min_length (above 0 makes an input required), align
	 * ("start", "center" or "end") and include_in_message (a non-input row's text goes into the
	 * email too).
	 */
	public static class FormItem {
		private final String _type;
		private final String _key;
		private final String _displayText;
		private final int _minLength;
		private final String _align;
		private final boolean _includedInMessage;

		FormItem(JsonObject item) {
			_type = getSettingString("type", item);
			_key = getSettingString("key", item);
			_displayText = getSettingString("text", item);
			_minLength = getSettingInt("min_length", item);
			_align = getSettingString("align", item);
			_includedInMessage = getSettingBoolean("include_in_message", item);
		}

		public boolean isHeading() {
			return "heading".equals(_type);
		}

		public boolean isText() {
			return "text".equals(_type);
		}

		public boolean isSpacer() {
			return "spacer".equals(_type);
		}

		public boolean isShortInput() {
			return "short_input".equals(_type);
		}

		public boolean isLongInput() {
			return "long_input".equals(_type);
		}

		/**
		 * Short and long text inputs and yes/no questions.
		 */
		public boolean isInput() {
			return isShortInput() || isLongInput() || "yes_no".equals(_type);
		}

		public String getKey() {
			return _key;
		}

		public String getDisplayText() {
			return _displayText;
		}

		public int getMinLength() {
			return _minLength;
		}

		public boolean isAlignStart() {
			return "start".equals(_align);
		}

		public boolean isAlignCenter() {
			return "center".equals(_align);
		}

		public boolean isAlignEnd() {
			return "end".equals(_align);
		}

		public boolean isIncludedInMessage() {
			return _includedInMessage;
		}
	}

	private final List<FormItem> _items = new ArrayList<>();

	public FormToEmail(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.FORM_TO_EMAIL, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		for (JsonElement item : settings.getAsJsonArray("items")) {
			_items.add(new FormItem(item.getAsJsonObject()));
		}
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		fsi.showFeatureFragment(this, fragmentForContainer(context, fsi, false));
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
		return FormToEmailFragment.newInstance(this);
	}

	public List<FormItem> getItems() {
		return _items;
	}

	public boolean isModernStyle() {
		return getSettingBoolean("modern_style");
	}

	public String getEmailAddresses() {
		return getSettingString("email_addresses");
	}

	public String getEmailSubject() {
		return getSettingString("email_subject");
	}

	public String getSubmitTitle() {
		return getSettingString("submit_title");
	}
}
