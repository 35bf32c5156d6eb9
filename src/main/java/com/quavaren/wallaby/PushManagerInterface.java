package com.quavaren.wallaby;

/**
 * Lets callers query the push provider and toggle push messaging without depending on it.
 */
public interface PushManagerInterface {

    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);
}
