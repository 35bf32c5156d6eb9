/*
 * Shows one media-recording feature screen. The user can pick a photo or video from the gallery or
 * capture one with the camera, and each item is kept in a local SQLite table. Listed items can be
 * previewed, sent through a share chooser, or swiped away to delete them. The RecordMedia argument
 * supplies the colours and texts and decides which media kinds are allowed. Each result reaching
 * onActivityResult becomes a RecordMediaItem; on Android 10 and later, content from outside the
 * app's FileProvider is copied into it. AddItemTask then inserts the item on a background thread,
 * and restarting loader 0 makes RecordMediaItemLoader reread the table into RecordMediaAdapter.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordMedia;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Acts as its own loader callback for the single loader with id 0, whose result is the full list
 * of stored items.
 */
public class RecordMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>> {

    private static final String TAG = RecordMediaFragment.class.getSimpleName();
    /**
     * Gives temp files a timestamp prefix; File.createTempFile appends its own unique digits
     * before the suffix, so two files made in the same second still get distinct names.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Captures the subtype after the last slash when it is made only of word characters:
     * "image/jpeg" yields "jpeg", while "image/svg+xml" does not match because '+' is not a word
     * character.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("^.+/(\\w+)$");

    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult.
     */
    private static final int PICK_REQUEST_CODE = 1943;
    private static final int CAMERA_REQUEST_CODE = 1984;
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 246;

    @BindView(R.id.title_view) TextView _title;
    @BindView(R.id.directions) TextView _directions;
    @BindView(R.id.disclaimer) TextView _disclaimer;
    @BindView(R.id.play_example) TextView _playExample;
    @BindView(R.id.gallery_button) ImageView _galleryButton;
    @BindView(R.id.camera_button) ImageView _cameraButton;
    @BindView(R.id.camera_button_background) ImageView _cameraButtonBackground;
    @BindView(R.id.gallery_button_background) ImageView _galleryButtonBackground;
    @BindView(R.id.record_media_list) RecyclerView _listView;

    private RecordMediaFragment.RecordMediaAdapter adapter;
    /**
     * Set in onAttach and compared with URI authorities to tell files already in this app's share
     * from content owned by other apps.
     */
    private String _contentAuthority;
    private Unbinder unbinder;
    private RecordMedia _feature;
    private RecordMediaSqlHelper _sqlHelper;
    /**
     * Holds the item most recently built from a pick or capture result.
     */
    private RecordMediaItem _lastItem;
    /**
     * Photo file reserved before launching the camera, so the camera can write into it through
     * EXTRA_OUTPUT. It is deleted and cleared when the capture fails or returns other content. Its
     * path survives recreation through onSaveInstanceState.
     */
    private File _cameraFile;
    /**
     * Copied from onCreateView so the adapter can paint each row with it when creating view
     * holders.
     */
    private int highlightColor;
    private ColorStateList buttonColorStateList;
    private ColorStateList buttonTextColor;
    /**
     * Directory where camera photos and copied picks are written. deleteItem maps this app's
     * FileProvider URIs back to files here by their last path segment.
     */
    private File filePath;
    /**
     * Set when the camera permission is refused and consumed in onResume, which clears it and
     * shows the settings snackbar once.
     */
    private boolean _wasPermissionDenied = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Every FileProvider.getUriForFile call uses this authority; that call throws
        // IllegalArgumentException for files outside the provider's configured paths, which is why
        // its callers catch that exception.
        _contentAuthority = context.getPackageName() + ".fileprovider";
        filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * onCreateView throws when the feature argument is absent, so the fragment has to be created
     * through this factory.
     */
    public static RecordMediaFragment newInstance(@NonNull RecordMedia feature) {
        RecordMediaFragment fragment = new RecordMediaFragment();

        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_record_media_v5, container, false);

        // Consume all touches on the view
        v.setOnTouchListener((view, event) -> {
            // Returning true stops touches from reaching views behind this fragment; performClick
            // is still called so accessibility click handling fires.
            view.performClick();
            return true;
        });

        // Binds the annotated views before any of them is styled below; the returned Unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this, v);

        // A missing feature is treated as fatal because every later step reads colours, texts and
        // flags from it.
        _feature = getArguments() != null ? (RecordMedia) getArguments().getParcelable("com.quavaren.wallaby.feature") : null;
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        final int fgColor = _feature.getForegroundColor();

        final int highlightColor = _feature.getColors().getHighlight();

