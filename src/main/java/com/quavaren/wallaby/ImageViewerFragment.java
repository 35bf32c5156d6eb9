/*
 * Takes its image Uri from the arguments made by createFullscreenIntent, which hosts it in
 * FragmentContainerActivity, and loads it with Glide into the inflated ImageView.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Shows one image, local or remote, filling the screen.
 */
public class ImageViewerFragment extends Fragment {

    private static final String ARG_URI = "com.quavaren.wallaby.IMAGE_URI";

    /**
     * An intent that shows the image in its own screen.
     */
    public static Intent createFullscreenIntent(Context context, Uri uri) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_URI, uri);
        return FragmentContainerActivity.createIntent(context, ImageViewerFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = (ImageView) inflater.inflate(R.layout.fragment_image_viewer, container, false);
        // Glide.with(this) ties the load to the fragment's lifecycle; fitCenter scales the whole
        // image into the view, keeping its aspect ratio.
        Glide.with(this).load((Uri) requireArguments().getParcelable(ARG_URI)).fitCenter().into(view);
        return view;
    }
}
