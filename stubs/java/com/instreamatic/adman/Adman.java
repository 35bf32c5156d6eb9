// Stand-in for the Instreamatic Adman SDK (voice ads), which no registry serves: the ad player
// that loads and plays one ad for a site and player. Only the members the app calls; the ads
// answer no fill (a NONE event).
package com.instreamatic.adman;

import android.content.Context;

import com.instreamatic.adman.event.AdmanEvent;

import java.util.ArrayList;
import java.util.List;

public class Adman {

    private final List<AdmanEvent.Listener> _listeners = new ArrayList<>();

    public Adman(Context context, AdmanRequest request) {
    }

    /** Adds a part of the ad's presentation: its voice answers or its view. */
    public void bindModule(Object module) {
    }

    public void unbindModule(Object module) {
    }

    public void addListener(AdmanEvent.Listener listener) {
        _listeners.add(listener);
    }

    /** Loads an ad: there is none to play. */
    public void preload() {
        for (AdmanEvent.Listener listener : new ArrayList<>(_listeners)) {
            listener.onAdmanEvent(new AdmanEvent(AdmanEvent.Type.NONE));
        }
    }

    public void sendCanShow() {
    }

    public void start() {
    }

    public void skip() {
    }

    public void reset() {
    }
}