        final ColorStateList bigButtonColorStateList = _feature.getBigButtonColorStateList();
        final ColorStateList highlightColorStateList = ColorStateList.valueOf(highlightColor);
        // The local highlight colour is also kept in the field, because the adapter needs it later
        // for each row's background.
        this.highlightColor = highlightColor;

        buttonColorStateList = _feature.getButtonColorStateList();
        buttonTextColor = _feature.getButtonTextColor();

        v.setBackgroundColor(_feature.getBackgroundColor());

        final FeatureColors colors = _feature.getColors();

        _title.setBackgroundColor(colors.getTitleBackground());
        _title.setTextColor(colors.getTitleText().intValue());
        _title.setText(_feature.getName());

        // The title sits at the bottom of its view, either start-aligned or centred depending on
        // the feature.
        int gravity = Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        _title.setGravity(gravity);

        // Directions and disclaimer are only filled in when non-empty; otherwise the layout's own
        // text and colour remain.
        if (!TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(fgColor);
        }

        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(fgColor);
        }

        // The example button is hidden when neither example is set; playExample prefers the video
        // when both are present.
        if (TextUtils.isEmpty(_feature.getVideoExample()) && TextUtils.isEmpty(_feature.getPhotoExample())) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(buttonTextColor);
            _playExample.setBackgroundTintList(buttonColorStateList);
        }

        _galleryButton.setImageTintList(bigButtonColorStateList);
        _cameraButton.setImageTintList(bigButtonColorStateList);
        _galleryButtonBackground.setImageTintList(highlightColorStateList);
        _cameraButtonBackground.setImageTintList(highlightColorStateList);
        // Devices reporting no camera of any kind get no camera button, so startCapture is only
        // reachable through it on devices that have one.
        _cameraButton.setVisibility(requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? View.VISIBLE : View.GONE);

        _listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Row size does not depend on content, which lets RecyclerView skip relayout of the list
        // itself when items change.
        _listView.setHasFixedSize(true);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment recreated while the camera was open gets back the photo file it reserved.
        if (savedInstanceState != null && savedInstanceState.getString("com.quavaren.wallaby.cameraFile") != null) {
            _cameraFile = new File(savedInstanceState.getString("com.quavaren.wallaby.cameraFile"));
        }

        // The divider and swipe-to-delete handler are only installed when a context is available.
        if (getContext() != null) {
            Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.om_divider);
            if (divider != null) {
                DividerItemDecoration decoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
                decoration.setDrawable(divider);
                _listView.addItemDecoration(decoration);
            }

            RecyclerItemTouchHelper swipeHandler = new RecyclerItemTouchHelper(getContext()) {
                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                    // A swipe removes the row through the adapter, which also deletes the database
                    // row and, for local files, the file itself.
                    RecordMediaFragment.this.adapter.removeItem(holder.getAdapterPosition());
                }
            };
            new ItemTouchHelper(swipeHandler).attachToRecyclerView(_listView);

        }
        // The helper has to exist before initLoader runs, because onCreateLoader hands it to the
        // loader.
        _sqlHelper = new RecordMediaSqlHelper(getContext());

        adapter = new RecordMediaAdapter();
        _listView.setAdapter(adapter);
        // initLoader reuses an existing loader with id 0 across configuration changes; otherwise
        // it creates one, and the results arrive in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_cameraFile != null) {
            // Only the path is saved; onActivityCreated rebuilds the File from it.
            outState.putString("com.quavaren.wallaby.cameraFile", _cameraFile.getPath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared first so the snackbar appears only once per refusal.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            showPermissionInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each database operation also closes its own database handle; this closes the helper
        // itself when the fragment goes away.
        if (_sqlHelper != null) _sqlHelper.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views when the view hierarchy is destroyed.
        unbinder.unbind();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stays null when the result carries no URI, for example after a cancel or a camera that
        // wrote into EXTRA_OUTPUT.
        String contentType = null;

        if (requestCode == PICK_REQUEST_CODE) {
            if (getContext() != null && data != null && data.getData() != null) {
                contentType = getContext().getContentResolver().getType(data.getData());
                // Because && binds tighter than ||, this rejects a result whose type is unknown or
                // which is neither an allowed image nor an allowed video. Example: a photos-only
                // feature and a picked "video/mp4" gives true on both sides of the && and shows
                // the alert.
                if (contentType == null
                        || (!_feature.savePhotos() || !contentType.startsWith("image/"))
                        && (!_feature.saveVideos() || !contentType.startsWith("video/"))) {
                    AlertDialogFragment.newInstance(R.string.feature_record_media_not_chosen, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }
            // Without data or a URI, contentType is still null, so handlePick only reports an
            // error unless the user cancelled.
            handlePick(resultCode, data, contentType);

        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // Same type check for camera results; it is skipped when the camera returns no URI,
            // which is the usual case for a photo written into _cameraFile.
            if (getContext() != null && data != null && data.getData() != null) {
                contentType = getContext().getContentResolver().getType(data.getData());
                if (contentType == null
                        || (!_feature.savePhotos() || !contentType.startsWith("image/"))
                        && (!_feature.saveVideos() || !contentType.startsWith("video/"))) {
                    AlertDialogFragment.newInstance(R.string.feature_record_media_not_chosen, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }
            Log.d(TAG, "onActivityResult camera: " + (data != null ? data.getData() : "null") + " " + contentType);
            handleCapture(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                // The snackbar is deferred to onResume.
                _wasPermissionDenied = true;
            }
        }
    }

    @NonNull
    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args) {
        // The loader reads through the same helper the add and delete tasks use.
        return new RecordMediaItemLoader(getContext(), _sqlHelper);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> data) {
        // The adapter copies the list into its own storage, so the loader's list is not kept.
        adapter.setData(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RecordMediaItem>> loader) {
        // Empties the list without dropping the adapter's list instance once one exists.
        adapter.setData(null);
    }

    @OnClick(R.id.play_example)
    public void playExample() {
        // A video example takes precedence over a photo example.
        if (!TextUtils.isEmpty(_feature.getVideoExample())) {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(Uri.parse(_feature.getVideoExample()));
            startActivity(intent);

        } else if (!TextUtils.isEmpty(_feature.getPhotoExample())) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), Uri.parse(_feature.getPhotoExample())));
        }
    }

    private void onPreviewClick(RecordMediaFragment.RecordMediaItem item) {
        // isPhoto decides between the fullscreen image viewer and the video player.
        if (item.isPhoto) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), item.uri));
        } else {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(item.uri);
            startActivity(intent);
        }
    }

    @OnClick(R.id.gallery_button)
    public void onGalleryClick() {
        startGalleryPick();
    }

    @OnClick(R.id.camera_button)
    public void onCameraClick() {
        startCapture();
    }

    private void onSendClick(RecordMediaFragment.RecordMediaItem item) {
        // The item's stored MIME type becomes the share type, so receivers can filter on it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(item.type);

        if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
            intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
        }

        if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
        }

        if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
            // Recipients are split on commas: a value with two comma-separated entries yields a
            // two-element array, and spaces around the commas are kept.
            intent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
        }

        intent.putExtra(Intent.EXTRA_STREAM, item.uri);
        // Lets the chosen app read the item's content URI, including this app's FileProvider URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
    }

    private void startGalleryPick() {
        if (getContext() != null) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            if (_feature.savePhotos()) {
                intent.setType("image/*");
                if (_feature.saveVideos()) {
                    String[] mimetypes = {"image/*", "video/*"};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                }
            } else {
                intent.setType("video/*");
            }
            try {
                startActivityForResult(intent, PICK_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_record_media_gallery_unavailable, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    private void startCapture() {
        Intent cameraIntent = null;
        Intent videoIntent = null;
        if (_feature.savePhotos()) {
            // Creates the directory if needed before the temp file is made in it.
            filePath.mkdirs();
            Log.d(TAG, "FILE_PATH " + filePath.getAbsolutePath() + " exists: " + filePath.exists());
            Uri cameraFileUri = null;
            try {
                Log.d(TAG, "temp file for camera photo: " + FILE_DATE_FORMAT.format(new Date()) + " .jpg " + filePath);

                // The photo file is reserved before launching the camera, so its FileProvider URI
                // can be passed as the output target.
                _cameraFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ".jpg", filePath);

                cameraFileUri = FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile);
                Log.d(TAG, "cameraFileUri = " + cameraFileUri.toString());

                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                // Grants the camera app read and write access to the URI so it can write the
                // full-size image there.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Error creating temp file for camera photo: " + e.getMessage(), e);
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }
            }
        }

        if (_feature.saveVideos()) {
            videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Limits recording length using the feature's duration value, which
            // EXTRA_DURATION_LIMIT reads as seconds.
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature.getDuration());
        }

        // Four cases follow: photo and video offered together in a chooser, photo only, video
        // only, or nothing usable.
        if (cameraIntent != null) {
            if (videoIntent != null) {
                // Camera and video
                Intent chooser = Intent.createChooser(cameraIntent, getString(R.string.feature_record_media_picture_or_video));
                // The video intent is added as an extra choice beside the apps that handle the
                // photo intent.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});

                try {
                    startActivityForResult(chooser, CAMERA_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    // The reserved photo file is removed when no activity can take the chooser.
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false)
                            .show(getChildFragmentManager(), "alert");
                }

            } else {
                // Still
                try {
                    startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }

        } else if (videoIntent != null) {
            // Video only
            try {
                // No file is reserved on the video-only path, so a failure here has nothing to
                // delete.
                startActivityForResult(videoIntent, CAMERA_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_record_media_camera_unavailable, false)
                        .show(getChildFragmentManager(), "alert");
            }

        } else {
            // No choices
            AlertDialogFragment.newInstance(R.string.feature_record_media_file_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void handlePick(int resultCode, Intent data, String contentType) {
        // Any type starting with "video/" becomes a video item with a measured duration; every
        // other accepted type is stored as a photo.
        if (resultCode == Activity.RESULT_OK && data != null && contentType != null) {
            if (contentType.startsWith("video/")) {
                _lastItem = RecordMediaItem.newVideoInstance(getContext(),
                        data.getData(),
                        contentType,
                        new Date());
            } else {
                _lastItem = new RecordMediaItem(data.getData(), contentType, new Date());
            }
            // Non-null only on Android 10 and later for content outside this app's share; the
            // content resolver is only passed along in that case.
            LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
            // The loader is restarted whether the insert succeeded or not, so the list always
            // reflects the table.
            new AddItemTask(_sqlHelper, localFileAndUri, localFileAndUri != null ? requireContext().getContentResolver() : null,
                    result -> LoaderManager.getInstance(this).restartLoader(0, null, this))
                    .execute(_lastItem);

        } else if (resultCode != Activity.RESULT_CANCELED) {
            // A cancelled pick is silent; any other non-OK result shows the pick error.
            AlertDialogFragment.newInstance(R.string.feature_record_media_pick_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void handleCapture(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A returned URI other than the photo file's means the capture app supplied its own
            // content, usually video, so the reserved photo file is no longer needed.
            if (data != null && data.getData() != null && (_cameraFile == null
                    || !data.getData().equals(FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile)))) {
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }

                // The returned content is treated as a video, and its duration comes from
                // MediaPlayer.
                _lastItem = RecordMediaItem.newVideoInstance(getContext(),
                        data.getData(),
                        requireContext().getContentResolver().getType(data.getData()),
                        new Date());
                // Copies the returned content into the local share when it lies outside it, as for
                // gallery picks.
                LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                new AddItemTask(_sqlHelper, localFileAndUri, localFileAndUri != null ? requireContext().getContentResolver() : null,
                        result -> LoaderManager.getInstance(this).restartLoader(0, null, this))
                        .execute(_lastItem);

            } else if (_cameraFile == null) {
                // Nothing returned and no photo file reserved, so there is nothing to add.
                AlertDialogFragment.newInstance(R.string.feature_record_media_capture_error, false)
                        .show(getChildFragmentManager(), "alert");
            } else {
                // No URI returned (or the photo file's own), so scan the camera photo file
                MediaScannerConnection.scanFile(getContext(), new String[]{_cameraFile.toString()}, null,
                        (path, uri) -> {
                            // The scanner reports the path it scanned and a media URI, or null
                            // when it could not add the file.
                            Log.d(TAG, "scanFile: " + path + " = " + (uri == null ? "null" : uri.toString()));
                            String contentType;
                            // Without a scanner URI, the item falls back to the photo file's own
                            // FileProvider URI with a fixed "image/jpeg" type.
                            if (uri == null) {
                                try {
                                    uri = FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile);
                                    contentType = "image/jpeg";
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, "Unable to get camera file URI: " + e.getMessage(), e);
                                    if (_cameraFile != null) {
                                        _cameraFile.delete();
                                        _cameraFile = null;
                                    }
                                    if (_listView != null) {
                                        // The alert is posted to the list view so it is shown from
                                        // that view's message queue rather than from inside the
                                        // scan callback.
                                        _listView.post(() -> {
                                            AlertDialogFragment.newInstance(R.string.feature_record_media_capture_error, false)
                                                    .show(getChildFragmentManager(), "alert");
                                        });
                                    }
                                    return;
                                }
                            } else {
                                contentType = requireContext().getContentResolver().getType(uri);
                            }
                            // The scanned capture is stored as a photo item with no duration.
                            _lastItem = new RecordMediaItem(uri, contentType, new Date());
                            LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                            new AddItemTask(_sqlHelper, localFileAndUri, localFileAndUri != null ? requireContext().getContentResolver() : null,
                                    result -> LoaderManager.getInstance(this).restartLoader(0, null, this))
                                    .execute(_lastItem);
                        });
            }

        } else {
            // Any failed or cancelled capture discards the reserved photo file.
            if (_cameraFile != null) {
                _cameraFile.delete();
                _cameraFile = null;
            }
            // A cancelled capture is silent; any other non-OK result shows the capture error.
            if (resultCode != Activity.RESULT_CANCELED) {
                AlertDialogFragment.newInstance(R.string.feature_record_media_capture_error, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    private void deleteItem(RecordMediaFragment.RecordMediaItem item) {
        // The database row is deleted on a background thread. On failure, the list is reloaded so
        // the swiped row comes back. On success, a URI under this app's authority is mapped back
        // to its file in filePath by its last path segment, and that file is deleted.
        new DeleteItemTask(_sqlHelper, result -> {
            if (!result) {
                LoaderManager.getInstance(this).restartLoader(0, null, this);
            } else if (item.uri != null && _contentAuthority.equals(item.uri.getAuthority())) {
                String lastSegment = item.uri.getLastPathSegment();
                if (lastSegment != null) {
                    File file = new File(filePath, lastSegment);
                    boolean deleteResult = file.delete();
                    Log.d(TAG, "deleteItem: " + deleteResult + " " + file.getPath());
                }
            }
        }).execute(item);
    }

    /**
     * Check if the picked item is in the local file share FileProvider. If not,
     * create a new file in share and Uri to copy the item to. Return both the URI
     * to put in the record and the local destination file. Return null if not needed.
     *
     * @param item Picked RecordMediaItem
     * @return LocalFileAndUri or null
     */
    private LocalFileAndUri checkLocalFileAndUri(RecordMediaFragment.RecordMediaItem item) {
        // Only on Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Don't copy if already in local FileProvider share
            if (item.uri != null && !_contentAuthority.equals(item.uri.getAuthority())) {
                // Only reached for content from another authority, such as a gallery or
                // media-store URI.
                Log.d(TAG, "checkLocalFileAndUri: " + item.type + " - " + item.uri);

                // get file type
                Matcher mimeTypeMatcher = TYPE_PATTERN.matcher(item.type);
                // The extension comes from the MIME subtype: "video/mp4" gives ".mp4". Without a
                // regex match, the part after the last slash is used with non-word characters
                // replaced, so "image/svg+xml" gives ".svg_xml".
                final String extension;
                if (mimeTypeMatcher.matches()) {
                    extension = "." + mimeTypeMatcher.group(1);
                } else {
                    String[] parts = item.type.split("/");
                    extension = "." + parts[parts.length - 1].replaceAll("\\W", "_");
                }
                File localFile = null;
                try {
                    // The destination is created empty here; AddItemTask fills it later on a
                    // background thread.
                    localFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), extension, filePath);

                    Uri cameraFileUri = FileProvider.getUriForFile(requireContext(), _contentAuthority, localFile);

                    Log.d(TAG, "checkLocalFileAndUri Result: " + localFile.getPath() + " - " + cameraFileUri);

                    // The caller keeps the original URI in the item, and AddItemTask swaps in this
                    // URI only after a successful copy.
                    return new LocalFileAndUri(cameraFileUri, localFile);

                } catch (IOException | IllegalArgumentException e) {
                    // Log then push on
                    Log.e(TAG, "Error creating local file", e);
                    // On failure, the half-made file is removed and null is returned, so the item
                    // is stored with its original URI.
                    if (localFile != null) localFile.delete();
                }
            }
        }
        // Null means no copy: an older Android version, content already in this app's share, or an
        // item without a URI.
        return null;
    }

    private void showPermissionInfo() {
        // Opens this app's system details screen, where the camera permission can be granted.
        final Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + requireContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // Anchored to the gallery button; the message is formatted with the app name.
        Snackbar snackbar = Snackbar.make(_galleryButton,
                getString(R.string.feature_record_media_no_permission, getString(R.string.app_name)),
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.feature_record_audio_permission_settings, view -> {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
        });
        snackbar.show();
    }

    /**
     * Loads stored items off the main thread through the shared SQL helper.
     */
    private static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaFragment.RecordMediaItem>> {

        private final RecordMediaFragment.RecordMediaSqlHelper _sqlHelper;

        public RecordMediaItemLoader(Context context, RecordMediaFragment.RecordMediaSqlHelper sqlHelper) {
            super(context);
            _sqlHelper = sqlHelper;
        }

        @Override
        @Nullable
        public List<RecordMediaFragment.RecordMediaItem> loadInBackground() {
            // Returns an empty list rather than null when the query fails, because getItems
            // catches SQLite errors.
            return _sqlHelper.getItems();
        }
    }

    private class RecordMediaAdapter extends RecyclerView.Adapter<RecordMediaFragment.RecordMediaHolder> {

        /**
         * Rows show only the day of each item, formatted for the device locale.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

        private List<RecordMediaFragment.RecordMediaItem> items;
        /**
         * Turns holder positions back into items, so the fragment's click handlers receive the
         * item itself.
         */
        private final RecordMediaFragment.RecordMediaListener listener = new RecordMediaFragment.RecordMediaListener() {
            @Override
            public void onPreviewClick(View view, int adapterPosition) {
                RecordMediaFragment.this.onPreviewClick(items.get(adapterPosition));
            }

            @Override
            public void onSendClick(View view, int adapterPosition) {
                RecordMediaFragment.this.onSendClick(items.get(adapterPosition));
            }
        };

        @NonNull
        @Override
        public RecordMediaFragment.RecordMediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is styled with the fragment's highlight colour, the feature's button
            // background and its button colours.
            return new RecordMediaFragment.RecordMediaHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.record_media_list_item, parent, false),
                    highlightColor, _feature.getButtonBackgroundDrawable(), buttonColorStateList, buttonTextColor, listener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordMediaFragment.RecordMediaHolder holder, int position) {
            RecordMediaFragment.RecordMediaItem item = items.get(position);

            holder.name.setText(dateFormat.format(item.date));
            // Glide loads the preview from the item URI into the row image; requests are tied to
            // this fragment's lifecycle.
            Glide.with(RecordMediaFragment.this)
                    .load(item.uri)
                    .centerCrop()
                    .into(holder.previewButton);
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until the first load delivers data.
            return items != null ? items.size() : 0;
        }

        void setData(List<RecordMediaFragment.RecordMediaItem> data) {
            // The first non-null data creates the list. Later calls refill that same list, so a
            // null result after a load empties it instead of dropping it.
            if (this.items == null) {
                if (data != null) {
                    this.items = new ArrayList<>(data);
                }

            } else {
                items.clear();
                if (data != null) {
                    items.addAll(data);
                }
            }

            notifyDataSetChanged();
        }

        void removeItem(int position) {
            // The row is removed locally first so it disappears at once, and the database delete
            // runs afterwards in the background.
            RecordMediaFragment.RecordMediaItem item = items.remove(position);
            deleteItem(item);
            notifyItemRemoved(position);
        }
    }

    /**
     * Callbacks from a row's buttons, carrying the holder's adapter position at click time.
     */
    private interface RecordMediaListener {
        void onPreviewClick(View view, int adapterPosition);

        void onSendClick(View view, int adapterPosition);
    }

    /**
     * Holds one row's name, preview image and send button, styled once when the holder is created.
     */
    private static class RecordMediaHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final ImageView previewButton;
        final TextView sendButton;

        public RecordMediaHolder(View itemView, int colorPrimary, Drawable background, ColorStateList nameColor,
                                 ColorStateList sendColor, final RecordMediaFragment.RecordMediaListener listener) {
            super(itemView);

            name = itemView.findViewById(R.id.recordMediaItemName);
            previewButton = itemView.findViewById(R.id.image_record_item);
            sendButton = itemView.findViewById(R.id.button_record_media_item_send);

            // The highlight colour is used as the row background.
            itemView.setBackgroundColor(colorPrimary);
            name.setTextColor(nameColor);
            sendButton.setTextColor(sendColor);
            sendButton.setBackground(background);

            if (listener != null) {
                // getAdapterPosition is read at click time, so clicks keep mapping to the right
                // item after earlier rows are removed.
                previewButton.setOnClickListener(v -> listener.onPreviewClick(v, getAdapterPosition()));
                sendButton.setOnClickListener(v -> listener.onSendClick(v, getAdapterPosition()));
            }
        }
    }

    /**
     * Stores items in one table of the "RecordMediaDatabase" database and opens and closes the
     * database around each call.
     */
    private static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns {

        private static final String TAG = RecordMediaSqlHelper.class.getName();

        /**
         * onUpgrade drops the table, so raising this version discards all stored items.
         */
        private static final int VERSION = 2;
        private static final String DATABASE_NAME = "RecordMediaDatabase";

        public RecordMediaSqlHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matters: getItems reads by index, with 0 as _id, then uri, type,
            // duration, date and photo.
            StringBuilder sql = new StringBuilder("CREATE TABLE items(")
                    .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sql.append("uri TEXT,");
            sql.append("type TEXT,");
            sql.append("duration INTEGER,");
            sql.append("date INTEGER,");
            sql.append("photo INTEGER");
            sql.append(")");
            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS items");
            onCreate(db);
        }

        public boolean addItem(RecordMediaFragment.RecordMediaItem item) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues(5);
                // The item's URI must be non-null here; it is stored as its string form and parsed
                // back in getItems.
                values.put("uri", item.uri.toString());
                values.put("type", item.type);
                values.put("duration", item.duration);
                // The date is stored as epoch milliseconds, which is what the ORDER BY in getItems
                // sorts on.
                values.put("date", item.date.getTime());
                values.put("photo", item.isPhoto ? 1 : 0);

                // insert returns the new row id, or -1 if the insert fails, and the id is written
                // back into the item for later deletes.
                item.id = db.insert("items", null, values);
                db.close();
                return true;

            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception adding item: " + e.getMessage(), e);
                return false;
            }
        }

        public boolean deleteItem(RecordMediaFragment.RecordMediaItem item) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                // Deletes by the row id that addItem or getItems put into the item.
                db.delete("items", _ID + " = " + item.id, null);
                db.close();
                return true;
            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception deleting item: " + e.getMessage(), e);
                return false;
            }
        }

        public List<RecordMediaFragment.RecordMediaItem> getItems() {
            List<RecordMediaFragment.RecordMediaItem> items = new ArrayList<>();
            try {
                SQLiteDatabase db = getReadableDatabase();
                // Newest items come first, matching RecordMediaItem.compareTo.
                Cursor itemCursor = db.rawQuery("SELECT * FROM items ORDER BY date DESC", null);

                if (itemCursor.moveToFirst()) {
                    do {
                        RecordMediaFragment.RecordMediaItem item = new RecordMediaFragment.RecordMediaItem(
                                itemCursor.getLong(0),
                                Uri.parse(itemCursor.getString(1)),
                                itemCursor.getString(2),
                                itemCursor.getInt(3),
                                new Date(itemCursor.getLong(4)),
                                itemCursor.getInt(5) == 1
                        );
                        items.add(item);
                    } while (itemCursor.moveToNext());
                }
                itemCursor.close();
                db.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "SQLite Exception getting items: " + e.getMessage(), e);
            }
            return items;
        }
    }

    /**
     * One stored photo or video: its content URI, MIME type, duration in seconds, creation date
     * and database id.
     */
    public static class RecordMediaItem implements Comparable<RecordMediaFragment.RecordMediaItem> {
        public final Uri uri;
        public final String type;
        public final int duration;
        public final Date date;
        public final boolean isPhoto;
        /**
         * Stays 0 until addItem inserts the item or getItems reads it from a row.
         */
        public long id = 0;

        /**
         * Rebuilds an item from a database row.
         */
        public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto) {
            this.id = id;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = isPhoto;
        }

        /**
         * Video item; the duration is given in seconds.
         */
        public RecordMediaItem(Uri uri, String type, int duration, Date date) {
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            isPhoto = false;
        }

        /**
         * Photo item; the duration is fixed at 0.
         */
        public RecordMediaItem(Uri uri, String type, Date date) {
            this.uri = uri;
            this.type = type;
            this.duration = 0;
            this.date = date;
            isPhoto = true;
        }

        public static RecordMediaItem newVideoInstance(Context context, Uri uri, String contentType, Date date) {
            // MediaPlayer.create returns null when the content can't be opened, and the duration
            // then falls back to 0.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, uri);
            int pictureDuration;
            if (mediaPlayer != null) {
                // Integer division turns milliseconds into whole seconds: 125900 ms becomes 125.
                pictureDuration = mediaPlayer.getDuration() / 1000;
                mediaPlayer.release();
            } else {
                pictureDuration = 0;
            }
            return new RecordMediaItem(uri, contentType, pictureDuration, date);
        }

        /**
         * Keeps id, type, duration, date and kind and changes only the URI; AddItemTask uses it
         * after copying content locally.
         */
        public RecordMediaFragment.RecordMediaItem withUri(Uri uri) {
            return new RecordMediaFragment.RecordMediaItem(id, uri, type, duration, date, isPhoto);
        }

        @Override
        public int compareTo(@NonNull RecordMediaFragment.RecordMediaItem o) {
            // reverse order
            return -date.compareTo(o.date);
        }
    }

    /**
     * Deletes one item's row off the main thread and reports success to the listener.
     */
    private static class DeleteItemTask extends AsyncTask<RecordMediaFragment.RecordMediaItem, Void, Boolean> {

        private final RecordMediaFragment.RecordMediaSqlHelper _sqlHelper;
        private final RecordMediaFragment.TaskCompleteListener _listener;

        public DeleteItemTask(RecordMediaFragment.RecordMediaSqlHelper sqlHelper, RecordMediaFragment.TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
        }

        @Override
        protected Boolean doInBackground(RecordMediaFragment.RecordMediaItem... items) {
            // Only the first item passed to execute is deleted.
            return _sqlHelper.deleteItem(items[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the listener may touch the loader and
            // views.
            if (_listener != null) _listener.onTaskComplete(result);
        }
    }

    /**
     * Pairs a freshly created destination file with the FileProvider URI that will replace the
     * item's foreign URI.
     */
    private static class LocalFileAndUri {
        final Uri uri;
        final File file;

        LocalFileAndUri(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }
    }

    /**
     * Optionally copies an item's content into a local file, then inserts the item, all off the
     * main thread.
     */
    private static class AddItemTask extends AsyncTask<RecordMediaFragment.RecordMediaItem, Void, Boolean> {

        private final RecordMediaFragment.RecordMediaSqlHelper _sqlHelper;
        private final RecordMediaFragment.TaskCompleteListener _listener;
        private final RecordMediaFragment.LocalFileAndUri localFileAndUri;
        @Nullable
        private final ContentResolver contentResolver;

        public AddItemTask(RecordMediaFragment.RecordMediaSqlHelper sqlHelper,
                           @Nullable RecordMediaFragment.LocalFileAndUri localFileAndUri,
                           @Nullable ContentResolver contentResolver,
                           RecordMediaFragment.TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
            this.localFileAndUri = localFileAndUri;
            this.contentResolver = contentResolver;
        }

        @Override
        protected Boolean doInBackground(RecordMediaFragment.RecordMediaItem... items) {
            RecordMediaFragment.RecordMediaItem item = items[0];

            // The copy only happens when checkLocalFileAndUri produced a target and a resolver was
            // supplied; otherwise the item is stored as it came.
            if (localFileAndUri != null && contentResolver != null && item.uri != null) {
                // All three resources are closed by try-with-resources, including when the copy
                // fails. The source stays null when the resolver returns no stream.
                try (InputStream stream = contentResolver.openInputStream(item.uri);
                     Source source = stream != null ? Okio.source(stream) : null;
                     BufferedSink sink = Okio.buffer(Okio.sink(localFileAndUri.file))) {

                    if (source != null) {
                        // writeAll drains the source into the file and returns the byte count.
                        long read = sink.writeAll(source);
                        Log.d(TAG, "AddItemTask copied " + read + " bytes");
                        // The stored record points at the local copy instead of the original
                        // content.
                        item = item.withUri(localFileAndUri.uri);

                    } else {
                        Log.d(TAG, "AddItemTask null content");
                        return false;
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Error copying to local file", e);
                    // If copy failed, get rid of the empty file
                    localFileAndUri.file.delete();
                    return false;
                }
            }

            // Inserts the item, with its local URI after a copy, and returns whether the insert
            // ran without a SQLite error.
            return _sqlHelper.addItem(item);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (_listener != null) _listener.onTaskComplete(result);
        }
    }

    /**
     * Reports a background task's boolean result back on the main thread.
     */
    private interface TaskCompleteListener {
        void onTaskComplete(boolean result);
    }
}
