/*
 * Shows one banner ad inside a container that fills its parent, either through a Google Mobile Ads
 * AdView or by fetching HTML with Volley and rendering it in a WebView. The host activity must
 * implement FeatureSupportInterface, VolleyProvider and EventTrackerInterface, and onAttach reads
 * the BannerAd from the arguments and turns its refresh rate into milliseconds. That value picks
 * the reload policy: a positive value reloads on a Handler timer while resumed, zero or negative
 * loads once in onActivityCreated, and negative also reloads on each menu change. For web ads the
 * next tick is posted from the Volley response or error callback, so only one request cycle runs
 * at a time. Ad clicks are logged, and web links open in a content fragment or an external
 * activity.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.talvetix.view.AlertDialogFragment;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;

public class BannerAdFragment extends Fragment
        implements Response.Listener<String>, Response.ErrorListener, MenuChangeListener {

    private static final String TAG = BannerAdFragment.class.getSimpleName();

    /**
     * Supplies the random integer passed to getLink for each web request.
     */
    @SuppressLint("TrulyRandom")
    private final SecureRandom _randomGenerator = new SecureRandom();
    /**
     * Filled from the default display in onAttach and used to size the ad; it stays zeroed if no
     * activity is available then.
     */
    private final DisplayMetrics _displayMetrics = new DisplayMetrics();

    /**
     * Bound to the Looper of the thread that constructs the fragment; every refresh is posted
     * through it.
     */
    private final Handler _handler = new Handler();
    private FrameLayout _adContainer;
    private BannerAd _feature;

    // If using Google ads
    private AdView _googleAdView;

    private FeatureSupportInterface _featureSupport;
    private EventTrackerInterface _eventTracker;
    private VolleyProvider _volleyProvider;
    /**
     * Looked up on the first web request and reused for later ones.
     */
    private String _ipAddress;
    private WebView _webView;
    /**
     * The sign selects the reload policy, e.g. a refresh rate of 30 gives 30000, so the ad reloads
     * every 30 seconds.
     */
    private long _refreshMilliseconds = 0;
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any other queued post of this runnable first keeps at most one scheduled
            // refresh pending.
            _handler.removeCallbacks(this);
            refresh();

            // Web ads schedule their next refresh once the response arrives.
            if (_refreshMilliseconds > 0 && _feature.getAdProvider() != BannerAd.AdProvider.LIVE_247) {
                // Only Google ads re-arm here, so they reload every interval for as long as the
                // fragment stays resumed.
                _handler.postDelayed(this, _refreshMilliseconds);
            }
        }
    };

    /**
     * The argument key must match the one read in onAttach.
     */
    public static BannerAdFragment newInstance(BannerAd feature) {
        BannerAdFragment bannerAdFragment = new BannerAdFragment();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("com.quavaren.wallaby.feature", feature);
        bannerAdFragment.setArguments(bundle);
        return bannerAdFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If any one of the three casts fails, the error is rethrown with a message naming all the
        // required interfaces.
        try {
            _featureSupport = (FeatureSupportInterface)context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(context.toString() + " must implement "
                    + FeatureSupportInterface.class.getSimpleName()
                    + ", " + VolleyProvider.class.getSimpleName()
                    + ", and " + EventTrackerInterface.class.getSimpleName());
        }

        // Missing arguments or a missing feature stop the fragment at once, because every later
        // step reads _feature.
        _feature = getArguments() != null ? getArguments().<BannerAd>getParcelable("com.quavaren.wallaby.feature") : null;
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        // Zero disables the timer; a negative rate such as -1 gives -1000, which switches to
        // menu-driven reloads.
        _refreshMilliseconds = _feature.getRefreshRate() * 1000;

        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without a context no views are created, and _adContainer stays null.
        if (getContext() == null) {
            return null;
        }

        _adContainer = new FrameLayout(getContext());
        _adContainer.setBackgroundColor(FeatureColors.getColorOrDefault(_feature.getColors().getBackground(), Color.WHITE));

        // The container fills its parent in both directions; the ad itself is centered inside it.
        ViewGroup.LayoutParams adContainerLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Any other provider adds no child, which leaves only the colored background.
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                createGoogleView();
                if (_googleAdView != null) {
                    addAdToView(_googleAdView);
                }

                break;

            case LIVE_247:
                createWebView();
                addAdToView(_webView);

                break;
        }

        _adContainer.setLayoutParams(adContainerLayoutParams);

        return _adContainer;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a positive rate the first load comes from the post in onResume instead, so loading
        // here as well would fetch the ad twice.
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                if (_googleAdView != null && _refreshMilliseconds <= 0) {
                    _googleAdView.loadAd(new AdRequest.Builder().build());
                }

                break;

            case LIVE_247:
                if (_refreshMilliseconds <= 0) {
                    startWebRequest();
                }

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_googleAdView != null) {
            _googleAdView.resume();
        }

        // Posted at once so the first load happens on resume; for web ads the next ticks come from
        // onResponse and onErrorResponse.
        if (_refreshMilliseconds > 0) {
            _handler.post(_refreshRunnable);
        } else if (_refreshMilliseconds < 0) {
            // Paired with the unregister call in onPause, so menu changes reload the ad only while
            // the fragment is resumed.
            _featureSupport.registerMenuChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_googleAdView != null) {
            _googleAdView.pause();
        }

        // Removing the callback stops both the timer and any refresh still queued from a response;
        // a response still in flight schedules none, so nothing reloads while paused.
        _handler.removeCallbacks(_refreshRunnable);

        if (_refreshMilliseconds < 0) {
            _featureSupport.unregisterMenuChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_googleAdView != null) {
            _googleAdView.destroy();
        }

        // Cancelling by this tag keeps Volley from delivering a late response to the destroyed
        // fragment.
        RequestQueue requestQueue = _volleyProvider.getRequestQueue();
        requestQueue.cancelAll(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Uses -1 when the error has no HTTP response, as with a timeout or no connection.
        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        Log.e(TAG, error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
        // Keeps the web refresh cycle alive after a failure; the isResumed check stops it
        // re-arming while paused, and onResume restarts it.
        if (_refreshMilliseconds > 0 && isResumed()) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }

    @Override
    public void onResponse(String response) {
        // Wraps the returned fragment in a minimal page that resets all margins and padding, so
        // the ad fills its frame exactly.
        _webView.loadDataWithBaseURL(null,
                "<html><head><style>* {margin:0;padding:0;}</style></head><body>" + response + "</body></html>",
                "text/html", "UTF-8", null);

        if (_refreshMilliseconds > 0 && isResumed()) {
            _handler.postDelayed(_refreshRunnable, _refreshMilliseconds);
        }
    }

    @Override
    public void onMenuChange(Feature feature) {
        // Reload the ad whenever the menu selection changes.
        _handler.removeCallbacks(_refreshRunnable);
        // With a negative rate the runnable only reloads, because its re-arm check needs a
        // positive interval.
        _handler.post(_refreshRunnable);
    }

    private void logAdClick() {
        _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature.getName());
    }

    /**
     * Dispatches a single reload to the provider; any other provider does nothing.
     */
    private void refresh() {
        switch (_feature.getAdProvider()) {
            case GOOGLE:
                if (_googleAdView != null) {
                    _googleAdView.loadAd(new AdRequest.Builder().build());
                }

                break;

            case LIVE_247:
                startWebRequest();
                break;
        }
    }

    private void startWebRequest() {
        RequestQueue requestQueue = _volleyProvider.getRequestQueue();
        // Cancelling earlier requests leaves only one outstanding, so a slow older response never
        // overwrites a newer ad.
        requestQueue.cancelAll(this);

        if (_ipAddress == null) {
            _ipAddress = getIpAddress();
        }
        String url = _feature.getLink(String.valueOf(_randomGenerator.nextInt()), _ipAddress);

        RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
        if (registrationClient != null) {
            url = registrationClient.processWebLink(url);
        }

        StringRequest stringRequest = new StringRequest(url, this, this);

        // The tag lets cancelAll(this) here and in onDestroy reach this request.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    private void createGoogleView() {
        if (getContext() == null) {
            return;
        }

        _googleAdView = new AdView(getContext());
        _googleAdView.setAdUnitId(_feature.getAdUnit());
        // A feature height of 100 selects the 320x100 large banner; any other height gets the
        // standard 320x50 banner.
        _googleAdView.setAdSize(_feature.getHeight(null) == 100 ? AdSize.LARGE_BANNER : AdSize.BANNER);

        // Opening the ad overlay counts as a click for event logging.
        _googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                logAdClick();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {

        // requireContext is expected to succeed here, since onCreateView returns early without a
        // context.
        _webView = new WebView(requireContext());

        WebSettings webSettings = _webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // A null link is swallowed, so nothing opens and no click is logged.
                if (link == null) {
                    return true;
                }

                logAdClick();

                RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
                if (registrationClient != null) {
                    link = registrationClient.processWebLink(link);
                }

                // The link opens in-app only when the display type is not EXTERNAL and it begins
                // with "http", in any case and including https; a "tel:" link goes to ACTION_VIEW.
                if (_feature.getContentDisplayType() != Feature.DetailDisplayType.EXTERNAL
                        && link.toLowerCase(Locale.US).startsWith("http")) {
                    FeatureColors colors = _feature.getColors();
                    _featureSupport.showFeatureContentFragment(BannerAdFragment.this,
                            _feature, _feature.getContentDisplayType(), WebLinkFragment.newInstance(link,
                                    colors.getBackground(), colors.getForeground()));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Reached when no installed app handles the link; a dialog is shown
                        // instead of crashing.
                        _featureSupport.showFeatureDialogFragment(_feature,
                                AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false));
                    }
                }

                // Returning true keeps the WebView from navigating itself, so the banner goes on
                // showing the ad.
                return true;
            }
        });
    }

    private void addAdToView(View adView) {
        // The width comes from a dimension resource and the height from the feature at the
        // measured density, and the ad is centered in the container.
        int adWidth = getResources().getDimensionPixelSize(R.dimen.feature_banner_ad_web_width);
        int adHeight = _feature.getHeight(_displayMetrics);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.CENTER);
        addAdToView(adView, layoutParams);
    }

    private void addAdToView(View adView, FrameLayout.LayoutParams adLayoutParams) {
        // Clearing the container first keeps at most one ad child in it.
        _adContainer.removeAllViews();
        _adContainer.addView(adView, adLayoutParams);
    }

    private static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();

                    if (address instanceof Inet6Address || address.isLoopbackAddress()) {
                        continue;
                    }

                    return address.getHostAddress();
                }
            }
        } catch (SocketException exception) {
            Log.e(TAG, "SocketException getting IP address: " + exception.getMessage(), exception);
        }
        return "0.0.0.0";
    }
}
