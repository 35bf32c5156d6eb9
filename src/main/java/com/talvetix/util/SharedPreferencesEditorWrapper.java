/*
 * Wraps a SharedPreferences.Editor so puts can be chained; each put goes straight to the wrapped
 * editor, and nothing is stored until apply() passes them on.
 */
package com.talvetix.util;

import android.content.SharedPreferences;

/**
 * Chains puts on a SharedPreferences.Editor and writes them with apply().
 */
public class SharedPreferencesEditorWrapper {

    private final SharedPreferences.Editor _editor;

    public SharedPreferencesEditorWrapper(SharedPreferences.Editor editor) {
        _editor = editor;
    }

    public SharedPreferencesEditorWrapper putBoolean(String key, boolean value) {
        _editor.putBoolean(key, value);
        return this;
    }

    public void apply() {
        _editor.apply();
    }
}
