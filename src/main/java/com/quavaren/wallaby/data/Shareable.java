package com.quavaren.wallaby.data;

/**
 * Something the app can share as text with a link (see ShareUtil).
 */
public interface Shareable {

    String getFullMessage();

    String getLink();

    /**
     * Null to use the app's own subject.
     */
    String getSubject();
}
