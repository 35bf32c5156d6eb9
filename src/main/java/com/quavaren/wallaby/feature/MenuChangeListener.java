package com.quavaren.wallaby.feature;

/**
 * Told by the host when a menu item is chosen.
 */
public interface MenuChangeListener {

    void onMenuChange(Feature selected);
}
