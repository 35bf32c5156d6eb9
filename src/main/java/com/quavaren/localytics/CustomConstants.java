package com.quavaren.localytics;

/**
 * Class of static values that are set by the developer to customize the behavior of certain aspects of this SDK.
 */
public class CustomConstants {

    //---------------------< customize values here >------------------------

    public static final boolean IS_LOGGABLE = false;

    /**
     * Checked against elapsed idle time; 3900000 ms is 65 minutes, so a gap just over an hour
     * still counts as one session.
     */
    public static final long SESSION_EXPIRATION = 3900000; // an hour and five minutes in milliseconds

    public static final boolean USE_HTTPS = true;  // REST call using HTTPS if true

    //---------------------</ customize values here >------------------------


    private CustomConstants() {
        // Throwing here keeps reflection from creating an instance, not just the private modifier.
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

}
