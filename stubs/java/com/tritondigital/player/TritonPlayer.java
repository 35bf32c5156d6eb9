// Stand-in for the Triton Digital player SDK, which no registry serves: plays a station's stream
// with ExoPlayer over OkHttp from the stand-in server (<wallaby_server>/triton/<mount>) and turns
// the stream's ICY titles into cue points: "artist - title" is a track cue, "ad:<link>" an ad cue
// whose link (may be empty) is the custom_scast_1 value. Only the members the app calls.
package com.tritondigital.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import okhttp3.OkHttpClient;

public class TritonPlayer extends MediaPlayer implements Player.Listener {

    public static final String SETTINGS_STATION_MOUNT = "station_mount";
    public static final String SETTINGS_STATION_BROADCASTER = "station_broadcaster";
    public static final String SETTINGS_STATION_NAME = "station_name";
    public static final String SETTINGS_ADVERTISING_ID = "advertising_id";

    private final Context _context;
    private final Uri _streamUri;
    private SimpleExoPlayer _player;

    /**
     * This stub reads only the station mount and the advertising ID from settings and ignores the
     * station broadcaster and name, which the SDK's player takes from the same bundle.
     */
    public TritonPlayer(Context context, Bundle settings) {
        _context = context;
        String server = context.getString(context.getResources().getIdentifier("wallaby_server", "string", context.getPackageName()));
        Uri.Builder builder = Uri.parse(server).buildUpon().appendPath("triton").appendPath(settings.getString(SETTINGS_STATION_MOUNT));
        String advertisingId = settings.getString(SETTINGS_ADVERTISING_ID);
        if (advertisingId != null) {
            builder.appendQueryParameter("adid", advertisingId);
        }
        _streamUri = builder.build();
    }

    public void play() {
        if (_player == null) {
            _player = new SimpleExoPlayer.Builder(_context)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(new OkHttpDataSourceFactory(new OkHttpClient(), null)))
                    .build();
            _player.addListener(this);
        }
        _player.setMediaItem(MediaItem.fromUri(_streamUri));
        _player.prepare();
        _player.setPlayWhenReady(true);
        setState(STATE_CONNECTING, 0);
    }

    public void stop() {
        if (_player != null) {
            _player.stop();
        }
        setState(STATE_STOPPED, 0);
    }

    public void release() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
        setState(STATE_RELEASED, 0);
    }

    public void setVolume(float volume) {
        if (_player != null) {
            _player.setVolume(volume);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) {
            setState(STATE_PLAYING, 0);
        } else if (state == Player.STATE_BUFFERING) {
            setState(STATE_CONNECTING, 0);
        } else if (state == Player.STATE_ENDED) {
            setState(STATE_STOPPED, 0);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        setState(STATE_ERROR, ERROR_CONNECTION);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof IcyInfo && ((IcyInfo) metadata.get(i)).title != null) {
                sendCuePoint(cuePointFor(((IcyInfo) metadata.get(i)).title));
            }
        }
    }

    private static Bundle cuePointFor(String title) {
        Bundle cuePoint = new Bundle();
        cuePoint.putLong("cue_time_start", System.currentTimeMillis());
        if (title.startsWith("ad:")) {
            cuePoint.putString("cue_type", "ad");
            cuePoint.putString("custom_scast_1", title.substring(3));
        } else {
            int index = title.indexOf(" - ");
            cuePoint.putString("cue_type", "track");
            cuePoint.putString("track_artist_name", index < 0 ? "" : title.substring(0, index));
            cuePoint.putString("cue_title", index < 0 ? title : title.substring(index + 3));
        }
        return cuePoint;
    }
}
