/*
 * Runs one splash ad at a time for MainCommonActivity, choosing an interstitial, an ad-tag video,
 * or the app's own video or image ad from the settings' ad type. The active flag marks a running
 * ad, and callers queue follow-up work through isActive. Each completion path clears the flag,
 * calls activity.onSplashAdComplete, then runs and empties the queued runnables. Video ads return
 * through onActivityResult under request code 2455, where a RESULT_FIRST_USER result opens the
 * stored web link. Image ads end through the preroll dialog's close callback, and a timeout can
 * force the dialog closed.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.SplashAdSettings;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class SplashAdManager implements PrerollDialogFragment.PrerollDialogListener {

    private static final String TAG = "SplashAdManager";

    private final MainCommonActivity activity;
    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * manager.
     */
    private final Handler handler;

    /**
     * Link behind the video's button; onActivityResult uses it once and then clears it.
     */
    private String webLink;

    /**
     * Kept after loading and compared with the requested unit before any new load; cleared when
     * the ad is dismissed or fails.
     */
    private InterstitialAd interstitialAd;
    private PrerollDialogFragment prerollDialogFragment;
    private boolean active;

    /**
     * Completion callbacks wait for the running ad; each completion runs and clears them.
     */
    private final List<Runnable> onCompleteRunnables = new ArrayList<>(3);

    SplashAdManager(MainCommonActivity activity) {
        this.activity = activity;
        handler = new Handler();
    }

    private void dismissPrerollDialog() {
        if (prerollDialogFragment != null) {
            prerollDialogFragment.dismiss();
            prerollDialogFragment = null;
        }
    }

    /**
     * Timeout path: dismisses the image dialog after the configured seconds.
     */
    private final Runnable dismissRunnable = () -> dismissPrerollDialog();

    @Override
    public void onPrerollDialogClosed() {
        // Drops any pending timeout so it cannot dismiss a later dialog. Completion is posted so
        // it runs after the current callback returns.
        handler.removeCallbacks(dismissRunnable);
        prerollDialogFragment = null;
        handler.post(() -> {
            active = false;
            activity.onSplashAdComplete();
            for (final Runnable r : onCompleteRunnables) {
                r.run();
            }
            onCompleteRunnables.clear();
        });
    }

    /**
     * Returns whether an ad is running. onComplete is queued only in that case, so an idle caller
     * must run its own follow-up.
     */
    boolean isActive(Runnable onComplete) {
        if (active) {
            if (onComplete != null) {
                onCompleteRunnables.add(onComplete);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the ad type matches none of the three kinds, leaving the caller to go on
     * without an ad. The colors are stored without the hash, so "FF0000" becomes "#FF0000";
     * Color.parseColor throws IllegalArgumentException on anything it cannot parse.
     */
    boolean showSplashAd(AppConfig.Settings settings, boolean last) {
        SplashAdSettings splashAd = settings.splashAd;

        if (splashAd.isInterstitial()) {
            showInterstitialAd(splashAd.getAdUnit());
            return true;

        } else if (splashAd.isDfp()) {
            showDfpAd(splashAd.getLink());
            return true;

        } else if (splashAd.isQuavaren()) {
            int mainColor = Color.parseColor("#" + settings.mainColor);
            int mainText = Color.parseColor("#" + settings.mainText);
            showQuavarenAd(splashAd, mainColor, mainText, last);
            return true;

        } else {
            return false;
        }
    }

    void onActivityResult(int requestCode, int result) {
        if (requestCode == 2455) {
            Log.d(TAG, "back from video with result " + result);
            // Only a RESULT_FIRST_USER result opens the stored link, which is then cleared so it
            // opens once; any other result just ends the ad.
            if (result == Activity.RESULT_FIRST_USER) {
                if (webLink != null) {
                    openLink(webLink);
                    webLink = null;
                }
            }

            active = false;
            activity.onSplashAdComplete();
            for (Runnable r : onCompleteRunnables) r.run();
            onCompleteRunnables.clear();
        }
    }

    /**
     * Sets active before checking content; when neither video nor image applies, the ad completes
     * at once.
     */
    private void showQuavarenAd(SplashAdSettings splashAd, int mainColor, int mainTextColor, boolean last) {
        active = true;

        // First: Check for video link
        if (splashAd.getVideoLink() != null && !splashAd.getVideoLink().isEmpty()) {
            // Video with preroll
            if  (splashAd.getWebLink() != null && !splashAd.getWebLink().isEmpty()) {
                // Show weblink with video
                webLink = splashAd.getWebLink();
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(splashAd.getVideoLink()),
                        activity, VideoPlayerActivity.class);
                // Passes the link's label to the player, while the link itself stays here for
                // onActivityResult.
                i.putExtra("com.talvetix.BUTTON_TEXT", splashAd.getWebLinkText());

                activity.startActivityForResult(i, 2455);
            } else {
                // Just show video
                webLink = null;
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(splashAd.getVideoLink()),
                        activity, VideoPlayerActivity.class);

                // With no web link, a RESULT_FIRST_USER return opens nothing.
                activity.startActivityForResult(i, 2455);
            }
        } else if (splashAd.getImageLink() != null && !splashAd.getImageLink().isEmpty() && last) {
            // Image plus button
            if (prerollDialogFragment != null) {
                // A dialog still showing is dismissed without state checks before the new one
                // replaces the field.
                prerollDialogFragment.dismissAllowingStateLoss();
            }
            // Reached only when last is true; an image ad with last false falls through and
            // completes at once.
            prerollDialogFragment = PrerollDialogFragment.newInstance(splashAd.getImageLink(), true, mainColor, mainTextColor);
            prerollDialogFragment.setListener(this);

            prerollDialogFragment.show(activity.getSupportFragmentManager(), "splash ad");
            // Schedule timeout
            if (splashAd.getTimeout() > 0) {
                // The timeout is in seconds, so 5 posts the dismiss after 5000 ms. A value of 0 or
                // less leaves the dialog open until the user closes it.
                handler.postDelayed(dismissRunnable, (long) splashAd.getTimeout() * 1000);
            }
        } else {
            active = false;
            activity.onSplashAdComplete();
            for (Runnable r : onCompleteRunnables) r.run();
            onCompleteRunnables.clear();
        }
    }

    private void showDfpAd(String adTag) {
        // Clearing webLink means a button result from this video opens no earlier link.
        active = true;
        webLink = null;
        activity.startActivityForResult(VideoPlayerActivity.createDfpVideoIntent(activity, adTag), 2455);
    }

    private void showInterstitialAd(String adUnit) {
        active = true;
        // A load is started only when no ad is cached or the unit differs; the ad is shown from
        // onAdLoaded, and a shown ad is dropped when it closes, as it cannot show again.
        if (interstitialAd == null || !adUnit.equals(interstitialAd.getAdUnitId())) {
            InterstitialAd.load(activity, adUnit, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    Log.d(TAG, "onAdLoaded");
                    interstitialAd = ad;
                    // Content callbacks are set before show, so both dismissal and a show failure
                    // complete the splash.
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
                            Log.d(TAG, "onAdFailedToShowFullScreenContent: " + e.getCode() + " - " + e.getMessage());
                            // A failed show drops the ad and completes the splash the same way a
                            // dismissal does.
                            interstitialAd = null;
                            active = false;
                            activity.onSplashAdComplete();
                            for (Runnable r : onCompleteRunnables) r.run();
                            onCompleteRunnables.clear();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(TAG, "onAdShowedFullScreenContent");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d(TAG, "onAdDismissedFullScreenContent");
                            interstitialAd = null;
                            active = false;
                            activity.onSplashAdComplete();
                            for (Runnable r : onCompleteRunnables) r.run();
                            onCompleteRunnables.clear();
                        }
                    });
                    ad.show(activity);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError e) {
                    Log.d(TAG, "onAdFailedToLoad: " + e.getCode() + " - " + e.getMessage());
                    // On a load failure the splash completes at once, so the app goes on without
                    // the ad.
                    interstitialAd = null;
                    active = false;
                    activity.onSplashAdComplete();
                    for (Runnable r : onCompleteRunnables) r.run();
                    onCompleteRunnables.clear();
                }
            });
        }
    }

    /**
     * Routes a link by scheme. A mailto link becomes a send intent carrying its recipient, cc,
     * subject and body, and a tel link opens the dialer. Anything else is routed by its guessed
     * MIME type. Most branches ignore a missing handler.
     */
    private void openLink(String link) {
        if (MailTo.isMailTo(link)) {
            final MailTo mt = MailTo.parse(link);

            Intent intent = new Intent(Intent.ACTION_SEND);
            if(mt.getTo() != null){
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            }
            intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            if (mt.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
            }

            // The message/rfc822 type narrows the send targets to apps that accept email.
            intent.setType("message/rfc822");
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }

        } else if (link.startsWith("tel:")) {
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }

        } else {
            // Link type is guessed from its file extension; with no known type it opens as a page.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(link));
            if (type != null) {
                // An mp4 extension, for example, maps to video/mp4 and opens in the in-app player;
                // audio opens externally with its normalized type.
                if (type.startsWith("video/")) {
                    Intent i = new Intent(activity, VideoPlayerActivity.class);
                    i.setData(Uri.parse(link));
                    activity.startActivity(i);
                } else if (type.startsWith("audio/")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(link), Intent.normalizeMimeType(type));
                    try {
                        activity.startActivity(i);
                    } catch (ActivityNotFoundException ignored) {
                    }
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        activity.startActivity(i);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            } else {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }
}
