// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: what happens to
// the ad an Adman loads and plays. Only the members the app calls.
package com.instreamatic.adman.event;

public class AdmanEvent {

    public enum Type {
        NONE, READY, FAILED, STARTED, COMPLETED
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    private final Type _type;

    public AdmanEvent(Type type) {
        _type = type;
    }

    public Type getType() {
        return _type;
    }
}
