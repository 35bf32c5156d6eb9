/*
 * Shows the current weather for the device's location inside a panel that its host opens and
 * closes. onOpened schedules updateLocation, which checks the enabled preference, the device
 * location setting and Play Services. continueLocationUpdate then gets the runtime permission and
 * verifies the location settings. A cached fix under an hour old, or else one fresh fix, goes to
 * onLocationChanged, which sends a Volley JSON request; its response or error reaches
 * updateDisplay, which schedules the next refresh 15 minutes later. The enabled and unit settings
 * live in SharedPreferences and are mirrored through local broadcasts, with a flag so the fragment
 * ignores its own broadcast.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is both the success and the error listener for its own weather requests;
 * requestWeather passes `this` for both.
 */
public class WeatherFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener{
    private static final String TAG = WeatherFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read in onAttach and onCreateView.
     */
    private static final String ARG_TEXT_COLOR = "com.quavaren.wallaby.TEXT_COLOR";
    private static final String ARG_APP_SETTING_CELSIUS = "com.quavaren.wallaby.APP_SETTING_CELSIUS";
    private static final String ARG_FULL_MENU = "com.quavaren.wallaby.FULL_MENU";
    /**
     * Preference keys in the "settings" file; the static helpers below and the instance code use
     * the same keys, so they must stay in step.
     */
    private static final String PREFS_SETTING_WEATHER_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
    private static final String PREFS_SETTING_WEATHER_CELCIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";
    private static final String KEY_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";

    // Request code to use when launching the resolution activity
    private static final int REQUEST_RESOLVE_ERROR = 20149;
    /**
     * Used in a nanosecond comparison: 3600 * 1000000000 = 3.6e12 ns. Because this constant is a
     * long, the product is computed in long arithmetic and does not overflow int.
     */
    private static final long SECONDS_PER_HOUR = 60 * 60;
    /**
     * 15 minutes = 900000 ms. It is the delay updateDisplay posts after every result and the
     * interval onOpened measures against.
     */
    private static final long TIME_BETWEEN_UPDATES = 15 * 60 * 1000;
    /**
     * Matched in onRequestPermissionsResult to pick out this fragment's own permission request.
     */
    private static final int REQUEST_PERMISSION = 246;

    private PlayServicesSupportProvider _playServicesSupportProvider;

    private Unbinder unbinder;

    /**
     * Cached Play Services check: once true, updateLocation and enableWeather skip calling
     * checkPlayServices again. The result code is kept for showPlayServicesResolution.
     */
    private boolean _isPlayServicesAvailable = false;
    private int _playServicesResultCode = 0;
    /**
     * Saved in onSaveInstanceState, restored in onCreateView and cleared when the resolution
     * result arrives in onActivityResult.
     */
    private boolean _isResolvingError = false;
    /**
     * Wall-clock ms of the last updateDisplay call, whether or not it had data. It starts at 0, so
     * the first onOpened computes a negative remaining time and falls back to the 100 ms minimum.
     */
    private long _lastLocationUpdate = 0;
    /**
     * Set in onRequestPermissionsResult and consumed in onResume, so the disable and the snackbar
     * happen only once the fragment is resumed again.
     */
    private boolean _wasPermissionDenied;

    /**
     * Fine, coarse or null, as chosen by bestLocationPermission. Null makes continueLocationUpdate
     * return without doing anything.
     */
    private String _locationPermission;

    private boolean _isUnitCelsius;
    private SharedPreferences _sharedPreferences;

    private String _endpointFormat;
    private String _apiKey;
    private String _imageLinkFormat;
    private String _temperatureFormat;
    private String _temperatureFormatCelsius;

    /**
     * One runnable instance is posted each time, so removeCallbacks in onClosed removes every
     * pending post of it.
     */
    private final Handler _handler = new Handler();
    private final Runnable _updateRunnable = () -> updateLocation();

    /**
     * ButterKnife-bound views, valid only between onCreateView and onDestroyView.
     */
    @BindView(R.id.text_weather_on) TextView _turnOnButton;

    @BindView(R.id.content) View _content;
    @BindView(R.id.progress) View _progress;

    @BindView(R.id.weather_image) NetworkImageView _image;
    @BindView(R.id.text_weather_temperature) TextView _temperature;
    @BindView(R.id.text_weather_day) TextView _date;
    @BindView(R.id.text_weather_city) TextView _status;
    @BindView(R.id.image_weather_divider) ImageView _divider;

