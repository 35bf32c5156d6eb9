/*
 * Records microphone audio for a feature under a countdown, lists the saved recordings newest
 * first, and lets the user play one, play an example, delete one by swiping or share one through a
 * send chooser. The record button calls startRecording, which checks the microphone permission and
 * writes a timestamp-named .m4a into a storage directory while a runnable ticks the countdown each
 * second. stopRecording then restarts the background loader, which rescans that directory, reads
 * durations, deletes unusable files and hands the sorted list to the adapter. The static recording
 * path is shared with the loader thread so the file in progress is kept. onAttach, onCreateView
 * and onActivityCreated must run in that order to set up the audio manager, the views and feature,
 * then the directory and adapter.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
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

import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordAudio;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the loader callbacks for the recordings list, so loader results go straight to
 * the adapter.
 */
public class RecordAudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>> {

    private static final String TAG = RecordAudioFragment.class.getSimpleName();

    /**
     * Shared by generateFilePath (format) and the loader's background parse, and SimpleDateFormat
     * is not thread-safe, so both uses synchronize on it; two recordings started in the same
     * second get the same path.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * The file being recorded, which the loader leaves alone although it cannot open it yet.
     */
    private static volatile String _recordingFilePath;

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;

    /**
     * These three colours are read from the feature in onCreateView and reused by the adapter for
     * every row, so they must be set before any holder is created.
     */
    private ColorStateList buttonColorStateList;
    private ColorStateList buttonTextColor;
    private int highlightColor;

    private RecordAudio _feature;
    private MediaRecorder _mediaRecorder;
    /**
     * A directory, not a file; set in onActivityCreated only when a context exists, and
     * generateFilePath appends the timestamped file name.
     */
    private String _filePath;
    private boolean _isRecording = false;
    private boolean _isPlaying = false;
    /**
     * Set when the permission request is refused and consumed in onResume, so the snackbar is
     * shown once the fragment is resumed.
     */
    private boolean _wasPermissionDenied = false;
    /**
     * Passed to FileProvider.getUriForFile; if no provider uses this authority or the file is
     * outside its paths, getUriForFile throws IllegalArgumentException, which onSendClick catches.
     */
    private String _contentAuthority;
    /**
     * Seconds left; starts at the feature duration and counts down once per tick.
     */
    private int _countdownTime = 0;
    private AudioManager audioManager;

    private Handler _handler = new Handler();
    /**
     * Shows the remaining seconds, then decrements. With a duration of 3 it shows 3 at once, 2
     * after one second, 1 after two, and at three seconds shows 0 and calls stopRecording, so the
     * recording lasts about the duration in seconds.
     */
    private Runnable _countdownUpdate = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this runnable, so a second post never yields two
            // countdowns ticking at once.
            _handler.removeCallbacks(this);

            //update text
            _status.setText(String.valueOf(_countdownTime));

