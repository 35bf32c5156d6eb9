/*
 * Declares three overloads that start a Google Play services resolution flow for a fragment, one
 * for each kind of failure object, with a request code that identifies the result.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public interface PlayServicesSupportProvider {
    /**
     * Any of the overloads may throw SendIntentException when the resolution intent cannot be
     * sent.
     */
    void startResolutionForResult(Fragment fragment, ConnectionResult connectionResult, int requestCode) throws IntentSender.SendIntentException;
    void startResolutionForResult(Fragment fragment, Status status, int requestCode) throws IntentSender.SendIntentException;
    void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode) throws IntentSender.SendIntentException;
}
