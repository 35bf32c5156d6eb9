/*
 * Exposes push availability, enabled state, and a toggle for it.
 */
package com.talvetix.template;

public interface IPushManager
{
	public boolean hasPushNotifications();
	public boolean pushNotificationsEnabled();
	public void setPushNotificationsEnabled(boolean bVal);
}