            _countdownTime--;
            if (_countdownTime < 0) {
                stopRecording();
            } else {
                _handler.postDelayed(this, 1000);
            }
        }
    };

    @BindView(R.id.recordAudioTitle)
    TextView _title;

    @BindView(R.id.recordAudioDirections)
    TextView _directions;

    @BindView(R.id.recordAudioDisclaimer)
    TextView _disclaimer;

    @BindView(R.id.recordAudioPlayExampleButton)
    Button _playExample;

    @BindView(R.id.button_record_audio_record)
    ImageView _recordButton;

    @BindView(R.id.background_record_audio_record)
    ImageView _recordButtonBackground;

    @BindView(R.id.recordAudioList)
    RecyclerView _listView;

    @BindView(R.id.recordAudioStatus)
    TextView _status;

    /**
     * Stores the feature under the key onCreateView reads back; a fragment created without it
     * throws in onCreateView.
     */
    public static RecordAudioFragment newInstance(RecordAudio feature) {
        RecordAudioFragment fragment = new RecordAudioFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", feature);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        _contentAuthority = context.getPackageName() + ".fileprovider";

        // The callback recomputes _isPlaying from the manager and pushes the playing source to the
        // adapter. The adapter can still be null here because it is only created in
        // onActivityCreated.
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onPlaybackStateChanged(int state) {
                String playingSource = audioManager.getStreamUrl();
                _isPlaying = audioManager.isPlaying() && playingSource != null;
                if (adapter != null) {
                    adapter.setPlayingUri(_isPlaying ? Uri.parse(playingSource) : null);
                }
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_audio_v5, container, false);

        // Eat all touch events.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        // Must come before any use of the bound views below.
        unbinder = ButterKnife.bind(this, view);

        _feature = getArguments() != null ? (RecordAudio) getArguments().getParcelable("com.quavaren.wallaby.feature") : null;
        // A fragment built without newInstance has no feature, and the rest of the class depends
        // on it.
        if (_feature == null) throw new RuntimeException("Missing data");

        int foreground = _feature.getForegroundColor();

        // get color overrides
        buttonColorStateList = _feature.getButtonColorStateList();
        buttonTextColor = _feature.getButtonTextColor();
        highlightColor = _feature.getColors().getHighlight();

        // set colors
        view.setBackgroundColor(_feature.getBackgroundColor());

        FeatureColors colors = _feature.getColors();
        _title.setBackgroundColor(colors.getTitleBackground());
        _title.setTextColor(colors.getTitleText());
        _title.setText(_feature.getName());
        // Horizontal alignment comes from the feature; the title always sits at the bottom of its
        // box.
        _title.setGravity((_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.BOTTOM);

	    // When the feature gives no directions, the layout's own text and colour stay.
	    if (!TextUtils.isEmpty(_feature.getDirections())) {
		    _directions.setText(_feature.getDirections());
		    _directions.setTextColor(foreground);
	    }

        _status.setTextColor(foreground);

        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(foreground);
        }

        // Without an example URL the button is hidden, so playExample is only reachable when a URL
        // exists.
        if (TextUtils.isEmpty(_feature.getExampleUrl())) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(buttonTextColor);
            _playExample.setBackgroundTintList(buttonColorStateList);
        }
        _recordButton.setImageTintList(_feature.getBigButtonColorStateList());
        _recordButtonBackground.setImageTintList(ColorStateList.valueOf(highlightColor));

        _listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        _listView.setHasFixedSize(true);

        return view;
    }

    /**
     * Created in onActivityCreated; used by the audio manager callback, the swipe handler and the
     * loader callbacks.
     */
    private RecordAudioAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This directory rule must stay identical to the one in loadInBackground, otherwise
        // recordings are written to one directory and listed from another.
        if (getContext() != null) {
            String state = Environment.getExternalStorageState();
            File path;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                path = new File(getContext().getExternalFilesDir(null), "RecordAudioFilesExternal");
            } else {
                path = new File(getContext().getFilesDir(), "RecordAudioFilesInternal");
            }
            _filePath = path.getPath();

            Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.om_divider);
            if (dividerDrawable != null) {
                DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                divider.setDrawable(dividerDrawable);
                _listView.addItemDecoration(divider);
            }

            // A swipe removes the row and deletes its file from disk at once; there is no undo.
            RecyclerItemTouchHelper callback = new RecyclerItemTouchHelper(getContext()) {
                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    adapter.removeItem(viewHolder.getAdapterPosition());
                }
            };
            new ItemTouchHelper(callback).attachToRecyclerView(_listView);
        }

        adapter = new RecordAudioAdapter();

        // If something is already playing, let the adapter mark it.
        if (audioManager.isPlaying() && audioManager.getStreamUrl() != null) {
            adapter.setPlayingUri(Uri.parse(audioManager.getStreamUrl()));
        }

        _listView.setAdapter(adapter);

        // Loader id 0 is the one stopRecording restarts to rescan after each recording.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A refusal is only flagged in onRequestPermissionsResult; the snackbar is shown here,
        // after the fragment has resumed.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the countdown, playback and any recording, then releases the recorder so the
        // microphone is not held while paused; stopRecording must run before release because it
        // calls stop on the recorder.
        _handler.removeCallbacks(_countdownUpdate);

        stopPlaying();
        stopRecording();

        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 245 is the request code passed by both requestPermissions calls in startRecording. On a
        // grant, startRecording runs again and rechecks the permission before recording.
        switch (requestCode) {
            case 245:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    _wasPermissionDenied = true;
                }
                break;
        }
    }

    @Override
    public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args) {
        // The loader keeps the activity as its context for file access and MediaPlayer.
        return new RecordAudioFileLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data) {
        // Replaces the adapter's rows with a fresh scan; onLoaderReset clears them.
        adapter.setData(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RecordAudioFile>> loader) {
        adapter.setData(null);
    }

    @OnClick
    public void playExample() {
        startPlaying(_feature.getExampleUrl());
    }

    /**
     * isPlaying is the preview button's selected state, which onBindViewHolder sets only for the
     * row whose file is currently playing.
     */
    void onPreviewClick(boolean isPlaying, RecordAudioFile item) {
        if (isPlaying) {
            // Was playing, now stop.
            stopPlaying();
        } else {
            // Play the selected sound
            startPlaying(item.filePath.getPath());
        }
    }

    @OnClick
    public void doToggleRecording() {
        if (_isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Turns the recording into a content URI through FileProvider so the receiving app can read it
     * under the read-permission flag; the text, subject and recipients are added only when the
     * feature sets them.
     */
    void onSendClick(RecordAudioFile item) {
        if (getContext() == null) {
            Log.w(TAG, "Unable to get attachment URI: context is null");
            return;
        }

        Uri attachmentUri;

        try {
            attachmentUri = FileProvider.getUriForFile(getContext(), _contentAuthority, item.filePath);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unable to get attachment URI: " + e.getMessage(), e);
            return;
        }
        Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/mp4");

        if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
            intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
        }
        if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
        }
        if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
            // Split on commas without trimming: a value with one comma gives two recipients, and
            // spaces around commas are kept.
            String[] emailAddresses = _feature.getEmailAddress().split(",");
            intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        }
        intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
    }

    /**
     * Called from removeItem after the row has left the list.
     */
    private void deleteRecording(RecordAudioFile item) {
        File file = item.filePath;
        file.delete();
    }

    /**
     * The snackbar action opens this app's system settings page, where the refused permission can
     * be granted; if no activity handles that intent, the tap does nothing.
     */
    private void showPermissionInfo() {
        if (getContext() != null) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .addCategory(Intent.CATEGORY_DEFAULT);

            Snackbar snackbar = Snackbar.make(_recordButton, getString(R.string.feature_record_audio_no_permission_short, getString(R.string.app_name)), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.feature_record_audio_permission_settings, (view) -> {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Silently ignored.
                }
            });
            snackbar.show();

        }
    }

    /**
     * Three outcomes: without the permission it shows a rationale dialog or requests the
     * permission and returns; otherwise it configures and starts the recorder and the countdown.
     * Needs _filePath from onActivityCreated.
     */
    private void startRecording() {
        if (getContext() == null || getActivity() == null) return;

        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the rationale is due, the request waits until the dialog's positive button; the
            // negative button leaves things as they are.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                AlertDialogFragment frag = AlertDialogFragment.newInstance(getString(R.string.feature_record_audio_no_permission, getString(R.string.app_name)), true);
                frag.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 245);
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {

                    }
                });
                frag.show(getChildFragmentManager(), "permission rationale");

            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 245);
            }
            return;
        }

        // otherwise, we have permission, so proceed . . .

        // Be sure we aren't playing.
        audioManager.stop();
        _isPlaying = false;

        String filePath = generateFilePath(_filePath);
        // Published before the recorder writes, so a loader scan running meanwhile does not delete
        // the partial file.
        _recordingFilePath = filePath;
        if (_mediaRecorder == null) {
            _mediaRecorder = new MediaRecorder();
        }
        // 64000 bits per second is about 8 KB of audio per second, roughly 480 KB per minute, at a
        // 44100 Hz sampling rate.
        _mediaRecorder.setAudioEncodingBitRate(64000);
        _mediaRecorder.setAudioSamplingRate(44100);
		// MediaRecorder needs the source before the output format, and the format before the
		// output file and encoder, all before prepare.
		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(filePath);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // On a failed prepare the recorder is released and dropped, an error dialog is shown, and
        // _isRecording stays false, so stopRecording stays a no-op.
        try {
            _mediaRecorder.prepare();

        } catch (Exception e) {
            Log.d(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);

            _mediaRecorder.release();
            _mediaRecorder = null;

            AlertDialogFragment.newInstance(R.string.feature_record_audio_error, false).show(getChildFragmentManager(), "alert");
            return;
        }

        _mediaRecorder.start();
        _isRecording = true;

        // While recording, the list is hidden and the countdown status is shown in its place;
        // stopRecording swaps them back.
        _recordButton.setSelected(true);
        _listView.setVisibility(View.GONE);
        _status.setVisibility(View.VISIBLE);

        // Set up countdown.
        _countdownTime = _feature.getDuration();
        _handler.post(_countdownUpdate);
    }

    /**
     * A no-op when nothing is recording, so onPause and startPlaying can call it unconditionally.
     */
    private void stopRecording() {
        if (!_isRecording) return;

        _isRecording = false;

        _handler.removeCallbacks(_countdownUpdate);

        try {
            _mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio was written; the loader below deletes the unplayable file,
            // and the failed recorder is discarded as after a failed prepare.
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
        // Cleared after stopping, so the rescan below may delete the file if it turned out
        // unplayable or shorter than one second.
        _recordingFilePath = null;

        _status.setText("");
        _recordButton.setSelected(false);
        _listView.setVisibility(View.VISIBLE);
        _status.setVisibility(View.GONE);

        // Rescans the directory so the new recording appears in the list.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * A string starting with "http" (which also covers "https") is played as a remote URI;
     * anything else is treated as a local path and turned into a file URI, the only kind
     * setPlayingUri marks in the list.
     */
    private void startPlaying(String recording) {
        // Be sure we aren't recording.
        stopRecording();

        Uri data = recording.startsWith("http") ? Uri.parse(recording) : Uri.fromFile(new File(recording));
        audioManager.playFile(data, "Recorded Audio",null);
        // Set at once; the manager's state callback later recomputes it from the actual playback
        // state.
        _isPlaying = true;
    }

    private void stopPlaying() {
        if (!_isPlaying) return;

        audioManager.stop();
        _isPlaying = false;
    }

    /**
     * Creates the directory on the first recording, then returns dir/yyyyMMdd_HHmmss.m4a, the name
     * shape the loader parses back into a date.
     */
    private static String generateFilePath(String dir) {

        new File(dir).mkdirs();

        String fileTimeStamp;
        synchronized (FILE_DATE_FORMAT) {
            fileTimeStamp = FILE_DATE_FORMAT.format(new Date());
        }

        return dir + File.separator + fileTimeStamp + ".m4a";
    }

    /**
     * Styling is applied once per holder at creation; the click listeners read getAdapterPosition
     * at click time, so they stay correct after rows are removed.
     */
    private static class RecordAudioHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView duration;
        final TextView date;
        final ImageView previewButton;
        final TextView sendButton;

        public RecordAudioHolder(@NonNull View itemView, int backgroundColor, Drawable sendButtonBackground, ColorStateList textColor, ColorStateList sendTextColor, RecordAudioListener listener) {
            super(itemView);

            name = itemView.findViewById(R.id.recordAudioItemName);
            duration = itemView.findViewById(R.id.recordAudioItemDuration);
            date = itemView.findViewById(R.id.recordAudioItemDate);
            previewButton = itemView.findViewById(R.id.button_record_audio_item_preview);
            sendButton = itemView.findViewById(R.id.button_record_audio_item_send);

            itemView.setBackgroundColor(backgroundColor);

            name.setTextColor(textColor);
            duration.setTextColor(textColor);
            date.setTextColor(textColor);

            previewButton.setImageTintList(textColor);

            sendButton.setTextColor(sendTextColor);
            sendButton.setBackground(sendButtonBackground);

            if (listener != null) {

                previewButton.setOnClickListener((v) -> listener.onPreviewClick(v, getAdapterPosition()));

                sendButton.setOnClickListener((v) -> listener.onSendClick(v, getAdapterPosition()));
            }
        }

    }

    /**
     * Lets a holder report clicks by position; the adapter maps positions to items.
     */
    private interface RecordAudioListener {
        void onPreviewClick(View v, int position);
        void onSendClick(View v, int position);
    }

    /**
     * Holds its own copy of the loader's list, and tracks which file is playing so that row's
     * preview button shows as selected.
     */
    private class RecordAudioAdapter extends RecyclerView.Adapter<RecordAudioHolder> {

        private List<RecordAudioFile> items;
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

        private final RecordAudioListener listener = new RecordAudioListener() {

            @Override
            public void onPreviewClick(View v, int position) {
                // The view is the preview button, whose selected state says whether this row is
                // the one playing.
                RecordAudioFragment.this.onPreviewClick(v.isSelected(), items.get(position));
            }

            @Override
            public void onSendClick(View v, int position) {
                RecordAudioFragment.this.onSendClick(items.get(position));
            }
        };

        /**
         * Absolute path of the local file being played, or null when nothing local is playing.
         */
        private String playingFile;


        @NonNull
        @Override
        public RecordAudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.record_audio_list_item, parent, false);
            return new RecordAudioHolder(view, highlightColor, _feature.getButtonBackgroundDrawable(), buttonColorStateList, buttonTextColor, listener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordAudioHolder holder, int position) {
            RecordAudioFile item = items.get(position);
            // Names are numbered by position, newest first, so after a deletion the later rows are
            // renumbered.
            holder.name.setText(getString(R.string.feature_record_audio_item_name_format, position + 1));
            holder.duration.setText(getString(R.string.feature_record_audio_item_duration_format, item.duration));
            holder.date.setText(dateFormat.format(item.date));

            // Matches the path decoded from a file URI against the item's absolute path; a remote
            // example URL never matches.
            holder.previewButton.setSelected(playingFile != null && playingFile.equals(item.filePath.getAbsolutePath()));
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Only a file URI with a path marks a row; any other URI or null clears the mark. The list
         * is refreshed only when the marked path actually changes.
         */
        void setPlayingUri(Uri playingUri) {
            if (playingUri != null && "file".equals(playingUri.getScheme()) && playingUri.getPath() != null) {
                if (!playingUri.getPath().equals(playingFile)) {
                    playingFile = playingUri.getPath();
                    notifyDataSetChanged();
                }
            } else if (playingFile != null) {
                playingFile = null;
                notifyDataSetChanged();
            }
        }

        /**
         * Copies into the adapter's own list, so removals by removeItem never change the loader's
         * result; null data empties the list.
         */
        void setData(List<RecordAudioFile> data) {
            if (items != null) {
                items.clear();
                if (data != null) {
                    items.addAll(data);
                }
            } else if (data != null) {
                items = new ArrayList<>(data);
            }

            notifyDataSetChanged();
        }

        /**
         * The position comes from the swiped holder's getAdapterPosition.
         */
        void removeItem(int position) {
            RecordAudioFile item = items.remove(position);
            deleteRecording(item);
            notifyItemRemoved(position);
        }


    }

    /**
     * Duration is whole seconds; the date comes from the file name or its modification time.
     */
    static class RecordAudioFile implements Comparable<RecordAudioFile> {

        public final File filePath;
        public final int duration;
        public final Date date;

        public RecordAudioFile(File filePath, int duration, Date date) {
            this.filePath = filePath;
            this.duration = duration;
            this.date = date;
        }

        @Override
        public int compareTo(RecordAudioFile o) {
            // Negated so later dates sort first: if this recording is newer, the result is
            // negative and it comes first.
            return -date.compareTo(o.date);
        }
    }

    /**
     * Runs on a background thread, and deletes unplayable files as it scans.
     */
    private static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {

        private static final String TAG = RecordAudioFileLoader.class.getSimpleName();

        private final Context _context;

        RecordAudioFileLoader(Context context) {
            super(context);
            _context = context;
        }

        @Override
        public List<RecordAudioFile> loadInBackground() {

            File path;
            // This rule must match onActivityCreated so the scan reads the directory that
            // recordings are written to.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                path = new File(_context.getExternalFilesDir(null), "RecordAudioFilesExternal");
            } else {
                path = new File(_context.getFilesDir(), "RecordAudioFilesInternal");
            }

            // listFiles returns null when the directory does not exist yet, before the first
            // recording, which gives an empty list.
            File[] files = path.listFiles();
            if (files == null) {
                files = new File[0];
            }
            List<RecordAudioFile> data = new ArrayList<>(files.length);

            for (File file : files) {
                // Get the date
                String name = file.getName();
                // Cuts at the first dot, so "name.m4a" becomes "name", the part that
                // FILE_DATE_FORMAT parses.
                int extDot = name.indexOf(".");
                if (extDot >= 0) {
                    name = name.substring(0, extDot);
                }
                
                Date date;
                // Names that do not match the timestamp pattern fall back to the file's
                // last-modified time.
                try {
                    synchronized (FILE_DATE_FORMAT) {
                        date = FILE_DATE_FORMAT.parse(name);
                    }

                } catch (ParseException e) {
                    Log.w(TAG, "ParseException getting date from file name: " + name, e);
                    date = new Date(file.lastModified());
                }

                // Files that cannot be opened, or that last under one second, are deleted from
                // disk here rather than shown, except the one being recorded.
                int duration = getAudioFileDuration(file);
                // Durations are truncated to whole seconds, so a 999 ms file gives 0 and is
                // deleted unless it is the one being recorded.
                if (duration > 0) {
                    data.add(new RecordAudioFile(file, duration, date));
                } else if (!file.getPath().equals(_recordingFilePath)) {
                    file.delete();
                }
            }

            // Uses compareTo, so the newest recording comes first and appears as row 1.
            Collections.sort(data);
            return data;
        }

        /**
         * MediaPlayer.create returns null when the file cannot be opened, which counts as 0
         * seconds; otherwise milliseconds are divided by 1000, so 2500 ms becomes 2, and the
         * player is released.
         */
        private int getAudioFileDuration(File path) {

            MediaPlayer player = MediaPlayer.create(_context, Uri.fromFile(path));
            if (player == null) return 0;
            int duration = player.getDuration() / 1000;
            player.release();
            return duration;
        }
    }

}
