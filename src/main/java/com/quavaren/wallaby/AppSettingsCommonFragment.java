/*
 * Drives a settings screen whose rows come from an AppSettings feature passed in the arguments,
 * with values read and written through shared preferences and the host's FeatureSupportInterface.
 * onAttach reads the arguments and labels, onCreateView styles the header and list, and
 * onActivityCreated builds the SettingsAdapter, loads current values into _settingValues and hides
 * the push subscriptions row when needed. Switches, the quality dialog and the unit toggle group
 * each write the new value, update _settingValues, refresh the list and broadcast the change.
 * While the fragment is started, the receiver applies changes broadcast from elsewhere and skips
 * the echo of its own. Subclasses decide push handling through three abstract methods.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.talvetix.view.ListDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The fragment itself is the listener for its row switches, row clicks, the quality dialog and the
 * weather unit toggle group, so the adapter, Holder and dialog route their callbacks to the
 * methods below.
 */
abstract class AppSettingsCommonFragment
        extends Fragment
        implements
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener,
        ListDialogFragment.ListDialogFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener,
        MaterialButtonToggleGroup.OnButtonCheckedListener
{
    /**
     * Set in onAttach from the arguments and read by onCreateView, the adapter and Holder for
     * colors and rows, so it must be present before the view is created.
     */
    private AppSettings _feature;

    /**
     * Header and list views, bound in onCreateView and cleared in onDestroyView.
     */
    @BindView(R.id.appSettingsTitle) TextView _title;
    @BindView(R.id.appSettingsVersion) TextView _version;
    @BindView(R.id.appSettingsCreatedBy) TextView _createdBy;
    @BindView(R.id.appSettingsLogo) View _logo;
    @BindView(R.id.appSettingsDivider) View _divider;
    @BindView(R.id.appSettingsList) ListView _listView;

    protected FeatureSupportInterface _featureSupport;
    protected SharedPreferences _sharedPreferences;
    /**
     * Created in onActivityCreated and null before then, which is why the receiver checks it
     * before use.
     */
    protected SettingsAdapter _adapter;
    private Unbinder unbinder;

    /**
     * Current display value per setting: on/off types hold "on" when enabled and have no entry
     * when disabled, and the other types hold the text shown in the row. The map is null until
     * onActivityCreated.
     */
    private HashMap<AppSettingsCommon.SettingType, String> _settingValues;
    /**
     * Short label for each quality, shown as the playback quality row's value.
     */
    private HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    /**
     * Long labels in dialog order: index 0 DEFAULT, 1 HIGH, 2 LOW, matching the switch in
     * onListItemSelected.
     */
    private String[] _playbackQualityOptions;
    /**
     * Index 0 holds the Celsius label and index 1 the Fahrenheit label.
     */
    private String [] _weatherUnits;

    //The broadcast section listens for changes to settings updated in other forms of settings.

    //this keeps track of the last broadcast type to break an echo cycle
    private AppSettingsCommon.SettingType _lastBroadcastType;
    /**
     * Registered only between onStart and onStop. Only the types listed in the switch are applied;
     * any other type falls through with no effect.
     */
    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppSettingsCommon.SettingType type = AppSettingsCommon.getSettingTypeFromBroadcast(intent);
            if(type == null) {
                return;
            }
            //if this is an echo of the most recent broadcast update, ignore it (then clear it)
            if(type == _lastBroadcastType) {
                _lastBroadcastType = null;
                return;
            }
            // Any other type also clears the marker, so suppression covers only the first
            // broadcast that arrives after a local change.
            _lastBroadcastType = null;
            Boolean boolValue;
            String stringValue;
            switch(type) {
                case AUTOPLAY_AUDIO:
                case AUTOPLAY_VIDEO:
                case AUTOSTART:
                case GOOGLE_PRIVACY:
                case REMEMBER_LAST_STREAM:
                case WEATHER:
                    boolValue = AppSettingsCommon.getBooleanValueFromBroadcast(intent);
                    // The value is ignored before onActivityCreated has built the map, or when the
                    // broadcast carries no boolean.
                    if(_settingValues != null && boolValue != null) {
                        if(boolValue) {
                            _settingValues.put(type, "on");
                        } else {
                            _settingValues.remove(type);
                        }
                        if(_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Turning push on restores the subscriptions row only if the subclass allows it;
                // turning it off always removes the row.
                case PUSH_NOTIFICATIONS:
                    boolValue = AppSettingsCommon.getBooleanValueFromBroadcast(intent);
                    if(_settingValues != null && boolValue != null) {
                        if(boolValue) {
                            _settingValues.put(type, "on");
                            if(_adapter != null && canShowPushSubscriptions()) {
                                _adapter.showPushSubscriptions();
                            }
                        } else {
                            _settingValues.remove(type);
                            if(_adapter != null) {
                                _adapter.hidePushSubscriptions();
                            }
                        }
                        if(_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PLAYBACK_QUALITY:
                    stringValue = AppSettingsCommon.getStringValueFromBroadcast(intent);
                    if(_settingValues != null && _playbackQualityValues != null && stringValue != null) {
                        try {
                            // The broadcast carries the enum name, as sent by onListItemSelected;
                            // an unknown name is logged and the row keeps its old value.
                            AudioPlayer.StreamQuality quality = AudioPlayer.StreamQuality.valueOf(stringValue);
                            _settingValues.put(type, _playbackQualityValues.get(quality));
                            if(_adapter != null) {
                                _adapter.notifyDataSetChanged();
                            }
                        } catch(IllegalArgumentException e) {
                            Log.e(AppSettingsFragment.class.getSimpleName(), "Bad Playback Quality Type: " + stringValue, e);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Stores the feature under the key that onAttach reads back and returns the same fragment; a
     * fragment attached without these arguments makes onAttach throw.
     */
    static AppSettingsFragment newInstance(AppSettingsFragment fragment, AppSettings feature) {
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        //noinspection ConstantConditions
        try {
            // The host activity must implement FeatureSupportInterface; a failed cast is rethrown
            // with a message that names the interface.
            _featureSupport = (FeatureSupportInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName());
        }

        Bundle args = getArguments();
        if(args == null) {
            throw new IllegalArgumentException("missing arguments");
        }

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        // All setters and getters on this screen share this one "settings" file.
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Labels are loaded here, while attached, so the maps and arrays exist before any view,
        // dialog or broadcast uses them.
        _playbackQualityValues = new HashMap<>(3);
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));
        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);
        _weatherUnits = new String[2];
        _weatherUnits[0] = getString(R.string.feature_app_settings_weather_unit_c);
        _weatherUnits[1] = getString(R.string.feature_app_settings_weather_unit_f);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);
        //ignore touches to this view (prevent click-through from lower views)
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        // Binds the header and list fields; the unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        FeatureColors colors = _feature.getColors();
        // The whole view takes the title background; the list area is recolored with the list
        // background below.
        view.setBackgroundColor(colors.getTitleBackground());

        if (_feature.showTitle()) {
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());
            // Title text sits at the bottom, either start-aligned or centered as the feature
            // chooses.
            _title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            _title.setVisibility(View.GONE);
        }

        String versionString = getVersionString();
        // Hiding the version line, or the credits below, also hides the divider.
        if(!_feature.hasVersion() || TextUtils.isEmpty(versionString)) {
            _version.setVisibility(View.GONE);
            _divider.setVisibility(View.GONE);
        } else {
            _version.setTextColor(colors.getTitleText());
            _version.setText(versionString);
        }

        if (!_feature.hasCredits()) {
            _createdBy.setVisibility(View.GONE);
            _logo.setVisibility(View.GONE);
            _divider.setVisibility(View.GONE);
        } else {
            _createdBy.setTextColor(colors.getTitleText());
        }

        _listView.setOnItemClickListener(this);
        _listView.setBackgroundColor(colors.getBackground());
        _divider.setBackgroundColor(FeatureColors.createDividerColor(colors.getTitleText()));
        Resources res = getResources();
        @ColorInt int dividerColor;
        // When the list and header share a background, the divider color is derived from the
        // foreground so it stays visible; otherwise the header color is used.
        if(Objects.equals(colors.getBackground(), colors.getTitleBackground())) {
            dividerColor = FeatureColors.createDividerColor(colors.getForeground());
        } else {
            dividerColor = colors.getTitleBackground();
        }
        ColorDrawable dividerDrawable = new ColorDrawable(dividerColor);
        _listView.setDivider(dividerDrawable);
        _listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.feature_app_settings_divider_height));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the subclass sets up push first and reports whether the subscriptions row
        // must be hidden, the adapter must hold its rows before initializeValues walks them, and
        // the values must exist before the list asks for views.
        boolean forceHidePush = initializePush();
        _adapter = new SettingsAdapter();
        _adapter.setData(_feature.getSettingsList(_featureSupport));
        initializeValues(forceHidePush);
        _listView.setAdapter(_adapter);
    }

    @Override
    public void onStart() {
        // onStart does not reload _settingValues, so changes broadcast while the fragment was
        // stopped never reach the rows.
        super.onStart();
        //listen for any type of setting change
        AppSettingsCommon.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
    }

    /**
     * Called when the fragment is no longer started.  This is generally
     * tied to Activity.onStop of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the views bound in onCreateView; the adapter and _settingValues are kept.
        unbinder.unbind();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //this will be the toggle, listen for setting name from tag
        Object tag = buttonView.getTag();
        // Only switches tagged with a SettingType by getView are handled. Each change updates the
        // map, writes the setting, records the type as the last broadcast and then broadcasts it,
        // so the receiver ignores its own echo.
        if(tag instanceof AppSettingsCommon.SettingType) {
            AppSettingsCommon.SettingType type = (AppSettingsCommon.SettingType)tag;
            if(isChecked) {
                _settingValues.put(type, "on");
            } else {
                _settingValues.remove(type);
            }
            switch(type) {
                case AUTOPLAY_AUDIO:
                    AudioRssFeed.setAudioAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;
                case AUTOPLAY_VIDEO:
                    VideoRssFeed.setVideoAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;
                case AUTOSTART:
                    AudioPlayer.setAutostartAllowed(_sharedPreferences, isChecked);
                    break;
                case GOOGLE_PRIVACY:
                    GoogleAnalytics.setGoogleAnalyticsEnabled(getContext(), _sharedPreferences, isChecked);
                    break;
                case REMEMBER_LAST_STREAM:
                    AudioPlayer.setRememberLastStreamEnabled(_sharedPreferences, isChecked);
                    break;
                case WEATHER:
                    WeatherFragment.setWeatherEnabled(_sharedPreferences, isChecked);
                    break;
                case PUSH_NOTIFICATIONS:
                    _featureSupport.setPushMessagingEnabled(isChecked);
                    // The subscriptions row comes back only if push is now on and the subclass
                    // allows it; otherwise it is removed.
                    if(isChecked && canShowPushSubscriptions()) {
                        _adapter.showPushSubscriptions();
                    } else {
                        _adapter.hidePushSubscriptions();
                    }
                    break;
            }
            // This must be set before broadcasting so the receiver recognizes the echo.
            _lastBroadcastType = type;
            AppSettingsCommon.broadcastSettingChange(getContext(), type, isChecked);
        }
    }

    //go to sub-settings
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //no clicking if it is null
        switch(Objects.requireNonNull(_adapter.getItem(position))) {
            // Only these two rows open a sub-screen; other row types do nothing on click.
            case PLAYBACK_QUALITY:
                showPlaybackQualityOptions();
                break;
            case PUSH_SUBSCRIPTIONS:
                showPushSubscriptions();
                break;
        }
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialog, int which) {
        AudioPlayer.StreamQuality quality;
        // which is the position in _playbackQualityOptions: 1 gives HIGH, 2 gives LOW, and 0 or
        // any other value falls back to DEFAULT.
        switch(which) {
            case 1:
                quality = AudioPlayer.StreamQuality.HIGH;
                break;
            case 2:
                quality = AudioPlayer.StreamQuality.LOW;
                break;
            case 0:
            default:
                quality = AudioPlayer.StreamQuality.DEFAULT;
        }
        AudioPlayer.setStreamQuality(_sharedPreferences, quality);
        _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(quality));
        _adapter.notifyDataSetChanged();
        //broadcast the change
        _lastBroadcastType = AppSettingsCommon.SettingType.PLAYBACK_QUALITY;
        // Sends the enum name, such as "HIGH", which the receiver turns back into a StreamQuality
        // with valueOf.
        AppSettingsCommon.broadcastSettingChange(getContext(), _lastBroadcastType, quality.name());
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        Log.d("AppSettings", "on button checked listener: " + (checkedId == R.id.settingsItemToggleCelsius ? "celsius" : "farenheit") + " checked = " + isChecked);
        // The toggle group also reports the button that becomes unchecked, so only the newly
        // checked one is acted on. For example, checking Fahrenheit leaves the index at 0, stores
        // Celsius as false, shows _weatherUnits[1] and broadcasts false.
        if(isChecked) {
            // checkedId is either the Celsius button or the Fahrenheit button
            // the index is 1 for Celsius, and index ^ 1 picks the label from _weatherUnits
            int weatherUnitIndex = 0;
            if (checkedId == R.id.settingsItemToggleCelsius) {
                // checkedId is the Celsius button
                weatherUnitIndex = 1;
            }
            WeatherFragment.setWeatherUnitCelcius(_sharedPreferences, weatherUnitIndex > 0);
            _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT, _weatherUnits[weatherUnitIndex ^ 1]);
            _adapter.notifyDataSetChanged();
            _lastBroadcastType = AppSettingsCommon.SettingType.WEATHER_UNIT;
            AppSettingsCommon.broadcastSettingChange(getContext(), _lastBroadcastType, weatherUnitIndex > 0);
        }
    }

    @OnClick
    public void onCreditsClick() {
        // Opens a chooser for an email to the configured address, with the app name in the subject
        // and the version, OS release, model and build id in the body; "x.x" is used when no
        // version string is available.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feature_app_settings_email)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name)));
        String versionString = getVersionString();
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feature_app_settings_email_message_format,
                (versionString == null) ? "x.x" : versionString,
                Build.VERSION.RELEASE,
                Build.MODEL,
                Build.ID));
        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.feature_send_email_choose)), 7374);
    }

    /**
     * Walks every adapter row and fills _settingValues from the stored settings. The subscriptions
     * row is removed only after the loop, because removing it while iterating by position would
     * shift the remaining rows.
     */
    private void initializeValues(boolean forceHidePush) {
        _settingValues = new HashMap<>(_adapter.getCount());
        boolean autoHide = false;
        for(int i = 0; i < _adapter.getCount(); i++) {
            AppSettingsCommon.SettingType type = Objects.requireNonNull(_adapter.getItem(i));
            switch(type) {
                case AUTOPLAY_AUDIO:
                    if(AudioRssFeed.isAudioAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, "on");
                    }
                    break;
                case AUTOPLAY_VIDEO:
                    if(VideoRssFeed.isVideoAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, "on");
                    }
                    break;
                case AUTOSTART:
                    if(AudioPlayer.isAutostartAllowed(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOSTART, "on");
                    }
                    break;
                case GOOGLE_PRIVACY:
                    if(GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.GOOGLE_PRIVACY, "on");
                    }
                    break;
                case REMEMBER_LAST_STREAM:
                    if(AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.REMEMBER_LAST_STREAM, "on");
                    }
                    break;
                case WEATHER:
                    if(WeatherFragment.isWeatherEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettingsCommon.SettingType.WEATHER, "on");
                    }
                    break;
                case PUSH_NOTIFICATIONS:
                    // Push being disabled marks the subscriptions row for removal after the loop.
                    if(_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS, "on");
                    } else {
                        autoHide = true;
                    }
                    break;
                case PLAYBACK_QUALITY:
                    // The row shows the short label of the saved quality.
                    _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(AudioPlayer.getStreamQuality(_sharedPreferences)));
                    break;
                case PUSH_SUBSCRIPTIONS:
                    _settingValues.put(AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS, getString(R.string.feature_app_settings_push_subscriptions_value));
                    break;
                // For example, a Celsius setting gives 1 ^ 1 = 0 and Fahrenheit gives 1 ^ 0 = 1;
                // the host's default unit is passed in as the fallback.
                case WEATHER_UNIT:
                    //Celsius maps to index 0 of _weatherUnits, Fahrenheit to index 1
                    _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT,
                            _weatherUnits[
                                    1 ^
                                            (WeatherFragment.isWeatherUnitCelcius(_sharedPreferences,
                                                    _featureSupport.isDefaultWeatherUnitCelcius()) ? 1 : 0)
                                    ]
                    );
                    break;
            }
        }
        // forceHidePush is the result of initializePush from onActivityCreated.
        if(autoHide || forceHidePush) {
            _adapter.hidePushSubscriptions();
        }
    }

    /**
     * Whether the subscriptions row may be shown once push is turned on.
     */
    protected abstract boolean canShowPushSubscriptions();

    /**
     * Runs before the adapter is built; returning true hides the subscriptions row whatever the
     * push setting is.
     */
    protected abstract boolean initializePush();

    /**
     * Each row is a SettingType. getView builds every row itself, so the 0 resource passed to
     * super is not used for list rows.
     */
    protected class SettingsAdapter extends ArrayAdapter<AppSettingsCommon.SettingType> {
        private final LayoutInflater _inflater = LayoutInflater.from(getContext());
        /**
         * -1 means the subscriptions row is in the list or was never found; any other value is the
         * position it was removed from. For example, a row removed from position 4 is reinserted
         * at 4, and the index returns to -1.
         */
        private int _pushSubscriptionIndex = -1;

        public SettingsAdapter() {
            super(requireContext(), 0);
        }

        /**
         * Replaces all rows; null leaves the adapter empty.
         */
        public void setData(List<AppSettingsCommon.SettingType> data) {
            clear();
            if(data != null) {
                addAll(data);
            }
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            AppSettingsCommon.SettingType type = getItem(position);
            // The weather unit row uses its own layout, and getItemViewType keeps recycled views
            // of the two layouts apart.
            if(type == AppSettingsCommon.SettingType.WEATHER_UNIT) {
                MaterialButtonToggleGroup group;
                if(view == null) {
                    view = _inflater.inflate(R.layout.settings_weather_unit_item, parent, false);
                    styleWeatherUnitView(view, _feature.getColors());
                    group = view.findViewById(R.id.settingsItemToggleGroup);
                    // The listener is added only when the view is inflated, so recycling does not
                    // stack duplicate listeners.
                    group.addOnButtonCheckedListener(AppSettingsCommonFragment.this);
                } else {
                    group = view.findViewById(R.id.settingsItemToggleGroup);
                }
                // Checks Celsius when the stored label equals _weatherUnits[0] and Fahrenheit
                // otherwise; if the checked button changes, the group calls onButtonChecked.
                group.check(_weatherUnits[0].equals(_settingValues.get(type)) ? R.id.settingsItemToggleCelsius : R.id.settingsItemToggleFarenheit);
            } else {
                if(view == null) {
                    view = _inflater.inflate(R.layout.settings_list_item, parent, false);
                }
                // Reuses the holder stored in the view's tag, or creates and styles a new one.
                Holder holder = Holder.get(view, _feature, AppSettingsCommonFragment.this);
                // A row without a type is returned as it is, unfilled.
                if(type == null) {
                    return view;
                }
                holder.name.setText(type.getNameId());
                holder.description.setText(type.getDescriptionId());
                if (type.isOnOff()) {
                    holder.arrow.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    holder.toggle.setVisibility(View.VISIBLE);
                    // The tag is set before setChecked, so any checked-change callback fired by
                    // this rebind reads this row's type.
                    holder.toggle.setTag(type);
                    // Checked exactly when the map holds an entry for the type.
                    holder.toggle.setChecked(_settingValues.get(type) != null);
                } else {
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.toggle.setVisibility(View.GONE);
                    holder.value.setText(_settingValues.get(type));
                }
            }
            return view;
        }

        /**
         * Removes the row once and remembers its position. A second call while it is hidden does
         * nothing, and if the row is absent the index stays -1.
         */
        public void hidePushSubscriptions() {
            if(_pushSubscriptionIndex == -1) {
                _pushSubscriptionIndex = getPosition(AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS);
                if(_pushSubscriptionIndex >= 0) {
                    remove(AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
        }

        /**
         * Does nothing unless hidePushSubscriptions has removed the row.
         */
        public void showPushSubscriptions() {
            if(_pushSubscriptionIndex >= 0) {
                insert(AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS, _pushSubscriptionIndex);
                _pushSubscriptionIndex = -1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts: type 0 for ordinary rows and type 1 for the weather unit row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) == AppSettingsCommon.SettingType.WEATHER_UNIT ? 1 : 0;
        }
    }

    /**
     * Formats the app name, version name, version code and library version text. It returns null
     * when detached or when the package lookup fails, and callers treat null as no version.
     */
    private String getVersionString() {
        if(getContext() != null) {
            try {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                return getString(R.string.feature_app_settings_version_format,
                        getString(R.string.app_name),
                        pInfo.versionName,
                        pInfo.versionCode,
                        getString (R.string.wallaby_library_version_format, getString (R.string.wallaby_version_code))
                );
            } catch (PackageManager.NameNotFoundException e) {
                //own package is always installed
            }
        }
        return null;
    }

    private void showPlaybackQualityOptions() {
        // The dialog reports the chosen index back to onListItemSelected.
        ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.playback_quality_prompt, _playbackQualityOptions, true);
        dialog.setListDialogFragmentListener(this);
        dialog.show(getChildFragmentManager(), "list");
    }

    /**
     * Opens the push subscriptions screen when that row is clicked.
     */
    protected abstract void showPushSubscriptions();

    /**
     * Holds a row's views in the row's tag; AppSettingsCommonFragment$Holder_ViewBinding fills the
     * fields.
     */
    static class Holder {
        @BindView(R.id.settingsItemName) TextView name;
        @BindView(R.id.settingsItemDescription) TextView description;
        @BindView(R.id.settingsItemToggleLayout) SwitchMaterial toggle;
        @BindView(R.id.settingsItemValue) TextView value;
        @BindView(R.id.settingsItemNextArrow) ImageView arrow;

        /**
         * Returns the holder already attached to the view, so the constructor's styling and
         * listener setup run once per inflated row.
         */
        public static Holder get(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            if(view.getTag() instanceof Holder) {
                return (Holder)view.getTag();
            } else {
                return new Holder(view, feature, onCheckedChangeListener);
            }
        }

        private Holder(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            ButterKnife.bind(this, view);
            FeatureColors colors = feature.getColors();
            @ColorInt int foreground = colors.getForeground();
            name.setTextColor(foreground);
            description.setTextColor(foreground);
            value.setTextColor(colors.getHighlight());
            arrow.setImageTintList(ColorStateList.valueOf(foreground));
            FeatureColors.applyToSwitch(view.getContext(), toggle, colors);
            // Every switch reports to the same listener, which tells the rows apart by the tag
            // that getView sets.
            toggle.setOnCheckedChangeListener(onCheckedChangeListener);
            //the switch itself takes no focus
            toggle.setFocusable(false);
            toggle.setFocusableInTouchMode(false);

            view.setTag(this);
        }
    }

    /**
     * Colors the weather row's labels with the foreground and gives both unit buttons the same
     * stroke, background tint and text color, built from the foreground and highlight.
     */
    private static void styleWeatherUnitView(@NonNull View view, @NonNull FeatureColors colors) {
        @ColorInt int foreground = colors.getForeground();
        @ColorInt int highlight = colors.getHighlight();

        TextView label = view.findViewById(R.id.settingsItemName);
        label.setTextColor(foreground);
        label = view.findViewById(R.id.settingsItemDescription);
        label.setTextColor(foreground);

        ColorStateList borderStates = FeatureColors.createToggleStroke(foreground, highlight);
        ColorStateList buttonStates = FeatureColors.createToggleBackground(highlight);

        //handles Celsius button
        MaterialButton toggleButton = view.findViewById(R.id.settingsItemToggleCelsius);
        //set the colors the same for both
        toggleButton.setStrokeColor(borderStates);
        toggleButton.setBackgroundTintList(buttonStates);
        toggleButton.setTextColor(highlight);

        toggleButton = view.findViewById(R.id.settingsItemToggleFarenheit);
        toggleButton.setStrokeColor(borderStates);
        toggleButton.setBackgroundTintList(buttonStates);
        toggleButton.setTextColor(highlight);
    }
}
