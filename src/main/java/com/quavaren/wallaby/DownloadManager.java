/*
 * Keeps the record of downloaded podcast episodes and reconciles it with the files on external
 * storage. Each download is stored as JSON in a private SharedPreferences file keyed by its file
 * name, and mirrored in two in-memory maps, one by file name and one by media link. newDownload
 * records an episode and hands its link and target path to DownloadService, and deleteDownload
 * removes the record, the file and then broadcasts the name locally. clean() runs at construction
 * and on close(), deleting unknown files and restarting records whose file is absent. getInstance
 * supplies the shared instance, and close() drops its context so no download can start until
 * getInstance is called again.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile DownloadManager instance;

    private final SharedPreferences _sharedPreferences;
    /**
     * Keyed by download file name, which is also the SharedPreferences key for the same record.
     */
    private final Map<String, Download> _downloads;
    /**
     * Keyed by media link so a second request for the same episode returns the existing download.
     */
    private final Map<String, Download> _downloadsByLink;
    private final ConnectivityManager _connectivityManager;
    /**
     * Set to null by close(); getInstance puts a caller's context back.
     */
    private Context _context;
    /**
     * Resolved lazily by getDownloadsDir and stays null while the external files directory is
     * unavailable.
     */
    private File _downloadDirectory;

    /**
     * Makes each file name unique to the second it was created, giving names of the form <link
     * hash>_<yyyyMMdd_HHmmss>.mp3.
     */
    private final static SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private final static SimpleDateFormat EPISODE_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

    private DownloadManager(Context context) {
        _context = context;
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        // Resolves the directory early so the clean() call at the end of the constructor can use
        // it.
        getDownloadsDir();

        // Entries whose stored value is not valid JSON for a Download are collected and removed
        // from the preferences so they are not parsed and dropped again on every start.
        List<String> removeKeys = new ArrayList<>();
        Map<String, ?> all = _sharedPreferences.getAll();
        _downloads = new ArrayMap<>(all.size());
        _downloadsByLink = new ArrayMap<>(all.size());
        for (String key : all.keySet()) {
            String json = (String) all.get(key);
            try {
                Download download = new Download(new JSONObject(json));
                _downloads.put(key, download);
                _downloadsByLink.put(download.downloadLink, download);
            } catch (JSONException e) {
                removeKeys.add(key);
            }
        }
        if (removeKeys.size() > 0) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String key : removeKeys) {
                editor.remove(key);
            }
            editor.apply();
        }

        if (isStorageAvailable()) {
            clean();
        }
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        } else if (instance._context == null) {
            synchronized (DownloadManager.class) {
                if (instance._context == null) {
                    instance._context = context;
                }
            }
        }
        return instance;
    }

    public boolean isStorageAvailable() {
        // True only when external storage is mounted and the download directory could be resolved.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getDownloadsDir();
    }

    public boolean isNetworkConnected() {
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public List<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        // Podcast ids are stored as strings, so the feed's id is converted before comparing.
        String id = String.valueOf(podcast.getId());
        List<Download> filtered = new ArrayList<>(_downloads.size());
        for (Download download : _downloads.values()) {
            if (id.equals(download.podcastId)) {
                filtered.add(download);
            }
        }
        // Sorted newest first through Download.compareTo.
        Collections.sort(filtered);
        return filtered;
    }

    public Download getDownload(FeedItem episode) {
        return _downloadsByLink.get(episode.getMediaLink());
    }

    /**
     * Returns null when the directory cannot be resolved or the record cannot be serialized; in
     * both cases nothing is recorded or started.
     */
    public Download newDownload(AudioRssFeed podcast, FeedItem episode, EventTrackerInterface eventTracker) {
        Download download = _downloadsByLink.get(episode.getMediaLink());
        if (download != null) return download;
        if (!getDownloadsDir()) return null;

        Date downloadDate = new Date();
        String downloadFilename = episode.getMediaLink().hashCode() + "_" +
                FILENAME_FORMAT.format(downloadDate) + ".mp3";
        String downloadFilePath = _downloadDirectory.getPath() + File.separator + downloadFilename;
        String episodeDateString = episode.getDateString(EPISODE_DATE_FORMAT);
        download = new Download(downloadFilename,
                downloadFilePath,
                String.valueOf(podcast.getId()),
                episode,
                episode.getTitle(),
                episodeDateString,
                downloadDate,
                episode.getMediaLink()
                );
        String json = download.toJson();
        if (json == null) return null;

        // The record is saved in both maps and the preferences before the service starts, so if
        // the file never arrives, clean() on a later start finds the missing file and restarts it.
        _downloads.put(downloadFilename, download);
        _downloadsByLink.put(download.downloadLink, download);
        _sharedPreferences.edit().putString(downloadFilename, json).apply();

        if (eventTracker != null) {
            // The count includes the download just added; for example 7 downloads log "< 10", and
            // 25 or more log "> 25".
            final int count = _downloads.size();
            final String buckets;
            if (count < 5) {
                buckets = "< 5";
            } else if (count < 10) {
                buckets = "< 10";
            } else if (count < 25) {
                buckets = "< 25";
            } else {
                buckets = "> 25";
            }
            eventTracker.logEvent(EventTrackerInterface.EventType.DOWNLOAD_CLICK, buckets);
        }

        startDownload(download);

        return download;
    }

    public boolean deleteDownload(String filename) {
        // Returns false when no record has this name; otherwise the record leaves both maps and
        // the preferences before the file is removed, and the result of the file delete is not
        // checked.
        Download download = _downloads.remove(filename);
        if (download == null) return false;

        _downloadsByLink.remove(download.downloadLink);
        _sharedPreferences.edit().remove(filename).apply();
        File file = new File(download.filePath);
        file.delete();

        LocalBroadcastManager.getInstance(_context)
                .sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED")
                        .putExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME", filename));

        return true;
    }

    public void close() {
        // Runs before the context is cleared because restarting downloads needs the context.
        clean();
        _context = null;
    }

    private void startDownload(Download download) {
        // Does nothing after close(); the service receives the link as intent data and the target
        // path in the SaveAs extra.
        if (_context == null) return;
        Intent intent = new Intent(_context, DownloadService.class);
        intent.setData(Uri.parse(download.downloadLink));
        intent.putExtra("com.quavaren.wallaby.SaveAs", download.filePath);
        _context.startService(intent);
    }

    // Remove files that we no longer have downloads for and restart downloads for files that we don't have.
    private void clean() {
        if (!getDownloadsDir()) return;
        // Every record starts as an orphan and is crossed off when a file of the same name is
        // found; records left over have no file, and files with no record become orphan files.
        List<String> orphanDownloads = new ArrayList<>(_downloads.keySet());
        List<File> orphanFiles = new ArrayList<>();
        // listFiles() returns null if the directory cannot be read; then nothing is known to be
        // orphaned and nothing is cleaned.
        File[] files = _downloadDirectory.listFiles();
        if (files == null) return;
        for (File file : Arrays.asList(files)) {
            if (!orphanDownloads.remove(file.getName())) {
                orphanFiles.add(file);
            }
        }

        for (File file : orphanFiles) {
            // DownloadService writes to the target path plus ".tmp" until a download completes, so
            // these partial files never match a record and are kept rather than deleted.
            if (!file.getName().endsWith(".tmp")) {
                file.delete();
            }
        }

        // Missing files are only restarted when a network is connected; otherwise they wait for
        // the next clean().
        if (isNetworkConnected()) {
            for (String filename : orphanDownloads) {
                Download download = _downloads.get(filename);
                if (download != null) {
                    startDownload(download);
                }
            }
        }
    }

    private boolean getDownloadsDir() {
        if (_downloadDirectory == null) {
            // getExternalFilesDir returns null when shared storage is not available, and the field
            // stays null so the next call tries again.
            _downloadDirectory = _context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (_downloadDirectory == null) return false;
            _downloadDirectory.mkdirs();
        }
        return true;
    }

    /**
     * Describes one episode's download, stored through toJson and rebuilt from JSON, and
     * Parcelable so it can be passed in intents and bundles.
     */
    public static class Download implements Comparable<Download>, Parcelable {

        public final String fileName;
        public final String filePath;
        public final String podcastId;
        public final FeedItem episode;
        public final String episodeName;
        public final String episodeDate;
        public final Date downloadDate;
        public final String downloadLink;
        /**
         * Progress is not written to JSON or to a Parcel, so every rebuilt instance starts at -1.
         */
        public int percent = -1;

        public Download(String fileName, String filePath, String podcastId, FeedItem episode, String episodeName, String episodeDate, Date downloadDate, String downloadLink) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.podcastId = podcastId;
            this.episode = episode;
            this.episodeName = episodeName;
            this.episodeDate = episodeDate;
            this.downloadDate = downloadDate;
            this.downloadLink = downloadLink;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other misreads every later field.
         */
        private Download(Parcel in) {
            fileName = in.readString();
            filePath = in.readString();
            podcastId = in.readString();
            episode = in.readParcelable(FeedItem.class.getClassLoader());
            episodeName = in.readString();
            episodeDate = in.readString();
            downloadDate = new Date(in.readLong());
            downloadLink = in.readString();
        }

        /**
         * Keys must match those written by toJson; a missing key throws JSONException, which the
         * manager's constructor treats as a corrupt entry.
         */
        public Download(JSONObject json) throws JSONException {
            fileName = json.getString("fn");
            filePath = json.getString("fp");
            podcastId = json.getString("id");
            episode = new FeedItem(json.getJSONObject("ep"));
            episodeName = json.getString("en");
            episodeDate = json.getString("ed");
            downloadDate = new Date(json.getLong("dd"));
            downloadLink = json.getString("dl");
        }

        // Recent first
        @Override
        public int compareTo(Download other) {
            // Later episode dates sort first, then later download dates, then episode names in
            // ascending order.
            int compare = other.episode.getDate().compareTo(this.episode.getDate());
            if (compare == 0) {
                compare = other.downloadDate.compareTo(this.downloadDate);
            }
            if (compare == 0 && this.episodeName != null) {
                compare = this.episodeName.compareTo(other.episodeName);
            }
            return compare;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(fileName);
            dest.writeString(filePath);
            dest.writeString(podcastId);
            dest.writeParcelable(episode, flags);
            dest.writeString(episodeName);
            dest.writeString(episodeDate);
            dest.writeLong(downloadDate.getTime());
            dest.writeString(downloadLink);
        }

        public static final Creator<Download> CREATOR = new Creator<Download>() {
            @Override
            public Download createFromParcel(Parcel in) {
                return new Download(in);
            }

            @Override
            public Download[] newArray(int size) {
                return new Download[size];
            }
        };

        /**
         * Returns null instead of throwing, which makes newDownload abandon the download without
         * recording it.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("fn", fileName);
                json.put("fp", filePath);
                json.put("id", podcastId);
                json.put("ep", episode.toJson());
                json.put("en", episodeName);
                json.put("ed", episodeDate);
                json.put("dd", downloadDate.getTime());
                json.put("dl", downloadLink);
            } catch (JSONException e) {
                return null;
            }

            return json.toString();
        }
    }
}
