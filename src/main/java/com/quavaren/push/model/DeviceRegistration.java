/*
 * Immutable holder of the five values sent when a device registers. It has no getters; toString
 * prints all five, the token included.
 */
package com.quavaren.push.model;

/**
 * Body of the device registration call.
 */
public class DeviceRegistration {
    private final String packageName;
    private final String versionName;
    private final String token;
    private final String deviceId;
    private final String deviceType;

    public DeviceRegistration(String packageName, String versionName, String token, String deviceId,
                              String deviceType) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "DeviceRegistration{packageName=" + packageName + ", versionName=" + versionName
                + ", token=" + token + ", deviceId=" + deviceId + ", deviceType=" + deviceType + "}";
    }
}
