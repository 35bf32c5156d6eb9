// Stand-in for the Triton Digital player SDK, which no registry serves: the history of a station's
// cue points from Triton's servers. Only the members the app calls; the stand-in's history is empty.
package com.tritondigital.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class CuePointHistory {

    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory history, List<Bundle> cuePoints);

        void onCuePointHistoryFailed(CuePointHistory history, int errorCode);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private CuePointHistoryListener _listener;

    public static String debugErrorToStr(int errorCode) {
        return "Unknown error";
    }

    public void setListener(CuePointHistoryListener listener) {
        _listener = listener;
    }

    public void setCueTypeFilter(String cueType) {
    }

    public void setMaxItems(int maxItems) {
    }

    public void setMount(String mount) {
    }

    /** Answers, on the main thread as a loaded history would, with no cue points. */
    public void request() {
        _handler.post(() -> {
            if (_listener != null) {
                _listener.onCuePointHistoryReceived(this, Collections.emptyList());
            }
        });
    }

    public void cancelRequest() {
        _handler.removeCallbacksAndMessages(null);
    }
}
