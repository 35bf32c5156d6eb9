// Stand-in for the Urban Airship SDK, which no registry serves: a push names its actions as keys of
// its extras.
package com.urbanairship.actions;

import android.os.Bundle;

public class ActionUtils {

    /**
     * True when the push's extras hold at least one of the named actions.
     */
    public static boolean containsRegisteredActions(Bundle extras, String... actionNames) {
        if (extras != null) {
            for (String name : actionNames) {
                if (extras.containsKey(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
