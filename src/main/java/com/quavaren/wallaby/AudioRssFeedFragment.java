/*
 * Shows an audio feed as a list whose rows also carry download state, and lets the user start,
 * cancel and delete episode downloads and play items. onResponse builds a two-way map between list
 * positions and download file names, appending stored downloads the feed no longer lists.
 * initializeDownloadLists then asks the bound DownloadService which positions are downloading and
 * refreshes the adapter, while the service listener callbacks and a local broadcast keep the maps,
 * progress percents and visible progress rings current. Binding and the broadcast receiver only
 * apply to feeds that have downloads; the binding is released in onDestroy. Selecting an item
 * either starts a full-screen activity or embeds a player fragment in a container that
 * onCreateView inserts next to the list.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Fragment that holds a RSS feed for an audio feed view.
 */
public class AudioRssFeedFragment extends RssFeedFragment implements DownloadService.DownloadServiceListener {

    private static final String TAG = AudioRssFeedFragment.class.getSimpleName();

    /**
     * No selected index is stored, so onResponse selects nothing automatically for fragments built
     * here.
     */
    public static AudioRssFeedFragment newInstance(AudioRssFeed podcast, boolean isInScroller) {
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();

        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", podcast);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only builds the argument bundle; the scroller flag is forced false, and SELECTED_INDEX is
     * applied by onResponse once after the first load and then removed.
     */
    public static Bundle makeFragmentArguments(AudioRssFeed podcast, int selectedIndex) {
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", podcast);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        args.putInt("com.quavaren.wallaby.SELECTED_INDEX", selectedIndex);

        return args;
    }

    private DownloadManager _downloadManager;
    private AudioRssFeed _podcast;
    private AudioFeedPlayerFragment _playerFragment;
    /**
     * List positions the service reports as downloading; initializeDownloadLists clears and
     * rebuilds it each time.
     */
    private final TreeSet<Integer> _activeDownloads = new TreeSet<>();
    /**
     * File name to list position; kept paired with _downloadsByPosition, so every add or remove
     * below updates both maps together.
     */
    private final HashMap<String, Integer> _positionsByFilename = new HashMap<>();
    /**
     * The progress ring now showing each file, so progress callbacks can update it without
     * redrawing the list; cleared on new data and when a holder is rebound.
     */
    private final HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();
    private final HashMap<Integer, DownloadManager.Download> _downloadsByPosition = new HashMap<>();
    private DownloadService _downloadService;
    /**
     * True from the bindService call until onDestroy unbinds, whether or not the connection is
     * live; _downloadService stays null until onServiceConnected.
     */
    private boolean _downloadServiceBound;
    private EventTrackerInterface _eventTracker;
    /**
     * Lets AudioFeedAdapter consider auto-selecting the first item only on its first setData.
     */
    private boolean _firstLoad = true;

    /**
     * The active set is rebuilt before the listener is added, so downloads already running appear,
     * and later callbacks then update it step by step.
     */
    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to DownloadService, cast the IBinder and get the DownloadService instance
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            _downloadService = binder.getService();

            initializeDownloadLists();
            _downloadService.addDownloadServiceListener(AudioRssFeedFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, initializeDownloadLists returns early and cancelDownload
            // skips the service call, while _downloadServiceBound stays true so onDestroy still
            // unbinds.
            _downloadService = null;
        }
    };

