// Stand-in for Firebase Cloud Messaging's message (firebase-messaging is not in the build): the
// data of a delivered message, read from the string extras of the delivering intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> _data = new HashMap<>();

    RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    _data.put(key, extras.getString(key));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return _data;
    }
}
