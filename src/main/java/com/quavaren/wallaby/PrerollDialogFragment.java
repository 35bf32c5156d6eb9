/*
 * Shows a link in a dialog, either as a remote image or as a web page, with a progress indicator
 * and a close button. newInstance packs the link, an image flag and two colors into the arguments,
 * and onCreateDialog reads them back. onAttach requires the host to provide back-button
 * interception and a registration client. It registers this dialog for back presses, and onDismiss
 * unregisters it and notifies the listener. Links tapped inside the page never load in place: mail
 * and phone links open other apps, video and audio links open players, and http(s) links dismiss
 * the dialog and open a web-link screen in the same colors.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.Locale;

public class PrerollDialogFragment extends DialogFragment implements BackButtonInterceptorInterface.OnBackButtonInterceptedInterface {

    @NonNull
    public static PrerollDialogFragment newInstance(String link, boolean isImage, @ColorInt int backgroundColor, @ColorInt int foregroundColor) {
        PrerollDialogFragment fragment = new PrerollDialogFragment();
        Bundle args = new Bundle(4);
        args.putString("com.quavaren.wallaby.LINK", link);
        args.putBoolean("com.quavaren.wallaby.IS_IMAGE", isImage);
        args.putInt("com.quavaren.wallaby.BACKGROUND_COLOR", backgroundColor);
        args.putInt("com.quavaren.wallaby.FOREGROUND_COLOR", foregroundColor);
        fragment.setArguments(args);
        return fragment;
    }

    private BackButtonInterceptorInterface _backButtonIntercept;
    private RegistrationClient registrationClient;
    /**
     * Set only through setListener and not kept in the arguments, so a fragment re-created by the
     * framework has no listener until one is set again.
     */
    private PrerollDialogListener _listener;

    public interface PrerollDialogListener {
        void onPrerollDialogClosed();
    }

    public void setListener(PrerollDialogListener listener) {
        _listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts share one try, so the error message names both interfaces even when only one
        // is missing.
        try {
            _backButtonIntercept = (BackButtonInterceptorInterface) context;
            registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + BackButtonInterceptorInterface.class.getSimpleName() + " and " + FeatureSupportInterface.class.getSimpleName());
        }
        // Paired with removeBackButtonInterceptor in onDismiss.
        _backButtonIntercept.addBackButtonInterceptor(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent because the AlertDialog supplies its own container.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_ad, null);
        Bundle args = getArguments();
        final int backgroundColor = args.getInt("com.quavaren.wallaby.BACKGROUND_COLOR");
        final int foregroundColor = args.getInt("com.quavaren.wallaby.FOREGROUND_COLOR");
        final View progress = v.findViewById(R.id.playerAdProgress);
        // Shown from the start in both modes; in web mode the page callbacks below toggle it.
        progress.setVisibility(View.VISIBLE);
        WebView view = v.findViewById(R.id.playerAdWebView);
        NetworkImageView imageView = v.findViewById(R.id.playerAdImage);

        if (args.getBoolean("com.quavaren.wallaby.IS_IMAGE")) {
            view.setVisibility(View.GONE);
            try {
                // The image loader comes from the host activity, which must also implement
                // VolleyProvider in image mode.
                imageView.setImageUrl(args.getString("com.quavaren.wallaby.LINK"), ((VolleyProvider) getActivity()).getImageLoader());
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString() + " must implement " + VolleyProvider.class.getSimpleName());
            }
        } else {
            imageView.setVisibility(View.GONE);

            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            view.setWebChromeClient(new WebChromeClient());

            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // INVISIBLE rather than GONE keeps the indicator's space so the layout does
                    // not shift.
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Use internal handlers for specific URL schemes
                    if (MailTo.isMailTo(url)) {
                        final MailTo mailTo = MailTo.parse(url);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        // To and Cc are added only when present; body and subject are passed even
                        // when null.
                        if (mailTo.getTo() != null) {
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        }
                        i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                        i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        if (mailTo.getCc() != null) {
                            i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                        }
                        // The message/rfc822 type narrows the handlers to email apps.
                        i.setType("message/rfc822");
                        // With no handler installed the tap does nothing, but the link still
                        // counts as handled.
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    } else if (url.startsWith("tel:")) {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            startActivity(dialIntent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    }

                    // The media type is guessed from the URL's file extension, for example a link
                    // ending in "clip.mp4" gives "video/mp4" and goes to the video player. A URL
                    // with no known extension gives null and falls through.
                    String mimeTypeFromUrl = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                    if (mimeTypeFromUrl != null) {
                        if (mimeTypeFromUrl.startsWith("video/")) {
                            Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                            return true;
                        } else if (mimeTypeFromUrl.startsWith("audio/")) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeTypeFromUrl));
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException ignored) {
                            }
                            return true;
                        }
                    }

                    // The case-insensitive prefix check covers both http and https. Any other
                    // scheme reaches the final return and is ignored.
                    if (url.toLowerCase(Locale.US).startsWith("http")) {
                        String processedLink = registrationClient != null ? registrationClient.processWebLink(url) : url;
                        // dismiss runs onDismiss, which notifies the listener before the web-link
                        // screen starts.
                        dismiss();
                        startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), WebLinkFragment.createArguments(processedLink, backgroundColor, foregroundColor)));
                    }

                    // Do not load any other links in this web view.
                    return true;
                }
            });
            // The first page gets the same registration processing as tapped links, when a client
            // is available.
            String link = args.getString("com.quavaren.wallaby.LINK");
            if (registrationClient != null) {
                link = registrationClient.processWebLink(link);
            }
            view.loadUrl(link);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNegativeButton(R.string.preroll_dialog_close, (dialog, which) -> {})
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal path, whether by button, back press or a tapped link, so the
        // interceptor is always removed.
        _backButtonIntercept.removeBackButtonInterceptor(this);
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }

    @Override
    public void onBackButtonIntercepted() {
        // The host forwards back presses here while the dialog is registered, and each one closes
        // the dialog.
        dismiss();
    }
}
