package com.quavaren.registration;

import com.android.volley.RequestQueue;

/**
 * What a RegistrationClient needs from its host activity.
 */
public interface RegistrationFeatureProvider {

    RequestQueue getRequestQueue();

    /**
     * A login screen has been put up.
     */
    void loginStarted();

    /**
     * The login screen has gone.
     */
    void loginFinished(boolean isLoggedIn);

    /**
     * The session is ready; with shouldPromptUser the host shows the welcome screen.
     */
    void onSessionStarted(boolean shouldPromptUser);

    void onSessionError(String message);

    void showWebsite(String url, int foregroundColor, int backgroundColor);
}
