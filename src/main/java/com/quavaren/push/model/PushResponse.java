package com.quavaren.push.model;

/**
 * The server's answer to registration, subscription and event calls.
 */
public class PushResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
