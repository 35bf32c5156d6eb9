/*
 * Connects the app's registration feature to a loyalty-membership web API and to Facebook login.
 * Starting a session fetches station info, then uses the stored member ID and reminder time to
 * decide whether the user should be prompted to log in; login fragments are added to a container
 * the host supplies and removed again by closeLogin. Email login, password recovery, member
 * creation and loyalty-site auth tokens each send a hash-signed GET or POST, whose XML reply
 * TritonXmlHandler parses and a TritonLoadHandler routes to a success or an error callback.
 * Facebook login runs as a chain: the Graph /me request, a social-account lookup, an optional
 * geocoding lookup for a postal code, and then either automatic account creation or a signup form.
 * Login state lives in _memberId and in a private SharedPreferences file, and every request is
 * tagged with this client so that endSession can cancel them. The host must forward
 * onActivityResult, or the Facebook login callback never runs.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Uses the activity, provider and feature fields inherited from RegistrationClient, and is itself
 * the Facebook login callback that the constructor registers.
 */
public class TritonClient extends RegistrationClient implements FacebookCallback<LoginResult> {

    private final static String TAG = "TritonClient";
    /**
     * One shared formatter for the 14-digit request timestamps. The static block pins it to GMT so
     * a signed timestamp does not depend on the device's time zone.
     */
    private final static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    static {TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));}

    /**
     * Element names whose text TritonXmlHandler collects for a given call. Text inside any other
     * element is dropped, so a response field can be read through getValue only if its name
     * appears in the array passed to that call's handler.
     */
    private final static String[] STATION_INFO_TAGS = { "siteName", "usePointsUrl", "PointsTitle", "LoginDomain", "AppProfileName" };
    /**
     * TritonXmlHandler.characters checks for messageText before it checks the collected tags, so
     * this element's text lands in the error-message buffer rather than in the value that getValue
     * returns.
     */
    private final static String[] RECOVER_CREDENTIALS_TAGS = { "messageText" };
    private final static String[] VERIFY_CREDENTIALS_TAGS = { "memberID", "TotalPoints" };
    private final static String[] LOOKUP_SOCIAL_TAGS = { "MemberID" };
    private final static String[] CREATE_MEMBER_TAGS = { "Status", "MemberID", "Message", "StatusCode" };
    private final static String[] AUTHTOKEN_TAGS = { "Status", "Message", "StatusCode" };
    /**
     * The read permissions requested at login. facebookStartLogin reuses the current access token
     * only if it grants all three of them.
     */
    private final static List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email", "user_birthday", "user_location");
    /**
     * 36 characters for generated passwords: the digits, then the lowercase letters, filled in by
     * the second static block.
     */
    private final static char[] passwordChars = new char[10+26];

    private final String _partnerName;
    private final String _siteId;
    /**
     * Never sent itself. getToken appends it to each token input before hashing, so the server can
     * check a request only if it holds the same value.
     */
    private final String _secret;
    /**
     * When false, continueStartSession never asks for a prompt for a user who is not logged in.
     */
    private final boolean _shouldShowOnLaunch;
    /**
     * Receives Facebook login results, but only once onActivityResult passes the activity result
     * on to it.
     */
    private final CallbackManager _facebookCallbackManager;
    /**
     * Private preferences file that holds MemberID, Email, Login Type and RemindMe between
     * launches.
     */
    private final SharedPreferences _sharedPreferences;
    /**
     * One progress dialog shared by every request. Each show is guarded by isAdded, so the
     * overlapping steps of the Facebook chain do not add it twice.
     */
    private final ProgressDialogFragment _loading;
    private final String _emailFromFacebookFormat;
    private final Random _random = new SecureRandom();

    // State variables
    private String _memberId;
    private String _siteName;
    /**
     * Set from GetStationInfo and used to build the club URL when no auth token is available.
     */
    private String _loginDomain;
    private String _displayEmail;
    /**
     * Only START_SESSION is ever assigned in this class. The GetStationInfo callbacks use it to
     * decide whether their result continues session start.
     */
    private Task _task = Task.NONE;
    private TritonLoginFragment _loginFragment;
    private TritonLoyaltyFragment _loyaltyFragment;
    /**
     * Zero means no login fragment may be added. It is set by startSession and cleared when the
     * loyalty fragment closes.
     */
    private int _loginFragmentContainerId;
    /**
     * Decides whether logout also signs out of Facebook. It is restored from the Login Type
     * preference when a session starts with a saved member.
     */
    private boolean _isFromFacebook = false;
    /**
     * Makes only the first startSession call fetch station info; later calls report success at
     * once.
     */
    private boolean _didStartSession = false;

    static {
        // Code 48 is the character '0', so indices 0 to 9 hold '0' to '9'.
        for (int i = 0; i < 10; i++) passwordChars[i] = (char) (i+48);
        // Index 10 maps to 97, which is 'a', and index 35 maps to 'z', giving 26 lowercase
        // letters.
        for (int i = 10; i < 36; i++) passwordChars[i] = (char) (i+97-10);
    }

    /**
     * Registers this client with the Facebook LoginManager, prepares the non-cancellable loading
     * dialog and restores any saved member ID. An empty stored ID, which logout writes, leaves
     * _memberId null, so isLoggedIn reports false.
     */
    public TritonClient(FragmentActivity activity, RegistrationFeatureProvider featureProvider, Registration feature, String partnerName, String siteId, String secret, boolean shouldShowOnLaunch) {
        super(activity, featureProvider, feature);

        _partnerName = partnerName;
        _siteId = siteId;
        _secret = secret;
        _shouldShowOnLaunch = shouldShowOnLaunch;
        _facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(_facebookCallbackManager, this);

        _sharedPreferences = activity.getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE);

        _loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        _loading.setIndeterminate(true);
        _loading.setCancelable(false);

        _emailFromFacebookFormat = activity.getString(R.string.triton_email_from_facebook_format);

        String memberId = _sharedPreferences.getString("MemberID", "");
        if (!TextUtils.isEmpty(memberId)) _memberId = memberId;
    }

    //===============================================
    //                  Getters
    //===============================================

    public Registration getFeature() {
        return feature;
    }

    public String getSiteName() {
        return _siteName;
    }

    public String getDisplayEmail() {
        return _displayEmail;
    }

    public boolean isLoggedIn() {
        // _memberId is set by the constructor from preferences and by a successful login, and it
        // is cleared by logout and endSession.
        return _memberId != null;
    }

    //===============================================
    //      Session and navigation
    //===============================================

    public boolean onBackPressed() {
        // Returns true when the back press was consumed. The login fragment gets the first chance;
        // if it declines and it is the welcome screen, false lets the host handle the press, and
        // any other login screen is closed.
        if (_loginFragment == null) return false;

        if (!_loginFragment.onBackPressed()) {
            if (_loginFragment.isWelcomeInstance()) return false;
            closeLogin();
        }
        return true;
    }

    /**
     * The container ID is stored on every call, so the email and Facebook login screens can be
     * added to it later. Only the first call fetches station info, and the session finishes in
     * that request's callback.
     */
    public void startSession(int loginFragmentContainerId) {

        Log.d(TAG, "startSession " + (_didStartSession ? "already started" : "first time"));

        _loginFragmentContainerId = loginFragmentContainerId;
        if (!_didStartSession) {
            _didStartSession = true;
            _task = Task.START_SESSION;
            callGetStationInfo();
        } else {
            provider.onSessionStarted(false);
        }
    }

    /**
     * Adds the welcome fragment to the container passed in, without storing that ID. The other
     * login screens depend on the ID that startSession stored.
     */
    public void showWelcome(int loginFragmentContainerId) {
        _loginFragment = TritonLoginFragment.newWelcomeInstance();
        _loginFragment.setTritonClient(this);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(loginFragmentContainerId, _loginFragment);
        transaction.commitAllowingStateLoss();
        provider.loginStarted();
    }

    void showEmailLogin() {
        // Does nothing if no container is known, for example after the loyalty fragment closed, or
        // if a login fragment is already showing, so repeated taps add only one fragment.
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = TritonLoginFragment.newLoginInstance();
            _loginFragment.setTritonClient(this);

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(_loginFragmentContainerId, _loginFragment);
            transaction.commit();
            provider.loginStarted();
        }
    }

    /**
     * Reached from showFacebookSignup when no login fragment exists, under the same guard as
     * showEmailLogin.
     */
    private void showFacebookRegistration() {
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = TritonLoginFragment.newFacebookRegistrationInstance();
            _loginFragment.setTritonClient(this);

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(_loginFragmentContainerId, _loginFragment);
            transaction.commit();
            provider.loginStarted();
        }
    }

    /**
     * The host activity has to call this for every activity result; without it the Facebook login
     * never reaches onSuccess or onError.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //===============================================
    //         Triton Fragments Interface
    //===============================================

    public Fragment getLoyaltyFragment() {
        // Creates a new fragment on every call and replaces the stored reference.
        // onLoyaltyFragmentClosed therefore clears state only for the most recently created
        // instance.
        _loyaltyFragment = new TritonLoyaltyFragment();
        _loyaltyFragment.setTritonClient(this);
        return _loyaltyFragment;
    }

    /**
     * Login produced a current access token with the requested permissions, so the flow continues
     * directly with the Graph profile request.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        facebookContinueLogin();
    }

    @Override
    public void onCancel(){}

    @Override
    public void onError(FacebookException error){
        Log.e(TAG, "Error while opening Facebook session: " + error.getMessage(), error);
        AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
                .show(activity.getSupportFragmentManager(), "alert");
    }

    /**
     * The identity check keeps an older fragment instance that closes late from clearing the state
     * of the current one.
     */
    public void onLoyaltyFragmentClosed(TritonLoyaltyFragment loyaltyFragment) {
        if (_loyaltyFragment == loyaltyFragment) {
            _loyaltyFragment = null;
            _loginFragmentContainerId = 0; // Prevents login fragments from being shown
        }
    }

    //===============================================
    //             Internal Methods
    //===============================================

    @Override
    public void endSession() {
        // Cancels every pending request tagged with this client, including the geocoding request,
        // and forgets the member ID in memory only. The stored MemberID stays, so a new client
        // would restore it.
        provider.getRequestQueue().cancelAll(this);
        _memberId = null;
    }

    /**
     * A restored member skips the prompt. Otherwise the prompt is requested when RemindMe is
     * before today's noon. A missing value reads as 0, which is long before noon, so the user is
     * prompted. After remindLater(30) the stored time is noon thirty days ahead; on that day it
     * equals noonToday(), which is not before it, so prompting resumes the day after.
     */
    private void continueStartSession() {
        if (_memberId != null) {
            _isFromFacebook = _sharedPreferences.getBoolean("Login Type", false);
            String email = _sharedPreferences.getString("Email", "");
            updateCurrentUserView(email, _isFromFacebook);
            finishStartSession(false);
        } else {
            Calendar remindMe = Calendar.getInstance();
            remindMe.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0));
            finishStartSession(_shouldShowOnLaunch && remindMe.before(noonToday()));
        }
    }

    /**
     * Clears the task before notifying the provider, so a late station-info callback is not taken
     * as part of session start.
     */
    private void finishStartSession(boolean shouldPromptUser) {
        _task = Task.NONE;
        provider.onSessionStarted(shouldPromptUser);
    }

    private void updateCurrentUserView(String username, boolean isFromFacebook) {
        // For Facebook logins the stored email is put into the format string read from resources
        // in the constructor, and the result is what getDisplayEmail returns.
        if (isFromFacebook) username = String.format(Locale.US, _emailFromFacebookFormat, username);
        _displayEmail = username;

        if (_loyaltyFragment != null) _loyaltyFragment.onUserLoggedIn(username);
    }

    /**
     * The lint suppression covers the anonymous DialogFragment subclass created below.
     */
    @SuppressLint("ValidFragment")
    public void showRecoverPassword(final EditText emailField) {

        new DialogFragment() {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                final EditText emailText = new EditText(activity);
                // Pre-fills the dialog with whatever is typed in the login screen's email field.
                if (!TextUtils.isEmpty(emailField.getText())) emailText.setText(emailField.getText().toString());

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.triton_recover_password_title);
                builder.setMessage(R.string.triton_recover_password_message);
                builder.setView(emailText);
                builder.setPositiveButton(R.string.triton_send_password_button, (dialog, which) -> {
                    String email = emailText.getText().toString();
                    // Only addresses that match the platform's email pattern are sent; anything
                    // else shows an alert and sends no request.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    } else {
                        // Copies the checked address back to the login form before the request
                        // goes out.
                        emailField.setText(email);
                        callRecoverCredentials(email);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});

                return builder.create();
            }
        }.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * An open login fragment receives the partial Facebook data for its signup form; otherwise the
     * Facebook registration fragment is added.
     */
    private void showFacebookSignup(String facebookId, String email, String gender, String zipcode, String dob) {
        if (_loginFragment != null) _loginFragment.showFacebookSignup(facebookId, email, gender, zipcode, dob);
        else showFacebookRegistration();
    }

    /**
     * Logged-out users go straight to the plain club URL. Logged-in users first fetch an auth
     * token, and its callback calls continueToLoyaltySite.
     */
    public void showLoyaltySite() {
        if (_memberId == null) {
            continueToLoyaltySite(null, null);
        } else {
            callGetSFLoginAuthToken();
        }
    }

    public void showWebsite(String url) {
        FeatureColors colors = feature.getColors();
        provider.showWebsite(url, colors.getForeground(), colors.getBackground());
    }

    private void continueToLoyaltySite(String loginDomain, String authToken) {

        String url;
        // If the domain or the token is missing, the club URL is built on the station's login
        // domain and carries no token. This is the fallback for every auth-token failure.
        if (TextUtils.isEmpty(loginDomain) || TextUtils.isEmpty(authToken)) {
            url = "http://" + _loginDomain + activity.getString(R.string.triton_club_url);
        } else {
            final String clubUrl = "http://" + loginDomain + activity.getString(R.string.triton_club_url);
            // The auth-token format resource receives the domain, the token and the URL-encoded
            // club URL on the returned domain.
            url = activity.getString(R.string.triton_authtoken_format, loginDomain, authToken, Uri.encode(clubUrl));
        }

        showWebsite(url);
    }

    /**
     * Both reminders are counted from today's noon: 30 days for remindLater and 60 days for
     * skipLogin.
     */
    public void remindLater() { remindLater(30); }
    public void skipLogin() { remindLater(60); }

    /**
     * Stores the next prompt time and closes the login UI. continueStartSession reads RemindMe at
     * the next session start.
     */
    private void remindLater(int days) {
        Calendar remindMe = noonToday();
        remindMe.add(Calendar.DAY_OF_MONTH, days);
        _sharedPreferences.edit().putLong("RemindMe", remindMe.getTimeInMillis()).apply();
        _task = Task.NONE;
        closeLogin();
    }

    /**
     * Removes the login fragment if one is showing. The provider is told of the outcome even when
     * nothing was removed, with true only if a member ID is now set.
     */
    public void closeLogin() {

        Log.d(TAG, "closeLogin " + (_loginFragment != null ? "had login fragment" : ""));

        if (_loginFragment != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(_loginFragment);
            transaction.commitAllowingStateLoss();
            _loginFragment = null;
        }

        provider.loginFinished(_memberId != null);
    }

    /**
     * Common end point of every successful login: it saves the member to preferences, updates the
     * display email, clears the task, closes the login UI and then reports the level change. The
     * password argument is not stored, and any saved Password entry is removed.
     */
    private void onUserLoggedIn(String memberId, String username, String password, boolean isFromFacebook) {

        Log.d(TAG, "onUserLoggedIn " + (isFromFacebook ? "from facebook" : ""));

        _memberId = memberId;
        _isFromFacebook = isFromFacebook;
        _sharedPreferences.edit()
                .putString("MemberID", _memberId)
                .putString("Email", username)
                .remove("Password")
                .putBoolean("Login Type", isFromFacebook)
                .apply();

        updateCurrentUserView(username, isFromFacebook);
        _task = Task.NONE;
        closeLogin();
        onUserLevelChanged();
    }

    /**
     * Writes an empty MemberID rather than removing the key; the constructor treats empty as
     * logged out. Setting RemindMe to 0 makes the next session start prompt again when showing on
     * launch is enabled.
     */
    public void logout() {
        _memberId = null;
        if (_loyaltyFragment != null) _loyaltyFragment.onUserLoggedOut();
        _sharedPreferences.edit()
                .putString("MemberID", "")
                .remove("Password")
                .putLong("RemindMe", 0)
                .apply();

        // Only a Facebook-based login is also ended in the Facebook SDK.
        if (_isFromFacebook) {
            _isFromFacebook = false;
            LoginManager.getInstance().logOut();
        }

        onUserLevelChanged();
    }

    public void facebookStartLogin() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A new Facebook login is needed when there is no token, when it has expired, or when it
        // lacks any of the three requested permissions. The result then comes back through
        // onActivityResult and onSuccess.
        if (accessToken == null || accessToken.isExpired() || !isSubsetOf(FACEBOOK_PERMISSIONS, accessToken.getPermissions())) {
            LoginManager.getInstance().logInWithReadPermissions(activity, FACEBOOK_PERMISSIONS);
            return;
        }

        facebookContinueLogin();
    }

    /**
     * Asks the Graph API for the current user's profile with an explicit field list. Success
     * passes the profile JSON to the social-account lookup, and the loading dialog stays up
     * through that step.
     */
    private void facebookContinueLogin() {

        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }

        final Bundle params = new Bundle(1);
        params.putString("fields", "id,name,email,location,birthday,gender");

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me",
                params,
                HttpMethod.GET,
                (response) -> {

                    FacebookRequestError error = response.getError();
                    JSONObject result = response.getJSONObject();
                    // A missing body or an error from the Graph request stops the flow with a
                    // Facebook failure alert.
                    if (result == null || error != null) {
                        Log.e(TAG, "Error getting user data from Facebook: " + (error != null ? error.getErrorMessage() : "no error message"));
                        _loading.dismissAllowingStateLoss();
                        AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    } else {
                        callLookUpSocialAccount(result);
                   }
               }).executeAsync();
    }

    /**
     * Gets a postal code for the Facebook location name through the public geocoding web service.
     * If no location name is available, registration continues at once with no postal code.
     */
    private void facebookZipcode(final JSONObject facebookData) {

        JSONObject location = facebookData.optJSONObject("location");
        final String address = location != null ? location.optString("name") : null;
        if (TextUtils.isEmpty(address)) {
            facebookRegistration(facebookData, null);
            return;
        }

        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }

        // The location name is URL-encoded, so spaces and commas in a place name stay inside the
        // address parameter.
        String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(address) + "&sensor=false";
        Request<JSONObject> request = new JsonObjectRequest(url, null,
                result -> {

                    String zipcode = null;
                    try {
                        // Only a status of OK is read. From the first result it takes the
                        // short_name of the first address component whose types include
                        // postal_code; both loops stop as soon as one is found.
                        if ("OK".equals(result.getString("status"))) {
                            JSONArray addressComponents = result.getJSONArray("results")
                                    .getJSONObject(0)
                                    .getJSONArray("address_components");
                            int componentCount = addressComponents.length();
                            for (int i = 0; i < componentCount && zipcode == null; ++i) {
                                JSONObject addressComponent = addressComponents.getJSONObject(i);
                                JSONArray types = addressComponent.getJSONArray("types");
                                int typeCount = types.length();
                                for (int j = 0; j < typeCount && zipcode == null; ++j) {
                                    if ("postal_code".equals(types.getString(j))) {
                                        zipcode = addressComponent.getString("short_name");
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error getting results > 0 > address_components with type postal_code from map data: " + e.getMessage(), e);
                    }

                    facebookRegistration(facebookData, zipcode);

                },
                error -> {
                    // A network failure also continues registration without a postal code, so the
                    // chain never stalls at this step.
                    Log.e(TAG, "Network error geocoding lat lng zip: " + error.getMessage(), error);
                    facebookRegistration(facebookData, null);
                });

        // The tag lets endSession cancel this request together with the API calls.
        request.setTag(this);
        provider.getRequestQueue().add(request);
    }

    /**
     * Normalizes the Facebook profile into the fields the API expects and decides between
     * automatic creation and the signup form.
     */
    private void facebookRegistration(final JSONObject facebookData, String zipcode) {

        if (zipcode == null) zipcode = "";
        String facebookId = facebookData.optString("id");
        String email = facebookData.optString("email");
        String dob = facebookData.optString("birthday");
        String gender = facebookData.optString("gender");

        // Only a ten-character month/day/year birthday is converted. For example "03/15/1990"
        // splits into 03, 15 and 1990 and becomes "1990-03-15"; any other form, such as a bare
        // year, becomes empty.
        if (dob.length() == 10) {
            String[] dobParts = dob.split("/");
            if (dobParts.length == 3) {
                dob = dobParts[2] + "-" + dobParts[0] + "-" + dobParts[1];
            } else {
                dob = "";
            }
        } else {
            dob = "";
        }

        // Gender is reduced to M or F; any other value becomes empty, which rules out automatic
        // creation.
        if ("male".equals(gender)) gender = "M";
        else if ("female".equals(gender)) gender = "F";
        else gender = "";

        // The account is only created automatically if the Facebook data is complete.
        // Otherwise we fall back to our own registration screen where the missing data is filled in.
        if (facebookId.length() > 0 && email.length() > 0 && gender.length() > 0 && dob.length() > 0 && zipcode.length() > 0) {
            // Facebook members get an 8-character random password, since they never type one.
            String password = generateRandomPassword(8);
            callCreateUpdateMember(facebookId, email, password, gender, zipcode, "true", dob);
        } else {
            if (_loading.isAdded()) {
                _loading.dismissAllowingStateLoss();
            }
            showFacebookSignup(facebookId, email, gender, zipcode, dob);
        }
    }

    /**
     * Called from the Facebook signup form once the user has filled in the missing fields. The
     * Facebook ID is passed as socialId, so the social account variant of the request is built.
     */
    public void createFacebookMember(String facebookId, String email, boolean isFemale, String zipcode, boolean subscribe, String dob) {
        String password = generateRandomPassword(8);
        String gender = isFemale ? "F" : "M";
        callCreateUpdateMember(facebookId, email, password, gender, zipcode, subscribe ? "true" : "false", dob);
    }

    /**
     * A null socialId selects the plain email account request.
     */
    public void createMember(String email, String password, boolean isFemale, String zipcode, boolean subscribe, String dob) {
        String gender = isFemale ? "F" : "M";
        callCreateUpdateMember(null, email, password, gender, zipcode, subscribe ? "true" : "false", dob);
    }

    // The following methods make the API calls

    private void callGetStationInfo() {

        // The current task decides what is done when the response comes in.
        String token = getToken(_secret, _siteId);

        // The token signs only the site ID, and the path puts site ID, partner name and token in
        // that order as segments.
        String path = "GetStationInfo/" + _siteId + "/" + _partnerName + "/" + token;
        TritonXmlHandler handler = new TritonXmlHandler(STATION_INFO_TAGS);
        call(path, handler, new TritonLoadHandler(handler) {

            public void onLoadComplete(TritonXmlHandler handler) {

                _siteName = handler.getValue("siteName");
                _loginDomain = handler.getValue("LoginDomain");
                // Session start continues only when this call was made for it.
                if (_task == Task.START_SESSION) continueStartSession();
                else Log.w(TAG, "GetStationInfo was called without a known or expected task set.");
            }

            // The user-facing session error prefers the SynchError message from the server and
            // uses the resource string for network or parse failures.
            public void onLoadError(TritonXmlHandler handler) {
                if (_task == Task.START_SESSION) {
                    if (handler.isError()) provider.onSessionError(handler.getErrorMessage());
                    else provider.onSessionError(activity.getString(R.string.triton_get_station_info_error));
                } else {
                    if (handler.isError()) Log.e(TAG, "An unknown or unexpected task was set and the API called returned this error message: " + handler.getErrorMessage());
                    else Log.e(TAG, "An error occurred and furthermore data was loaded without a known or expected task being set.");
                }
                // Reset on every error path so that no later response is taken as part of session
                // start.
                _task = Task.NONE;
            }
        });
    }

    /**
     * Requests a one-time token for opening the loyalty site as the logged-in member. Every
     * outcome, success or not, ends in continueToLoyaltySite.
     */
    private void callGetSFLoginAuthToken() {

        if (_memberId == null) {
            Log.e(TAG, "Call to GetSFLoginAuthToken with no member ID set.");
            return;
        }

        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }

        String timestamp = TIMESTAMP_FORMAT.format(new Date());
        // The token covers site ID, member ID, partner name and timestamp concatenated in that
        // order, and the same timestamp is sent as the last path segment.
        String token = getToken(_secret, _siteId + _memberId + _partnerName + timestamp);

        String path = "GetSFLoginAuthToken/" + _siteId + "/" + _memberId + "/" + _partnerName + "/" + token + "/" + timestamp;
        TritonXmlHandler handler = new TritonXmlHandler(AUTHTOKEN_TAGS);
        call(path, handler, new TritonLoadHandler(handler) {

            public void onLoadComplete(TritonXmlHandler handler) {

                _loading.dismissAllowingStateLoss();
                String message = handler.getValue("Message");
                String loginDomain = null, authToken = null;

                // On SUCCESS the Message holds the domain and the token separated by a vertical
                // bar, so "D|T" yields domain D and token T. A message with no bar, or a trailing
                // empty token, splits into one part and leaves both null.
                if ("SUCCESS".equals(handler.getValue("Status"))) {
                    // Split message by vertical bar. First is the domain, second is the auth token.
                    if (message != null) {
                        String[] messageParts = message.split("\\|");
                        if (messageParts.length > 1) {
                            loginDomain = messageParts[0];
                            authToken = messageParts[1];
                        }
                    }
                    if (loginDomain == null) {
                        Log.e(TAG, "Message not in expected format while getting auth token: " + message);
                    }
                } else {
                    Log.e(TAG, "Did not receive SUCCESS while getting auth token: " + message);
                }

                continueToLoyaltySite(loginDomain, authToken);
            }

            public void onLoadError(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                String errorMessage;
                if (handler.isError()) errorMessage = "Error getting auth token: " + handler.getErrorMessage();
                else errorMessage = "IO or parse error while getting auth token.";
                Log.e(TAG, errorMessage);
                continueToLoyaltySite(null, null);
            }
        });
    }

    /**
     * Asks the server to email the user's credentials and shows a confirmation or the server's
     * error text in an alert.
     */
    private void callRecoverCredentials(String email) {
        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }

        // The token input is the email followed by the site ID. Only the email is URL-encoded in
        // the query.
        String token = getToken(_secret, email + _siteId);

        String query = "RecoverCredentials/?" +
                "email=" + Uri.encode(email) +
                "&siteID=" + _siteId +
                "&partnerName=" + _partnerName +
                "&token=" + token;
        TritonXmlHandler handler = new TritonXmlHandler(RECOVER_CREDENTIALS_TAGS);
        call(query, handler, new TritonLoadHandler(handler) {

            public void onLoadComplete(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }

            public void onLoadError(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                String errorMessage;
                if (handler.isError()) errorMessage = handler.getErrorMessage();
                else errorMessage = activity.getString(R.string.triton_recover_failed);
                AlertDialogFragment.newInstance(activity.getString(R.string.triton_recover_not_sent), errorMessage, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }
        });
    }

    /**
     * Email login: the credentials go as query parameters, and success passes the returned
     * memberID to onUserLoggedIn. A network failure or a SynchError shows an alert and leaves the
     * login screen open.
     */
    public void verifyMemberCredentials(final String email, final String password) {

        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }

        // The token covers the email, the password and the site ID in that order, each in its raw,
        // not URL-encoded, form.
        String token = getToken(_secret, email + password + _siteId);

        String query = "VerifyMemberCredentials/?" +
                "username=" + Uri.encode(email) +
                "&pw=" + Uri.encode(password) +
                "&siteID=" + _siteId +
                "&partnerName=" + _partnerName +
                "&token=" + token;
        TritonXmlHandler handler = new TritonXmlHandler(VERIFY_CREDENTIALS_TAGS);
        call(query, handler, new TritonLoadHandler(handler) {

            public void onLoadComplete(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                String memberId = handler.getValue("memberID");
                onUserLoggedIn(memberId, email, password, false);
            }

            public void onLoadError(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                String errorMessage;
                if (handler.isError()) errorMessage = handler.getErrorMessage();
                else errorMessage = activity.getString(R.string.triton_invalid_login);
                AlertDialogFragment.newInstance(errorMessage, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }
        });
    }

    /**
     * Checks whether the Facebook ID already belongs to a member. An empty email stops the flow
     * here, because both the token and the query need it.
     */
    private void callLookUpSocialAccount(final JSONObject facebookData) {

        final String socialID = facebookData.optString("id");
        final String email = facebookData.optString("email");
        if (TextUtils.isEmpty(email)) {
            if (_loading.isAdded()) {
                _loading.dismissAllowingStateLoss();
            }
            Log.e(TAG, "Missing email property in Facebook data.");
            AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
                    .show(activity.getSupportFragmentManager(), "alert");
            return;
        }

        // The literal 1 in the token input has to match the socialProviderID sent in the query;
        // the token covers site ID, provider, social ID and email in that order.
        String token = getToken(_secret, _siteId + "1" + socialID + email);
        String query = "LookUpSocialAccount/?siteID=" + _siteId +
                "&socialProviderID=1" +
                "&socialID=" + socialID +
                "&email=" + Uri.encode(email) +
                "&partnerName=" + _partnerName +
                "&token=" + token +
                "&autoLink=false";
        TritonXmlHandler handler = new TritonXmlHandler(LOOKUP_SOCIAL_TAGS);

        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }

        call(query, handler, new TritonLoadHandler(handler) {

            public void onLoadComplete(TritonXmlHandler handler) {
                String memberId = handler.getValue("MemberID");
                // Because startDocument creates a builder for each expected tag, a missing
                // MemberID element reads as an empty string. An empty ID means no linked member,
                // so the chain moves on to geocoding with the loading dialog still shown.
                if (memberId.length() > 0) {
                    _loading.dismissAllowingStateLoss();
                    onUserLoggedIn(memberId, email, "", true);
                } else {
                    facebookZipcode(facebookData);
                }
            }

            public void onLoadError(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                String errorMessage;
                if (handler.isError()) errorMessage = "Triton error in callLookUpSocialAccount: " + handler.getErrorMessage();
                else errorMessage = "Network or parse error in callLookUpSocialAccount.";
                Log.e(TAG, errorMessage);
                AlertDialogFragment.newInstance(R.string.triton_create_failed, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }
        });
    }

    /**
     * Builds the CreateUpdateMember XML by hand and posts it. On SUCCESS the returned member ID
     * logs the user in; otherwise the server's Message, or a resource fallback, is shown.
     */
    private void callCreateUpdateMember(String socialId, final String email, final String password, String gender, String zipcode, String subscribe, String dob) {

        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }

        // The short display name of the default time zone is reduced to two letters, for example
        // "EST" to "ET" by keeping the first and third characters. A two-letter name is kept, and
        // any other length, such as a GMT offset form, becomes "ET".
        String timeZoneCode = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        if (timeZoneCode.length() == 3) timeZoneCode = "" + timeZoneCode.charAt(0) + timeZoneCode.charAt(2);
        else if (timeZoneCode.length() != 2) {
            Log.w(TAG, "Got time zone with unexpected format: " + timeZoneCode);
            timeZoneCode = "ET"; // Default if not two or three letters after parsing
        }

        String timestamp = TIMESTAMP_FORMAT.format(new Date());
        // The email appears twice in the token input because it is sent both as UserName and as
        // Email. The token covers site ID, email, email, password and timestamp.
        String token = getToken(_secret, _siteId + email + email + password + timestamp);

        String xml;
        // Both templates are filled with String.format, so the order of the arguments must match
        // the order of the %s slots exactly.
        if (socialId == null) {
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "<member xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "<a:MemberID>0</a:MemberID>" +
                    "<a:UserName>%s</a:UserName>" + // email
                    "<a:Password>%s</a:Password>" + // password
                    "<a:Email>%s</a:Email>" + // email
                    "<a:Gender>%s</a:Gender>" + // gender: M|F
                    "<a:Zip>%s</a:Zip>" + // zip
                    "<a:SiteID>%s</a:SiteID>" + // siteId
                    "<a:TimeZoneCode>%s</a:TimeZoneCode>" + // local abbreviation, e.g. ET
                    "<a:HomeNetworkID>1</a:HomeNetworkID>" +
                    "<a:EmailHTML>true</a:EmailHTML>" +
                    "<a:NoEmail>false</a:NoEmail>" +
                    "<a:DefaultSubscriptions>%s</a:DefaultSubscriptions>" + // subscribe: 'true'|'false'
                    "<a:DOB>%s</a:DOB>" + // dob
                    "</member>" +
                    "<token>%s</token>" + // token
                    "<partnerCode>%s</partnerCode>" + // partnerName
                    "<timestamp>%s</timestamp>" + // timestamp
                    "</CreateUpdateMember>";
            // Twelve arguments for the twelve slots; the user-supplied text fields go through
            // escapeXml first.
            xml = String.format(xml, escapeXml(email), escapeXml(password), escapeXml(email), escapeXml(gender), escapeXml(zipcode), _siteId, timeZoneCode, subscribe, escapeXml(dob), token, _partnerName, timestamp);
        } else {
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "<member xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "<a:MemberID>0</a:MemberID>" +
                    "<a:UserName>%s</a:UserName>" + // email
                    "<a:Password>%s</a:Password>" + // password
                    "<a:Email>%s</a:Email>" + // email
                    "<a:Gender>%s</a:Gender>" + // gender: M|F
                    "<a:Zip>%s</a:Zip>" + // zip
                    "<a:SiteID>%s</a:SiteID>" + // siteId
                    "<a:TimeZoneCode>%s</a:TimeZoneCode>" + // local abbreviation, e.g. ET
                    "<a:HomeNetworkID>1</a:HomeNetworkID>" +
                    "<a:EmailHTML>true</a:EmailHTML>" +
                    "<a:NoEmail>false</a:NoEmail>" +
                    "<a:DefaultSubscriptions>%s</a:DefaultSubscriptions>" + // subscribe: 'true'|'false'
                    "<a:DOB>%s</a:DOB>" + // dob
                    "<a:socialProviderID>1</a:socialProviderID>" +
                    "<a:socialID>%s</a:socialID>" + // socialID
                    "</member>" +
                    "<token>%s</token>" + // token
                    "<partnerCode>%s</partnerCode>" + // partnerName
                    "<timestamp>%s</timestamp>" + // timestamp
                    "</CreateUpdateMember>";
            // The social template has one more slot, for socialID, which sits between DOB and the
            // token, giving thirteen arguments.
            xml = String.format(xml, escapeXml(email), escapeXml(password), escapeXml(email), escapeXml(gender), escapeXml(zipcode), _siteId, timeZoneCode, subscribe, escapeXml(dob), escapeXml(socialId), token, _partnerName, timestamp);
        }

        TritonXmlHandler handler = new TritonXmlHandler(CREATE_MEMBER_TAGS);
        callPost("CreateUpdateMember", xml, handler, new TritonLoadHandler(handler) {

            public void onLoadComplete(TritonXmlHandler handler) {

                _loading.dismissAllowingStateLoss();

                // Status is read from the parsed reply rather than from the HTTP result; a reply
                // without SUCCESS shows its Message in an alert.
                if ("SUCCESS".equals(handler.getValue("Status"))) {
                    String memberId = handler.getValue("MemberID");
                    onUserLoggedIn(memberId, email, password, socialId != null);
                } else {
                    String errorMessage = handler.getValue("Message");
                    if (TextUtils.isEmpty(errorMessage)) errorMessage = activity.getString(R.string.triton_create_failed);
                    AlertDialogFragment.newInstance(errorMessage, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }

            public void onLoadError(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                String errorMessage;
                if (handler.isError()) errorMessage = handler.getErrorMessage();
                else errorMessage = activity.getString(R.string.triton_create_failed);
                AlertDialogFragment.newInstance(errorMessage, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }
        });
    }

    // Escapes user supplied values before they are put into the request XML
    private static String escapeXml(String value) {
        // TextUtils.htmlEncode turns &, <, >, double quotes and single quotes into entities, so
        // input such as "a<b" cannot open an element in the request body.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * The API base URL comes from a string resource, and the path is appended unchanged, so
     * callers must encode query values themselves. The same load handler serves as both the
     * success and the error listener.
     */
    private void call(String path, TritonXmlHandler handler, TritonLoadHandler loadHandler) {
        String url = activity.getString(R.string.triton_api_base_url) + path;
        Request<DefaultHandler> request = new TritonXmlRequest(Request.Method.GET, url, null, handler, loadHandler, loadHandler);
        request.setTag(this);
        provider.getRequestQueue().add(request);
    }

    /**
     * Same as call, but sends the XML body with a POST.
     */
    private void callPost(String path, String body, TritonXmlHandler handler, TritonLoadHandler loadHandler) {
        String url = activity.getString(R.string.triton_api_base_url) + path;
        Request<DefaultHandler> request = new TritonXmlRequest(Request.Method.POST, url, body, handler, loadHandler, loadHandler);
        request.setTag(this);
        provider.getRequestQueue().add(request);
    }

    /**
     * Each character is drawn on its own from the 36-character table with SecureRandom, so a
     * length of 8 gives eight digits or lowercase letters.
     */
    public String generateRandomPassword(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            result.append(passwordChars[_random.nextInt(passwordChars.length)]);
        }
        return result.toString();
    }

    /**
     * Signs an API request: the secret is appended to the input, the UTF-8 bytes are hashed with
     * MD5, and the 16-byte digest is written as 32 uppercase hex characters.
     */
    private static String getToken(String secret, String input) {

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((input + secret).getBytes("UTF-8"));
            byte[] hash = md5.digest();

            StringBuilder result = new StringBuilder(32);
            // For a byte, %02X prints the unsigned value, so -1 becomes "FF" and 10 becomes "0A",
            // always two characters.
            for (byte b : hash) result.append(String.format("%02X", b));

            return result.toString();
        } catch (Exception e) {
            Log.e(TAG, "Exception while generating token: " + e.getMessage());
        }

        // Reached only if hashing throws; the request is then sent with an empty token.
        return "";
    }

    /**
     * Twelve o'clock today, in the device's zone, with seconds and milliseconds zeroed. Reminder
     * times are stored and compared against this value.
     */
    private static Calendar noonToday() {
        Calendar noonToday = Calendar.getInstance();
        noonToday.set(Calendar.HOUR_OF_DAY, 12);
        noonToday.set(Calendar.MINUTE, 0);
        noonToday.set(Calendar.SECOND, 0);
        noonToday.set(Calendar.MILLISECOND, 0);
        return noonToday;
    }

    /**
     * True when every element of subset is contained in superset; an empty subset is always true.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset)
            if (!superset.contains(string)) return false;
        return true;
    }

    //===============================================
    //              Helper Classes
    //===============================================

    private enum Task {
        /**
         * Only NONE and START_SESSION are assigned in this class.
         */
        NONE, START_SESSION, LOG_IN
    }

    /**
     * SAX handler that keeps the text of a fixed set of elements and notes whether the reply
     * contains a SynchError element. One instance is created for each request, and its results are
     * read after parsing.
     */
    private static class TritonXmlHandler extends DefaultHandler {

        private final String[] _expectedTags;
        private final HashMap<String, StringBuilder> _collectedTags;
        /**
         * Updated on every element start and never reset, so text events belong to the most
         * recently opened element.
         */
        private String _currentElement = "";
        /**
         * Marks a server-side error reply; TritonLoadHandler routes on it.
         */
        private boolean _isSyncError = false;
        private StringBuilder _errorMessage;

        public TritonXmlHandler(String[] expectedTags) {
            _expectedTags = expectedTags;
            _collectedTags = new HashMap<>(expectedTags.length);
        }

        public boolean isError() {
            return _isSyncError;
        }

        public String getErrorMessage() {
            // Returns null both when no messageText element was seen and when it was empty.
            if (_errorMessage != null && _errorMessage.length() > 0) return _errorMessage.toString();
            else return null;
        }

        /**
         * Returns an empty string for an expected tag that did not appear, and null for a key that
         * was not expected or when parsing never began.
         */
        public String getValue(String key) {
            StringBuilder value = _collectedTags.get(key);
            if (value != null) return value.toString();
            else return null;
        }

        /**
         * SAX may deliver one element's text in several pieces, so each piece is appended instead
         * of replacing the text before it.
         */
        public void characters(char[] ch, int start, int length) {
            if ("messageText".equals(_currentElement)) {
                _errorMessage.append(ch, start, length);
            } else if (_collectedTags.containsKey(_currentElement)) {
                _collectedTags.get(_currentElement).append(ch, start, length);
            }
        }

        /**
         * Resets the error flag and gives every expected tag a fresh, empty builder at the start
         * of each parse.
         */
        public void startDocument() {
            _isSyncError = false;
            for(String tag : _expectedTags) {
                _collectedTags.put(tag, new StringBuilder());
            }
        }

        /**
         * Matches on localName, which is also what characters compares against. A messageText
         * element starts a new error buffer, so only the text of the last one is kept.
         */
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            _currentElement = localName;
            if ("SynchError".equals(localName)) {
                _isSyncError = true;
            } else if ("messageText".equals(localName)) {
                _errorMessage = new StringBuilder();
            }
        }
    }

    /**
     * Turns the request result into one of two callbacks. A parsed reply containing SynchError
     * goes to onLoadError, like a network or parse failure, and every other parsed reply goes to
     * onLoadComplete.
     */
    private static abstract class TritonLoadHandler implements Response.Listener<DefaultHandler>, Response.ErrorListener {

        /**
         * Kept so the error path can still pass the handler, whose isError is false unless parsing
         * had reached a SynchError element.
         */
        private final TritonXmlHandler _handler;

        public TritonLoadHandler(TritonXmlHandler handler) {
            _handler = handler;
        }

        public void onResponse(DefaultHandler response) {
            // The parsed response is the handler given to the request, so the cast matches the
            // instance passed to call or callPost.
            TritonXmlHandler handler = (TritonXmlHandler)(response);
            if (handler.isError()) onLoadError(handler);
            else onLoadComplete(handler);
        }

        /**
         * Network and parse failures carry no parsed reply, so callers fall back to their own
         * message when isError is false.
         */
        public void onErrorResponse(VolleyError error) {
            onLoadError(_handler);
        }

        public abstract void onLoadComplete(TritonXmlHandler handler);
        public abstract void onLoadError(TritonXmlHandler handler);
    }
}