    /**
     * Drops the mapping for a file deleted elsewhere and refreshes; intents without the file name
     * extra, or naming a file this list doesn't map, change nothing.
     */
    private final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")) {
                String fileName = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
                Integer position = _positionsByFilename.remove(fileName);
                if (position != null) {
                    _downloadsByPosition.remove(position);
                    initializeDownloadLists();
                }
            }
        }
    };

    /**
     * The host context must implement EventTrackerInterface, which is passed on to new downloads;
     * the feed is read here so onCreateView and onStart can use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            _eventTracker = (EventTrackerInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + EventTrackerInterface.class.getSimpleName());
        }
        _downloadManager = DownloadManager.getInstance(context);
        _podcast = (AudioRssFeed)getFeature();
    }

    @SuppressWarnings("ConstantConditions")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // If the base class builds no view, no player container is added.
        if (v == null)
            return null;

        // A full-screen player runs in its own activity (see selectItem), so only the other player
        // types need an embedded container.
        if (_podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN) {
            FrameLayout playerContainer = new FrameLayout(requireContext());
            playerContainer.setId(R.id.audioFeedPlayerContainer);

            ViewGroup insertInto=null;
            // Inside a SwipeRefreshLayout the container goes into its first ViewGroup child, so it
            // sits beside the list within the refresh wrapper.
            if(v instanceof SwipeRefreshLayout){
                for(int j=0;j<v.getChildCount();j++){
                    if(v.getChildAt(j)instanceof ViewGroup){
                        insertInto=(ViewGroup)v.getChildAt(j);
                        break;
                    }
                }
            }
            if(insertInto==null)
                insertInto=v;
            // With n children, BOTTOM inserts at index n and the other types at n - 1, before the
            // last child; e.g. n = 2 gives index 2 or 1. With n = 0 the index is -1, which
            // ViewGroup.addView treats as appending.
            insertInto.addView(playerContainer,
                    _podcast.getPlayerType() == AudioRssFeed.PlayerType.BOTTOM
                            ? insertInto.getChildCount() /* add as last child -- added below list */
                            : insertInto.getChildCount() - 1, /* add as second to last child -- added above list */
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Feeds without downloads neither bind to the service nor listen for deletions.
        if (!_podcast.hasDownload())
            return;

        Context context = requireContext();

        // Binding only happens once and lasts across stop and start, also while the connection is
        // pending or lost; it is released only in onDestroy.
        if (!_downloadServiceBound) {
            // Bind to DownloadService
            Intent intent = new Intent(context, DownloadService.class);
            context.bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            _downloadServiceBound = true;
        }

        // Listen for deleted downloads
        LocalBroadcastManager.getInstance(context).registerReceiver(_downloadDeletedReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Same check as onStart, so the receiver is only unregistered when onStart registered it.
        if (!_podcast.hasDownload())
            return;

        // Don't listen for deleted downloads
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_downloadDeletedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before the reference is dropped, so the service stops calling
        // back into this fragment.
        _downloadManager.close();
        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            _downloadService = null;
        }
        if (_downloadServiceBound) {
            // Unbind from DownloadService
            requireContext().unbindService(_downloadServiceConnection);
            _downloadServiceBound = false;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In single view mode the base class handles the click; otherwise the tapped item is
        // played.
        if (_isSingleViewMode)
            super.onListItemClick(l, v, position, id);
        else
            selectItem(position, true);
    }

    @Override
    public void onClick(ProgressRingController progressRingButton) {
        // The ring's tag holds its row's list position as an Integer.
        cancelDownload((Integer)progressRingButton.getTag());
    }

    /**
     * Both maps are rebuilt from scratch each load. Example: three feed items with item 1
     * downloaded, plus two stored downloads for the feed, one of them item 1's file: one stored
     * download survives the filter and is appended at position 3.
     */
    @Override
    public void onResponse(List<FeedItem> response) {
        _positionsByFilename.clear();
        _downloadsByPosition.clear();
        for (int i = 0; i < response.size(); i++) {
            FeedItem item = response.get(i);
            DownloadManager.Download download = _downloadManager.getDownload(item);
            if (download != null) {
                _positionsByFilename.put(download.fileName, i);
                _downloadsByPosition.put(i, download);
            }
        }

        // Drop downloads already matched to a feed item so each file keeps a single position and
        // is not listed twice. Only the feed itself (not the favourites) takes the other downloads.
        List<DownloadManager.Download> remainingDownloads = isInScroller() || _allButton.isSelected()
                ? _downloadManager.getDownloadsForPodcast(_podcast) : new ArrayList<>();
        for (Iterator<DownloadManager.Download> iter = remainingDownloads.iterator(); iter.hasNext(); ) {
            DownloadManager.Download download = iter.next();
            if (_positionsByFilename.containsKey(download.fileName))
                iter.remove();
        }

        // Appended downloads take positions after the last feed item, and the response list is
        // grown in place to match.
        int position = response.size();
        for (DownloadManager.Download download : remainingDownloads) {
            response.add(download.episode);
            _positionsByFilename.put(download.fileName, position);
            _downloadsByPosition.put(position, download);
            position++;
        }

        // The maps are complete before the list is handed on, and the active set is rebuilt
        // afterwards against the new positions.
        super.onResponse(response);

        initializeDownloadLists();

        // Applied after the list is set so the index refers to the loaded items.
        if (getArguments() != null && getArguments().containsKey("com.quavaren.wallaby.SELECTED_INDEX")) {
            // Restore the selected index once and clear it so it isn't applied again.
            Bundle arguments = getArguments();
            selectItem(arguments.getInt("com.quavaren.wallaby.SELECTED_INDEX"), true);
            arguments.remove("com.quavaren.wallaby.SELECTED_INDEX");
        }
    }

    /**
     * The percent is stored on the download so a row bound later shows the latest value; a ring is
     * only updated directly if one is registered for this file.
     */
    @Override
    public void onFileProgressUpdate(String fileName, int progress) {
        Log.d(TAG, "onFileProgressUpdate: " + fileName + " " + progress + "%");    //NON-NLS

        Integer position = _positionsByFilename.get(fileName);
        if (position != null) {
            DownloadManager.Download download = _downloadsByPosition.get(position);
            if (download != null)
                download.percent = progress;

            ProgressRingController progressRing = _activeDownloadViews.get(fileName);
            if (progressRing != null) {
                progressRing.setProgress(progress);
            }
        }
    }

    @Override
    public void onFileDownloadStarted(String fileName) {
        Log.d(TAG, "onFileDownloadStarted: " + fileName);           //NON-NLS

        // Only positions without a download are checked, asking DownloadManager for each item's
        // download; the first whose file name matches is mapped.
        if (!_positionsByFilename.containsKey(fileName)) {
            // Download isn't tracked yet -- find its item and add it
            List<FeedItem> items = getItems();
            for (int i = 0; i < items.size(); i++) {
                if (!_downloadsByPosition.containsKey(i)) {
                    FeedItem item = items.get(i);
                    DownloadManager.Download download = _downloadManager.getDownload(item);
                    if (download != null && download.fileName != null && download.fileName.equals(fileName)) {
                        _downloadsByPosition.put(i, download);
                        _positionsByFilename.put(fileName, i);
                        break;
                    }
                }
            }
        }

        // Runs even when no item matched, so the active set always matches the service's list.
        initializeDownloadLists();
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        Log.d(TAG, "onFileDownloadComplete: " + fileName);          //NON-NLS

        // The mappings are kept, so the row still shows as downloaded; only the active state and
        // its ring are dropped. Unmapped files are ignored.
        Integer position = _positionsByFilename.get(fileName);
        if (position != null) {
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(fileName);
            ArrayAdapter<FeedItem> adapter = getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        Log.d(TAG, "onFileDownloadCanceled: " + fileName);          //NON-NLS

        // Unmapped file names are ignored entirely, so no file is deleted for them.
        Integer position = _positionsByFilename.remove(fileName);
        if (position != null) {
            _downloadsByPosition.remove(position);
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(fileName);
            _downloadManager.deleteDownload(fileName);
            initializeDownloadLists();
        }
    }

    @Override
    protected void updateAdapterViewForDownload(int position, Holder holder) {
        // The button is selected whenever a download is mapped to the row, whether finished or
        // still running.
        DownloadManager.Download download = _downloadsByPosition.get(position);
        holder.downloadButton.setSelected(download != null);
        // A recycled holder's ring no longer belongs to the file it showed before.
        _activeDownloadViews.values().remove(holder.downloadProgressController);
        // The ring only replaces the button when the position is active and mapped; a negative
        // percent shows as 0.
        if (_activeDownloads.contains(position) && download != null) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            if (holder.downloadProgressController != null) {
                holder.downloadProgressController.show();
                holder.downloadProgressController.setProgress(Math.max(download.percent, 0));
            }
            // Registers the ring so later progress callbacks for this file reach it directly.
            _activeDownloadViews.put(download.fileName, holder.downloadProgressController);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            if (holder.downloadProgressController != null)
                holder.downloadProgressController.hide();
        }
    }

    @Override
    protected void onDownloadClick(int position, boolean isDownloaded) {
        // The base class supplies whether the row is already downloaded, which decides between
        // delete and download.
        if (isDownloaded)
            deleteDownload(position);
        else
            downloadFeedItem(position);
    }

    @Override
    protected List<FeedItem> getDownloads() {
        // Returns the episode of each stored download for this feed, in the order DownloadManager
        // gives.
        List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        List<FeedItem> items = new ArrayList<>(downloads.size());
        for (DownloadManager.Download download : downloads)
            items.add(download.episode);
        return items;
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new AudioFeedAdapter();
    }

    private void initializeDownloadLists() {
        ArrayAdapter<FeedItem> adapter = getAdapter();
        // Does nothing until both the adapter and the service exist; onServiceConnected calls it
        // again once the service arrives.
        if (adapter == null || _downloadService == null)
            return;

        _activeDownloads.clear();

        // Active files this list doesn't map are skipped; for mapped ones the service's percent is
        // copied onto the download.
        for (String fileName : _downloadService.getActiveDownloads()) {
            Integer position = _positionsByFilename.get(fileName);
            if (position != null) {
                _activeDownloads.add(position);
                DownloadManager.Download download = _downloadsByPosition.get(position);
                if (download != null) {
                    download.percent = _downloadService.getPercentForDownload(fileName);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("ConstantConditions")
    private void downloadFeedItem(Integer position) {
        DialogFragment alert = null;
        // Network is checked before storage, so only the first failing check picks the alert.
        if (!_downloadManager.isNetworkConnected()) {
            alert = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            alert = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
        } else {
            // A missing item or a failed newDownload gets the generic could-not-start alert.
            FeedItem item = getAdapter().getItem(position);
            DownloadManager.Download download = item == null? null : _downloadManager.newDownload(_podcast, item, _eventTracker);
            if (download == null) {
                alert = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
            } else {
                // The row is mapped at once; it becomes active when the service reports the start
                // through onFileDownloadStarted or onServiceConnected.
                _positionsByFilename.put(download.fileName, position);
                _downloadsByPosition.put(position, download);
            }
        }
        if (alert != null)
            alert.show(getChildFragmentManager(), "alert");
    }

    /**
     * Nothing happens without a mapped download; the file is only deleted and unmapped if the user
     * confirms.
     */
    private void deleteDownload(Integer position) {
        DownloadManager.Download download = _downloadsByPosition.get(position);
        if (download == null)
            return;

        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                download.episodeName,
                getString(R.string.audio_download_delete_confirmation),
                true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                _downloadManager.deleteDownload(download.fileName);
                _positionsByFilename.remove(download.fileName);
                _downloadsByPosition.remove(position);
                initializeDownloadLists();
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
            }
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    /**
     * Asks for confirmation first; the negative button leaves everything as it was.
     */
    private void cancelDownload(Integer position) {
        DownloadManager.Download download = _downloadsByPosition.get(position);
        if (download == null)
            return;

        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                download.episodeName,
                getString(R.string.audio_download_cancel_confirmation),
                true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                // If the service is disconnected the cancel call is skipped, but the file is still
                // deleted and unmapped. Because the mapping is removed here, a later
                // onFileDownloadCanceled for this file finds nothing and returns.
                if (_downloadService != null)
                    _downloadService.cancelDownload(download.fileName);
                _downloadManager.deleteDownload(download.fileName);
                _positionsByFilename.remove(download.fileName);
                _downloadsByPosition.remove(position);
                initializeDownloadLists();
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
            }
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    private void selectItem(int index, boolean clickFromList) {
        // Full-screen feeds and feeds in a scroller open AudioFeedActivity with all items and the
        // index.
        if (_podcast.getPlayerType() == AudioRssFeed.PlayerType.FULLSCREEN || isInScroller()) {
            startActivity(AudioFeedActivity.createIntent(requireContext(), _podcast, getItems(), index));

        } else {
            // The first call creates the player in the container made by onCreateView; later calls
            // only pass the current items and index, so clickFromList only affects creation.
            if (_playerFragment == null) {
                _playerFragment = AudioFeedPlayerFragment.newInstance(_podcast, getItems(), index,  /* isFullScreen */ false, clickFromList);
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.audioFeedPlayerContainer, _playerFragment);
                fragmentTransaction.commit();
            } else {
                _playerFragment.setItems(getItems(), index);
            }
        }
    }

    protected class AudioFeedAdapter extends RssFeedFragment.FeedAdapter {
        @Override
        public void setData(List<FeedItem> data) {
            // Rows are about to be rebound, so rings registered for old rows are forgotten.
            _activeDownloadViews.clear();
            super.setData(data);
            // The flag clears even when the data is empty, so an empty first load never
            // auto-selects later.
            if (_firstLoad) {
                _firstLoad = false;
                if (_podcast.startWithPlayer() && data != null && !data.isEmpty()) {
                    // Select the first item
                    selectItem(0, false);
                }
            }
        }
    }
}
