/*
 * Chooses Jacapush as the push provider when a client-key string resource exists, and otherwise
 * reports NONE. After the stored preference is updated, it also forwards enable and disable
 * changes to Jacapush.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.quavaren.push.Jacapush;

public class WallabyApplication extends WallabyCommonApplication {

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        super.setPushMessagingEnabled(enabled);
        // Jacapush is told only when startup chose it; with NONE, only the stored preference
        // changes.
        if (getPushMessagingProvider() == PushProvider.JACAPUSH) {
            Jacapush.getInstance().setEnabled(enabled);
        }
    }

    @Override
    protected PushProvider initializePush(boolean enabled) {
        String packageName = getPackageName();
        // Initialize JACAPUSH if the client key exists
        int clientKey = getResources().getIdentifier("settings_jacapush_client", "string", packageName);
        if (clientKey != 0) {
            Log.d("WallabyApplication", "initializePush: " + clientKey);
            // When present, an alternate package name replaces the one passed to the builder. The
            // base-URL lookup below still uses the real package name.
            int altPackageNameKey = getResources().getIdentifier("settings_alternate_package_name", "string", packageName);
            if (altPackageNameKey != 0) {
                packageName = getString(altPackageNameKey);
            }
            Jacapush.Builder builder = new Jacapush.Builder(this, packageName, getString(clientKey));
            builder.packageName(packageName);
            int baseUrlKey = getResources().getIdentifier("settings_jacapush_base_url", "string", getPackageName());
            if (baseUrlKey != 0) {
                builder.baseUrl(getString(baseUrlKey));
            }
            Jacapush.initialize(builder);
            // Applies the enabled flag read from preferences right after initialization.
            Jacapush.getInstance().setEnabled(enabled);
            return PushProvider.JACAPUSH;
        }
        Log.d("WallabyApplication", "initializePush: no client key");
        return PushProvider.NONE;
    }

}
