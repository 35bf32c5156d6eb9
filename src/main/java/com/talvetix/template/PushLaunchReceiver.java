/*
 * Handles Urban Airship notification-opened broadcasts. When the notification carries none of the
 * three activity-opening actions, it looks up the app's launch intent and starts it.
 */
package com.talvetix.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.urbanairship.actions.ActionUtils;

public class PushLaunchReceiver extends BroadcastReceiver 
{
	private static final String[] ACTIVITY_ACTIONS = {"deep_link_action", "open_external_url_action", "landing_page_action"};
	
	
	public PushLaunchReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if ("com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction()))
		{
			if (!ActionUtils.containsRegisteredActions(intent.getExtras(), ACTIVITY_ACTIONS))
			{
				// if the notification doesn't carry an action that opens an activity,
				// then open the app's launch activity.
				Intent mainIntent = null;
				// If the lookup fails, mainIntent stays null and the app is simply not opened.
				try
				{
					PackageManager pm = context.getPackageManager();
					mainIntent = pm.getLaunchIntentForPackage(context.getPackageName());
				}
				catch (Exception e)
				{
					// do nothing
				}
			
				if (mainIntent != null)
				{
					// Needed because a receiver's context is not an activity, so starting one
					// requires a new task.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mainIntent);
				}
			}
		}
	}
}