    /**
     * Looked up only in the full-menu layout and left null otherwise; it is read only when
     * fullMenu is true.
     */
    TextView weatherSymbol;

    private VolleyProvider _volleyProvider;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The same callback instance is used to request and to remove updates; removal only matches
     * this exact instance.
     */
    private final LocationCallback locationCallback;
    /**
     * The in-flight weather request, if any. It is cancelled before a new one is sent and when the
     * panel closes.
     */
    private JsonObjectRequest _request;
    /**
     * The last Weather that parsed successfully. It is redisplayed after a failed request and when
     * the unit setting changes.
     */
    private Weather _lastResponse;
    /**
     * Set just before this fragment broadcasts a setting change, so the receiver skips the next
     * broadcast it gets.
     */
    private boolean _broadcastingSettingChange;
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction() + " " + intent.getType() + (_broadcastingSettingChange ? " (from self)" : ""));
            // The next broadcast after our own is treated as the echo: it is dropped and the flag
            // is reset.
            if (_broadcastingSettingChange) {
                _broadcastingSettingChange = false;
            }
            else {
                Boolean onOff;
                // A null result for the WEATHER setting falls through to the unit check, so one
                // broadcast is handled as at most one of the two settings.
                if ((onOff = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.WEATHER, intent)) != null) {
                    if (onOff) {
                        enableWeather();
                    }
                    else {
                        // Turning off here only hides the content and stops location updates
                        // through showWeather; the preference is not written.
                        showWeather(false);
                    }
                }
                else if ((onOff = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.WEATHER_UNIT, intent)) != null) {
                    // A unit change redraws the cached weather in the new unit without a new
                    // network request.
                    _isUnitCelsius = onOff;
                    if (_lastResponse != null) {
                        updateDisplay(_lastResponse);
                    }
                }
            }
        }
    };

    /**
     * Chooses the layout in onCreateView and the display style in updateLocation and
     * updateDisplay.
     */
    private boolean fullMenu;

    public WeatherFragment() {
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "onLocationResult: " + locationResult);
                // Only the last location is used; any earlier locations in the batch are just
                // logged.
                if (locationResult != null && locationResult.getLastLocation() != null) {
                    for (Location location : locationResult.getLocations()) {
                        Log.d(TAG, "onLocationResult location: " + location);
                    }

                    onLocationChanged(locationResult.getLastLocation());
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                Log.d(TAG, "onLocationAvailability: " + locationAvailability);
            }
        };
    }

    /**
     * Values go into the argument Bundle so they survive fragment recreation.
     */
    public static WeatherFragment newInstance(int textColor, boolean unitCelsius, boolean fullMenu) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle(3);
        args.putInt(ARG_TEXT_COLOR, textColor);
        args.putBoolean(ARG_APP_SETTING_CELSIUS, unitCelsius);
        args.putBoolean(ARG_FULL_MENU, fullMenu);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Defaults to true: weather counts as enabled until something stores false.
     */
    public static boolean isWeatherEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(PREFS_SETTING_WEATHER_ENABLED, true);
    }

    public static void setWeatherEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        sharedPreferences.edit().putBoolean(PREFS_SETTING_WEATHER_ENABLED, enabled).apply();
    }

    /**
     * The caller supplies the fallback; onAttach passes the Celsius flag from the fragment
     * arguments.
     */
    public static boolean isWeatherUnitCelcius(SharedPreferences sharedPreferences, boolean defaultCelcius) {
        return sharedPreferences.getBoolean(PREFS_SETTING_WEATHER_CELCIUS, defaultCelcius);
    }

    public static void setWeatherUnitCelcius(SharedPreferences sharedPreferences, boolean celcius) {
        sharedPreferences.edit().putBoolean(PREFS_SETTING_WEATHER_CELCIUS, celcius).apply();
    }

    /**
     * The host context must implement both VolleyProvider and PlayServicesSupportProvider, or the
     * casts throw ClassCastException. The format strings, the preferences, the unit and the
     * permission are resolved once here, before any view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider)context;
        _playServicesSupportProvider = (PlayServicesSupportProvider)context;

        _endpointFormat = getString(R.string.weather_api_endpoint_format);
        _apiKey = getString(R.string.settings_weather_api_key);
        _imageLinkFormat = getString(R.string.weather_image_link_format);
        _temperatureFormat = getString(R.string.weather_temperature_format);
        _temperatureFormatCelsius = getString(R.string.weather_temperature_celsius_format);

        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A stored unit preference wins. Example: with nothing stored and an argument of true, the
        // display starts in Celsius.
        _isUnitCelsius = isWeatherUnitCelcius(_sharedPreferences, getArguments() != null && getArguments().getBoolean(ARG_APP_SETTING_CELSIUS));

        _locationPermission = bestLocationPermission(context);
        fullMenu = getArguments() != null && getArguments().getBoolean(ARG_FULL_MENU, false);

        Log.d(TAG, "location permission requested: " + _locationPermission);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean(KEY_RESOLVING_ERROR);
        }

        View view = inflater.inflate(fullMenu ? R.layout.fragment_weather_full_menu : R.layout.fragment_weather, container, false);

        //don't let taps fall through to the next element
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            // Returning true consumes every event of the gesture, including ACTION_DOWN, so the
            // view keeps receiving the rest of it.
            return true;
        });

        unbinder = ButterKnife.bind(this, view);

        // Black is used only when there are no arguments; newInstance always stores a color.
        int textColor = Color.BLACK;
        if (getArguments() != null) {
            textColor = getArguments().getInt(ARG_TEXT_COLOR);
        }

        _turnOnButton.setTextColor(textColor);
        _date.setTextColor(textColor);
        _temperature.setTextColor(textColor);
        _status.setTextColor(textColor);

        // The full-menu layout colors a symbol text view, while the compact layout draws a divider
        // in the text color instead.
        if (fullMenu) {
            weatherSymbol = view.findViewById(R.id.text_weather_full_symbol);
            weatherSymbol.setTextColor(textColor);
        }
        else {
            _divider.setImageDrawable(FeatureColors.createDividerDrawable(getResources(), textColor, FeatureColors.ImagePosition.NONE));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The client is created once per attach to an activity; onStop, showWeather and the
            // location code use it without a null check.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Registered for both the WEATHER and the WEATHER_UNIT settings; onStop unregisters it, so
        // changes are only heard while the fragment is started.
        AppSettingsCommon.registerSettingChangeReceiverForSettings(getContext(),
                _settingChangedReceiver,
                AppSettingsCommon.SettingType.WEATHER,
                AppSettingsCommon.SettingType.WEATHER_UNIT);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Acts on a denial recorded earlier: it stores "off", broadcasts that, hides the content
        // and offers the app settings screen.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            disableWeather();
            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Pausing cancels the scheduled refresh and the in-flight request; refreshing starts again
        // only through onOpened.
        onClosed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_RESOLVING_ERROR, _isResolvingError);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
        }
        // Drops any pending single-shot location request so its callback cannot fire after the
        // fragment stops.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result of the location-settings resolution started in continueLocationUpdate.
        // RESULT_OK restarts the whole flow; any other result leaves the screen as it was.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            _isResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                updateLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            Log.d(TAG, "onRequestPermissionsResult");
            // An empty result array, from an interrupted request, counts as a denial. Only the
            // first entry is checked because exactly one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                continueLocationUpdate();
            }
            else {
                // Not handled here; onResume disables weather and shows the permission snackbar.
                _wasPermissionDenied = true;
            }
        }
    }

    private void onLocationChanged(Location result) {
        Log.d(TAG,"Geolocation Result - Accuracy: " + result.getAccuracy() + ", Age: " + (System.currentTimeMillis() - result.getTime()));

        // Removed before the weather request, so a fix taken from getLastLocation also clears any
        // updates still registered.
        fusedLocationClient.removeLocationUpdates(locationCallback);

        requestWeather(result.getLatitude(), result.getLongitude());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // After a failure the cached weather is shown again. With no cache, updateDisplay only
        // schedules the next attempt, so a retry still follows in 15 minutes.
        Log.e(TAG, "Error loading weather data: " + error.getMessage(), error);
        updateDisplay(_lastResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // The Weather constructor parses the JSON and can throw JSONException, which is
            // handled like a network error.
            updateDisplay(new Weather(response));
        }
        catch (JSONException e) {
            Log.e(TAG, "JSONException parsing weather data: " + e.getMessage(), e);
            updateDisplay(_lastResponse);
        }
    }

    @OnClick(R.id.text_weather_on)
    public void onTurnOnClick() {
        _sharedPreferences.edit().putBoolean(PREFS_SETTING_WEATHER_ENABLED, true).apply();
        // The flag is set before broadcasting, so this fragment's own receiver ignores the echo
        // and enableWeather runs only once.
        _broadcastingSettingChange = true;
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.WEATHER, true);

        enableWeather();
    }

    /**
     * Schedules the next refresh for whatever remains of the 15 minutes, with at least 100 ms.
     * Example: last update 10 minutes ago gives 900000 - 600000 = 300000 ms; 20 minutes ago gives
     * a negative value, clamped to 100.
     */
    public void onOpened() {
        Log.d(TAG, "onOpened");
        if (_sharedPreferences.getBoolean(PREFS_SETTING_WEATHER_ENABLED, true)) {
            long timeSinceUpdate = System.currentTimeMillis() - _lastLocationUpdate;
            long timeTillNextUpdate = TIME_BETWEEN_UPDATES - timeSinceUpdate;
            _handler.postDelayed(_updateRunnable, Math.max(100, timeTillNextUpdate));
        }
        else {
            showWeather(false);
        }
    }

    public void onClosed() {
        Log.d(TAG, "onClosed");
        // Also cancels the request sent by requestWeather. A location request already in progress
        // is not removed here.
        _handler.removeCallbacks(_updateRunnable);
        if (_request != null) {
            _request.cancel();
        }
    }

    /**
     * Checks are ordered: device location setting first, then Play Services, then the update. The
     * first two branches only show a prompt and leave the preference unchanged.
     */
    private void enableWeather() {
        if (!isLocationEnabled()) {
            showLocationSettings();
        }
        else if (!_isPlayServicesAvailable && !checkPlayServices()) {
            showPlayServicesResolution();
        }
        else {
            updateLocation();
        }
    }

    /**
     * Persists off, broadcasts it with the self-echo flag set, and hides the content, which also
     * stops location updates.
     */
    private void disableWeather() {
        _sharedPreferences.edit().putBoolean(PREFS_SETTING_WEATHER_ENABLED, false).apply();
        _broadcastingSettingChange = true;
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.WEATHER, false);
        showWeather(false);
    }

    private void updateLocation() {
        // Because of short-circuiting, checkPlayServices runs only while the cached flag is still
        // false.
        if (_sharedPreferences.getBoolean(PREFS_SETTING_WEATHER_ENABLED, true)
                && isLocationEnabled()
                && (_isPlayServicesAvailable || checkPlayServices())) {
            Log.d(TAG, "updateLocation getting location");

            if (fullMenu) {
                // Pattern: full weekday name, stand-alone month name, day of month. The compact
                // layout shows the same text in upper case.
                _date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault()).format(new Date()));
                _status.setText(R.string.weather_getting_location_full);
            }
            else {
                _date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault()).format(new Date()).toUpperCase(Locale.getDefault()));
                _status.setText(R.string.weather_getting_location);
            }

            // The progress indicator stays visible until updateDisplay receives non-null weather.
            _progress.setVisibility(View.VISIBLE);
            showWeather(true);
            continueLocationUpdate();
        }
        else {
            Log.d(TAG, "updateLocation weather off");
            showWeather(false);
        }
    }

    private void continueLocationUpdate() {
        // Returns silently when detached or when the manifest declares neither location
        // permission.
        if (getContext() == null || getActivity() == null || _locationPermission == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), _locationPermission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button repeats the permission request; its negative
            // button turns weather off and broadcasts that.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), _locationPermission)) {
                Log.d(TAG, "continueLocationUpdate no permission should show rationale");
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.weather_needs_permission_format, getString(R.string.app_name)),
                        true);
                dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                        Log.d(TAG, "continueLocationUpdate confirm rationale");
                        requestPermissions(new String[] {_locationPermission}, REQUEST_PERMISSION);
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
                        disableWeather();
                    }
                });
                dialog.show(getChildFragmentManager(), "permission rationale");
            }
            else {
                Log.d(TAG, "continueLocationUpdate no permission requesting");
                requestPermissions(new String[] {_locationPermission}, REQUEST_PERMISSION);
            }
        }
        else {
            Log.d(TAG, "continueLocationUpdate has permission");
            // Clears earlier registrations so at most one location request is active through this
            // callback.
            fusedLocationClient.removeLocationUpdates(locationCallback);

            final LocationRequest request = buildLocationRequest();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(request);

            LocationSettingsRequest settingsRequest = builder.build();


            // Bound to the activity, so the completion listener is not called after that activity
            // stops.
            LocationServices.getSettingsClient(getActivity()).checkLocationSettings(settingsRequest).addOnCompleteListener(getActivity(), task -> {
                try {
                    final LocationSettingsResponse response = task.getResult(ApiException.class);
                    Log.d(TAG, "checkLocationSettings success: " + response);
                    continueLocationRequestWithPermissionsAndSettingsVerified(request);
                }
                catch (ApiException e) {
                    Log.d(TAG, "checkLocationSettings failed", e);

                    switch (e.getStatusCode()) {
                        case LocationSettingsStatusCodes
                                .RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                            if (e instanceof ResolvableApiException) {
                                // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                try {
                                    // Returning keeps weather enabled while the system dialog is
                                    // shown; onActivityResult continues the flow with the same
                                    // request code.
                                    _playServicesSupportProvider.startResolutionForResult(this, (ResolvableApiException) e, REQUEST_RESOLVE_ERROR);
                                    return;
                                }
                                catch (IntentSender.SendIntentException e1) {
                                    Log.d(TAG, "Error while trying to resolve", e1);
                                }
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            Log.d(TAG, "Change unavailable");
                            break;
                    }
                    // Reached for every failure not handled above: an unresolvable error, a failed
                    // resolution launch, SETTINGS_CHANGE_UNAVAILABLE or any other status. Each one
                    // turns weather off and broadcasts that.
                    disableWeather();
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    private void continueLocationRequestWithPermissionsAndSettingsVerified(final LocationRequest request) {
        if (getActivity() == null) {
            return;
        }

        fusedLocationClient.getLastLocation().addOnCompleteListener(getActivity(), task -> {
            // A result that arrives after the fragment has paused is dropped, so no request or
            // display update starts in the background.
            if (isResumed()) {
                if (task.isSuccessful()) {
                    final Location location = task.getResult();
                    Log.d(TAG, "getLastLocation successful: " + location);
                    // Accepts the cached fix if it is at most an hour old on the boot-time clock.
                    // Example: a fix 30 minutes old gives 1.8e12 + 3.6e12 ns past the fix, which
                    // is later than now, so it is used; a fix 2 hours old falls through.
                    if (location != null && (location.getElapsedRealtimeNanos() + SECONDS_PER_HOUR * 1000000000) >= SystemClock.elapsedRealtimeNanos()) {
                        onLocationChanged(location);
                        return;
                    }
                }
                else {
                    Log.d(TAG, "getLastLocation failed", task.getException());
                }

                // Reached when getLastLocation fails, returns null, or returns a fix that is too
                // old.
                requestLocationUpdates(request);
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates(final LocationRequest request) {
        Log.d(TAG, "requesting location updates");
        // Fixes arrive in locationCallback.onLocationResult.
        fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
    }

    /**
     * Asks for one fix at balanced power. With numUpdates set to 1, the request ends after the
     * first fix, and onLocationChanged removes the callback as well.
     */
    private static LocationRequest buildLocationRequest() {
        final LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setInterval(500);
        request.setFastestInterval(500);
        request.setNumUpdates(1);
        return request;
    }

    /**
     * Hiding also stops location updates, so a switched-off panel never keeps a location request
     * running.
     */
    private void showWeather(boolean on) {
        if (on) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        }
        else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void requestWeather(double latitude, double longitude) {
        // The endpoint format takes latitude, longitude and the API key, in that order, using the
        // default locale.
        String url = String.format(Locale.getDefault(), _endpointFormat, latitude, longitude, _apiKey);
        Log.d(TAG, "requestWeather: " + url);

        // Only one weather request is ever in flight; a newer location replaces the older request.
        if (_request != null) {
            _request.cancel();
        }
        _request = new JsonObjectRequest(url, null, this, this);
        _volleyProvider.getRequestQueue().add(_request);
    }

    /**
     * The refresh is timed from this call, on success or on failure. The views and the progress
     * indicator change only when weather is non-null.
     */
    private void updateDisplay(Weather weather) {
        _lastLocationUpdate = System.currentTimeMillis();
        _handler.postDelayed(_updateRunnable, TIME_BETWEEN_UPDATES);

        if (weather != null) {
            _lastResponse = weather;
            if (fullMenu) {
                weatherSymbol.setText(weather.getWeatherString());
                _status.setText(weather.city);
                // The full menu puts a single value into a resource format, choosing the celsius
                // or the temperature field by the current unit.
                _temperature.setText(getString(R.string.weather_temperature_format_full, _isUnitCelsius ? weather.celsius : weather.temperature));
            }
            else {
                // The icon code is inserted into the image link format and loaded through the
                // host's shared ImageLoader.
                _image.setImageUrl(String.format(Locale.getDefault(), _imageLinkFormat, weather.icon), _volleyProvider.getImageLoader());
                _image.setContentDescription(weather.description);
                _status.setText(weather.city.toUpperCase(Locale.getDefault()));
                if (_isUnitCelsius) {
                    _temperature.setText(String.format(Locale.getDefault(), _temperatureFormatCelsius, weather.celsius));
                }
                else {
                    _temperature.setText(String.format(Locale.getDefault(), _temperatureFormat, weather.temperature));
                }
            }
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // The result code is stored even on failure, so showPlayServicesResolution can show a
        // dialog that matches it.
        _playServicesResultCode = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
        if (_playServicesResultCode != ConnectionResult.SUCCESS) {
            _isPlayServicesAvailable = false;
            return false;
        }

        _isPlayServicesAvailable = true;
        return true;
    }

    @SuppressWarnings("deprecation")
    private boolean isLocationEnabled() {
        if (getActivity() == null) {
            return false;
        }
        boolean locationEnabled;

        try {
            locationEnabled = (Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure
                    .LOCATION_MODE_OFF);

        }
        catch (Settings.SettingNotFoundException e) {
            locationEnabled = !TextUtils.isEmpty(Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }

        return locationEnabled;
    }

    /**
     * Scans the permissions declared in the manifest: fine location is returned at once, while
     * coarse is only remembered. Example: [COARSE, FINE] gives FINE. Null comes back if neither is
     * declared or the lookup throws.
     */
    private static String bestLocationPermission(Context context) {
        String best = null;

        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            final String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String perm : requestedPermissions) {
                    if ("android.permission.ACCESS_FINE_LOCATION".equals(perm)) {
                        return "android.permission.ACCESS_FINE_LOCATION";
                    }

                    if ("android.permission.ACCESS_COARSE_LOCATION".equals(perm)) {
                        best = "android.permission.ACCESS_COARSE_LOCATION";
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception while checking for permissions: " + e.getMessage(), e);
        }

        return best;
    }

    private void showPermissionInfo() {
        if (getContext() != null) {
            // Opens this app's details screen in the system settings as a new task that is left
            // out of history and of recents.
            Intent permissionsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .addCategory(Intent.CATEGORY_DEFAULT);
            // The snackbar is anchored to the turn-on button, which showWeather(false) has just
            // made visible in onResume.
            Snackbar snackbar = Snackbar.make(_turnOnButton, getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.weather_change_settings, view -> {
                        try {
                            startActivity(permissionsIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            // Do nothing
                        }
                    }
            );
            snackbar.show();
        }
    }

    private void showLocationSettings() {
        // The positive button opens the system location settings; if no activity handles that
        // intent, the tap does nothing.
        AlertDialogFragment dlg = AlertDialogFragment.newInstance(R.string.weather_location_settings, true);
        dlg.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                try {
                    startActivity(settings);
                }
                catch (ActivityNotFoundException e) {
                    // No GPS settings to use, ignore
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
                // Do nothing
            }
        });
        dlg.show(getChildFragmentManager(), "alert");
    }

    /**
     * Uses the result code stored by the last checkPlayServices call, so that check must have run
     * before this method.
     */
    private void showPlayServicesResolution() {
        // Show a localized error dialog.
        GoogleApiAvailability.getInstance().showErrorDialogFragment(
                getActivity(), _playServicesResultCode, REQUEST_RESOLVE_ERROR);
    }
}
