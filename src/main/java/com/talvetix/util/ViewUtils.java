package com.talvetix.util;

import android.view.View;

public class ViewUtils {

    /**
     * A view id that clashes with no id of the app's resources.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
