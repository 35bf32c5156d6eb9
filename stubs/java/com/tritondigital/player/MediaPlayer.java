// Stand-in for the Triton Digital player SDK, which no registry serves: the player base the app's
// playback service listens to (states, errors, cue points). Only the members the app calls.
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_RELEASED = 5;

    /** The only error the stand-in reports: the station's stream could not be played. */
    static final int ERROR_CONNECTION = 1;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    private OnCuePointReceivedListener _cuePointListener;
    private OnStateChangedListener _stateListener;
    private int _state = STATE_STOPPED;
    private int _errorCode;

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_CONNECTION ? "Connection failed" : "Unknown error";
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _cuePointListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _stateListener = listener;
    }

    public int getState() {
        return _state;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    /** Moves to a new state (with its error code, 0 for none) and tells the listener once. */
    void setState(int state, int errorCode) {
        _errorCode = errorCode;
        if (state != _state) {
            _state = state;
            if (_stateListener != null) {
                _stateListener.onStateChanged(this, state);
            }
        }
    }

    void sendCuePoint(Bundle cuePoint) {
        if (_cuePointListener != null) {
            _cuePointListener.onCuePointReceived(this, cuePoint);
        }
    }
}
