/*
 * Shows one panel of an XML feed: its HTML in a transparent WebView if it has HTML, otherwise its
 * image. Taps on HTML links, or on the image when the panel has a link, go through openLink.
 * openLink logs a panel click with the feature title and panel index, then either hands the URL to
 * an outside app or asks the hosting activity to show it in a WebLinkFragment with the feature's
 * colours. The hosting activity is cast to EventTrackerInterface and FeatureSupportInterface, and
 * in the image case to VolleyProvider.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlFeed;
import com.talvetix.view.AlertDialogFragment;

/**
 * One panel of an XML feed: its HTML, or its image. A tap on the image (when the panel has a
 * link) or on a link of the HTML is logged as a panel click and opens the link in the app; a panel
 * that requires a redirect opens it outside the app instead.
 */
public class XmlPanelFragment extends Fragment {

    private static final String ARG_PANEL = "com.quavaren.wallaby.PANEL";
    private static final String ARG_FEATURE_TITLE = "com.quavaren.wallaby.FEATURE_TITLE";

    /**
     * Set in onCreateView; openLink can rely on it because links only exist in the created view.
     */
    private FeedPanel _panel;

    public static Fragment newInstance(FeedPanel panel, String featureTitle) {
        XmlPanelFragment fragment = new XmlPanelFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_PANEL, panel);
        args.putString(ARG_FEATURE_TITLE, featureTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Parcelled in the arguments, so the panel survives recreation of the fragment.
        _panel = requireArguments().getParcelable(ARG_PANEL);
        View view = inflater.inflate(R.layout.fragment_xml_panel, container, false);
        WebView webView = view.findViewById(R.id.xmlPanelWebView);
        NetworkImageView image = view.findViewById(R.id.xmlPanelImage);

        if (_panel.getHtml() != null) {
            image.setVisibility(View.GONE);
            // Transparent so the fragment's background shows behind the HTML.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every link in the panel HTML is taken over here; returning true keeps the
                    // WebView on the panel content.
                    openLink(request.getUrl().toString());
                    return true;
                }
            });
            // Loads the HTML string itself with no base URL, so there is no page address to
            // navigate from.
            webView.loadDataWithBaseURL(null, _panel.getHtml(), "text/html", "UTF-8", null);
        } else {
            webView.setVisibility(View.GONE);
            // The cast requires the panel's feature to be an XmlFeed; scale fill crops the image
            // to fill the view, otherwise the whole image fits inside it.
            image.setScaleType(((XmlFeed) _panel.getFeature()).isScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            image.setImageUrl(_panel.getImageUrl(), ((VolleyProvider) requireActivity()).getImageLoader());
            // Without a link the image takes no clicks.
            if (_panel.getLink() != null) {
                image.setOnClickListener(v -> openLink(_panel.getLink()));
            }
        }
        return view;
    }

    private void openLink(String url) {
        ((EventTrackerInterface) requireActivity()).logEvent(EventTrackerInterface.EventType.PANEL_CLICK,
                requireArguments().getString(ARG_FEATURE_TITLE), String.valueOf(_panel.getIndex()));
        Feature feature = _panel.getFeature();
        // Redirect panels open the URL in an outside app through ACTION_VIEW; when no app can
        // handle it, an alert appears in this fragment's child manager instead of a crash.
        if (_panel.requiresRedirect()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        } else {
            // Otherwise the activity shows a WebLinkFragment in the feature's detail display type;
            // createArguments turns any null colour into white or black.
            FeatureColors colors = feature.getColors();
            ((FeatureSupportInterface) requireActivity()).showFeatureContentFragment(this, feature, feature.getDetailDisplayType(),
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        }
    }
}
