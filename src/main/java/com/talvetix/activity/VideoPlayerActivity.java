package com.talvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavaren.wallaby.R;

/**
 * Plays the video of the intent's data full screen and finishes with RESULT_OK when it ends. With
 * a "com.talvetix.BUTTON_TEXT" extra a button with that text shows over the video; pressing it
 * ends the video with RESULT_FIRST_USER. A playback error finishes with RESULT_CANCELED.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private static final String TAG = "VideoPlayerActivity";
    private static final String EXTRA_BUTTON_TEXT = "com.talvetix.BUTTON_TEXT";
    private static final String EXTRA_DFP_AD_TAG = "com.talvetix.DFP_AD_TAG";

    /**
     * An intent that plays the video ad of a DFP ad tag. The app has no video ad SDK, so such an
     * intent ends at once with RESULT_CANCELED, as for a tag that served no ad.
     */
    public static Intent createDfpVideoIntent(Context context, String adTagUrl) {
        return new Intent(context, VideoPlayerActivity.class).putExtra(EXTRA_DFP_AD_TAG, adTagUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        if (getIntent().hasExtra(EXTRA_DFP_AD_TAG)) {
            Log.d(TAG, "no video ad for " + getIntent().getStringExtra(EXTRA_DFP_AD_TAG));
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
        if (buttonText != null) {
            Button button = findViewById(R.id.videoPlayerButton);
            button.setText(buttonText);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                setResult(RESULT_FIRST_USER);
                finish();
            });
        }

        VideoView videoView = findViewById(R.id.videoPlayerVideo);
        videoView.setOnCompletionListener(mp -> {
            setResult(RESULT_OK);
            finish();
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "playback error " + what + "/" + extra + " for " + getIntent().getData());
            finish();
            return true;
        });
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }
}
