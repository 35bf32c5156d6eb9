/*
 * Starts the Urban Airship push service when the app is created, restores the user's saved push
 * choice from private preferences, and routes opened notifications to PushLaunchReceiver. The
 * interface methods report and change push state, and each change is written back to the same
 * preference so it survives restarts. When the default config is invalid, push stays off and the
 * setter does nothing.
 */
package com.talvetix.template;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvetix.util.SharedPreferencesEditorWrapper;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class MyApplication extends Application implements IPushManager
{
	private static final String PREFS_NAME = "pushprefs";
	private static final String PREFS_PUSH_ENABLED = "pushEnabled";

	/**
	 * Set only in onCreate; it guards every push call so that none reaches a service that was
	 * never started.
	 */
	private boolean _hasPushNotifications = false;
	
    @Override
    public void onCreate() 
    {
    	super.onCreate();
        // Set up airship push.
		AirshipConfigOptions opts = AirshipConfigOptions.loadDefaultOptions(this);
		if (opts.isValid())
		{
			_hasPushNotifications = true;
			UAirship.takeOff(MyApplication.this, opts);

			// set user preference for push notifications.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Defaults to true, so push starts enabled until the user turns it off.
			boolean push = settings.getBoolean(PREFS_PUSH_ENABLED, true);
			if (push)
				PushManager.enablePush();
			else
				PushManager.disablePush();
			

			PushManager.shared().setIntentReceiver(PushLaunchReceiver.class);
		}
    }

	@Override
	public boolean hasPushNotifications()
	{
		return _hasPushNotifications;
	}
	
	@Override
	public boolean pushNotificationsEnabled()
	{
		return _hasPushNotifications && PushManager.shared().getPreferences().isPushEnabled();
	}
	
	@Override
	public void setPushNotificationsEnabled(boolean bVal)
	{
		if (_hasPushNotifications) 
		{
			if(bVal)
				PushManager.enablePush();
			else
				PushManager.disablePush();
			
			SharedPreferencesEditorWrapper editor = new SharedPreferencesEditorWrapper(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit());
			editor.putBoolean(PREFS_PUSH_ENABLED, bVal).apply();
		}
	}
}
