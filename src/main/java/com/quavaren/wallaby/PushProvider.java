package com.quavaren.wallaby;

/**
 * The push service the application set up, NONE when it has none.
 */
public enum PushProvider {
    NONE,
    JACAPUSH
}
