package com.quavaren.push.model;

/**
 * Loading state of the topic list.
 */
public enum Status {
    NONE,
    LOADING,
    ERROR
}
