package com.talvetix.util;

import java.util.Locale;

public class Formats {

    /**
     * A play time as m:ss, or h:mm:ss from one hour on, e.g. 83000 gives "1:23".
     */
    public static String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
