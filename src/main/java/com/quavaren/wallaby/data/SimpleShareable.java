package com.quavaren.wallaby.data;

/**
 * A message and link to share, e.g. the song that is playing.
 */
public class SimpleShareable implements Shareable {

    private final String _message;
    private final String _link;
    private final boolean _isMessageSubject;

    /**
     * @param isMessageSubject whether the message is also the subject; if not, the app's own
     *                         subject is used
     */
    public SimpleShareable(String message, String link, boolean isMessageSubject) {
        _message = message;
        _link = link;
        _isMessageSubject = isMessageSubject;
    }

    @Override
    public String getFullMessage() {
        return _message;
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public String getSubject() {
        return _isMessageSubject ? _message : null;
    }
}
