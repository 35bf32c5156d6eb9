/*
 * Builds argument bundles holding a URL and its colours; onCreateView then loads that URL into a
 * WebView with JavaScript and DOM storage enabled. A WebViewClient shows the progress bar from
 * each page start to its finish and watches navigation. When a redirect prefix was given and the
 * hosting activity exists, a link starting with it is returned to that activity as a RESULT_OK
 * extra and the activity finishes. Only the five-argument createArguments sets a prefix;
 * newInstance never does, so its pages navigate freely.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows a web page in the app, on the feature's background with a progress indicator in its
 * foreground colour. With a redirect prefix, the first link starting with it is not loaded: the
 * hosting activity finishes with RESULT_OK and that link in the result extra.
 */
public class WebLinkFragment extends Fragment {

    private static final String ARG_URL = "com.quavaren.wallaby.URL";
    private static final String ARG_BACKGROUND = "com.quavaren.wallaby.BACKGROUND";
    private static final String ARG_FOREGROUND = "com.quavaren.wallaby.FOREGROUND";
    private static final String ARG_REDIRECT_PREFIX = "com.quavaren.wallaby.REDIRECT_PREFIX";
    private static final String ARG_RESULT_EXTRA = "com.quavaren.wallaby.RESULT_EXTRA";

    /**
     * Null colours fall back to a white page and black progress indicator.
     */
    public static Bundle createArguments(String url, Integer background, Integer foreground) {
        Bundle args = new Bundle(3);
        args.putString(ARG_URL, url);
        // Colours are stored as plain ints, so a null colour must be replaced before it is put.
        args.putInt(ARG_BACKGROUND, background != null ? background : Color.WHITE);
        args.putInt(ARG_FOREGROUND, foreground != null ? foreground : Color.BLACK);
        return args;
    }

    /**
     * Adds the redirect prefix and the extra name under which the matched link is returned to the
     * hosting activity.
     */
    public static Bundle createArguments(String url, Integer background, Integer foreground, String redirectPrefix, String resultExtraName) {
        Bundle args = createArguments(url, background, foreground);
        args.putString(ARG_REDIRECT_PREFIX, redirectPrefix);
        args.putString(ARG_RESULT_EXTRA, resultExtraName);
        return args;
    }

    public static WebLinkFragment newInstance(String url, Integer background, Integer foreground) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, background, foreground));
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_link, container, false);
        Bundle args = requireArguments();
        // Absent for bundles from the three-argument createArguments, leaving redirectPrefix null
        // so that every link loads in place.
        final String redirectPrefix = args.getString(ARG_REDIRECT_PREFIX);
        final String resultExtra = args.getString(ARG_RESULT_EXTRA);

        root.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        final ProgressBar progress = root.findViewById(R.id.webLinkProgress);
        // Tints the indeterminate spinner with the foreground colour.
        progress.setIndeterminateTintList(ColorStateList.valueOf(args.getInt(ARG_FOREGROUND)));

        WebView webView = root.findViewById(R.id.webLinkWebView);
        // The WebView gets the same background so the page area matches the root before content
        // paints.
        webView.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs at every page start, including navigations inside the WebView;
                // onPageFinished hides the bar again.
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Activity activity = getActivity();
                if (redirectPrefix != null && url.startsWith(redirectPrefix) && activity != null) {
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra(resultExtra, url));
                    activity.finish();
                    // true keeps the WebView from loading the redirect link.
                    return true;
                }
                // false lets the WebView load the link itself.
                return false;
            }
        });

        // Loads only after the client is set, so the first page start already shows the progress
        // bar.
        webView.loadUrl(args.getString(ARG_URL));
        return root;
    }
}
