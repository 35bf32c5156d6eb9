/*
 * Runs the record-audio, record-media and video-player screens as a user would, with a StubServer
 * on port 8089 behind them. start binds MediaService, registers HostGallery and the bytes of
 * example.jpg and example.mp4, mounts storage, clears FileProvider's cache, grants RECORD_AUDIO
 * and declares a camera before it launches the main activity, so the app sees these at start-up;
 * stop undoes this. The @Config shadows swap in HostMicrophone and HostMediaScanner for the
 * recorder's stop and the scanner's scanFile. Tests fire picks and captures through
 * ShadowActivity, then assert on RecyclerView rows, chooser intents, files in the app's external
 * folders and the intents sent to MediaService.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.media.service.MediaService;
import com.quavaren.stubs.StubServer;
import com.quavaren.view.YTPlayerView;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RecordMedia;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.talvetix.view.AlertDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Record audio, record media and the video player, run as a user runs them: the app from the
 * launcher with the stand-in server. The device's microphone, camera, gallery and media scanner are
 * the host's: shadows and a content provider below that answer with the stand-in's media files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordVideoTest.HostMicrophone.class, RecordVideoTest.HostMediaScanner.class})
public class RecordVideoTest {

    // Ids of top-level features in the sample config. The video feeds 604 and 605 and the news
    // feed 600 are the same ids FeedsTest uses.
    private static final int RECORD_AUDIO_ID = 900;
    private static final int RECORD_MEDIA_ID = 901;
    private static final int VIDEOS_ID = 604;
    private static final int VIDEO_CHANNEL_ID = 605;
    private static final int NEWS_ID = 600;
    // A relative path resolved against the working directory of the test run. It holds the example
    // jpg, mp4 and m4a files.
    private static final File MEDIA_DIR = new File("stubs/data/media");
    // The authority under which HostGallery is registered, and from which gallery() builds its
    // URIs.
    private static final String GALLERY = "com.quavaren.test.gallery";
    // The prefix of the content URIs the app shares. Tests check the record_audio/ or
    // record_media/ segment that follows it.
    private static final String PROVIDER = "content://com.quavaren.wallaby.fileprovider/";

    private StubServer _server;
    // The controller is kept so that stop can destroy the service.
    private ServiceController<MediaService> _mediaService;
    // This stays null if start fails before startMain, which is why stop checks it.
    private ActivityController<MainCommonActivity> _main;

    @Before
    public void start() throws IOException {
        _server = StubServer.start(8089);
        Application app = RuntimeEnvironment.getApplication();
        _mediaService = AppRun.bindService(MediaService.class);
        // Registers HostGallery so getType answers for gallery URIs. The bytes themselves come
        // from the suppliers registered below.
        Robolectric.setupContentProvider(HostGallery.class, GALLERY);
        for (String name : new String[]{"example.jpg", "example.mp4"}) {
            // Each file is read once. The supplier then makes a new stream per open, because a
            // stream can only be read once.
            byte[] media = Files.readAllBytes(new File(MEDIA_DIR, name).toPath());
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(gallery(name), () -> new ByteArrayInputStream(media));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the folders it first saw, and every test has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Granted so recording starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Declaring a camera lets the camera button offer capture.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        _main = AppRun.startMain();
    }

    @After
    public void stop() {
        // lets ButterKnife's click debouncing end, which it does on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        // The server stops first, then the activity closes, and the service is destroyed last.
        _server.stop();
        if (_main != null) {
            _main.close();
        }
        _mediaService.destroy();
    }

    @Test
    public void recordsAClipThenListsPlaysSendsAndSwipesIt() {
        RecordAudioFragment fragment = open(RECORD_AUDIO_ID, RecordAudioFragment.class);
        RecyclerView list = fragment.requireView().findViewById(R.id.recordAudioList);
        TextView status = fragment.requireView().findViewById(R.id.recordAudioStatus);

        fragment.requireView().findViewById(R.id.button_record_audio_record).performClick();
        // Three seconds in, the status shows 8. The nine seconds after that let the recording end,
        // and HostMicrophone writes the clip file in stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("8", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);

        File[] clips = clipDir().listFiles();
        assertEquals(1, clips.length);
        // The name must be eight digits, an underscore, six digits and .m4a, the same form as the
        // clip names the next test writes.
        assertTrue(clips[0].getName(), clips[0].getName().matches("\\d{8}_\\d{6}\\.m4a"));
        View row = row(list, 0);
        assertEquals("Recording #1", text(row, R.id.recordAudioItemName));
        // "2 sec" comes from the 2000 ms MediaInfo that clip() registers.
        assertEquals("2 sec", text(row, R.id.recordAudioItemDuration));

        row.findViewById(R.id.button_record_audio_item_preview).performClick();
        // lastPlayed reads the data of the last service start, here the clip's file URI.
        assertEquals(Uri.fromFile(clips[0]), lastPlayed());
        fragment.requireView().findViewById(R.id.recordAudioPlayExampleButton).performClick();
        assertEquals(Uri.parse("http://localhost:8089/media/example.m4a"), lastPlayed());

        row.findViewById(R.id.button_record_audio_item_send).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp4", send.getType());
        // The URI is PROVIDER plus record_audio/ plus the clip's file name.
        assertEquals(Uri.parse(PROVIDER + "record_audio/" + clips[0].getName()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[]{"studio@wallaby.example", "shoutouts@wallaby.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My shout-out", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please play my shout-out!", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the shared URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The swipe must remove both the row and the file.
        swipe(list, row);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(clips[0].exists());
    }

    @Test
    public void clipsAreListedNewestFirstAndUnreadableOnesAreDeleted() throws IOException {
        File dir = clipDir();
        dir.mkdirs();
        File older = clip(dir, "20240101_120000.m4a");
        File newer = clip(dir, "20240301_090000.m4a");
        File broken = new File(dir, "20240401_090000.m4a");
        // The empty file gets no MediaInfo from clip(), so the player cannot read it.
        Files.write(broken.toPath(), new byte[0]);

        RecordAudioFragment fragment = open(RECORD_AUDIO_ID, RecordAudioFragment.class);
        RecyclerView list = fragment.requireView().findViewById(R.id.recordAudioList);
        // Two rows remain: the unreadable clip is dropped.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The list is newest first, so March comes before January.
        assertEquals("Mar 1, 2024", text(row(list, 0), R.id.recordAudioItemDate));
        assertEquals("Jan 1, 2024", text(row(list, 1), R.id.recordAudioItemDate));
        assertTrue(older.exists() && newer.exists());
        assertFalse(broken.exists());
    }

    @Test
    public void addsPhotosAndVideosFromTheGalleryAndTheCameraAndSendsOne() throws IOException {
        // The video's 2000 ms duration is registered before it is picked, so the app can read the
        // gallery video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_main.get(), gallery("example.mp4")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecordMediaFragment fragment = open(RECORD_MEDIA_ID, RecordMediaFragment.class);
        ShadowActivity activity = shadowOf(_main.get());
        RecyclerView list = fragment.requireView().findViewById(R.id.recordMediaList);

        // gallery: a photo, then a video
        String[] picked = {"example.jpg", "example.mp4"};
        for (int i = 0; i < picked.length; i++) {
            fragment.requireView().findViewById(R.id.button_record_media_gallery).performClick();
            Intent pick = activity.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals("image/*", pick.getType());
            assertArrayEquals(new String[]{"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            // receiveResult delivers the pick to the screen as the gallery would.
            activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gallery(picked[i])));
            // The count is copied into an effectively final local for the lambda.
            int count = i + 1;
            AppRun.waitFor(() -> list.getAdapter().getItemCount() == count);
        }

        // camera: a photo into the file the app gives, then a video the camera app keeps
        fragment.requireView().findViewById(R.id.button_record_media_camera).performClick();
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        Intent photo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The chooser offers photo capture as its main intent and video capture, limited to 30
        // seconds, as its first extra choice.
        Intent video = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        assertEquals(30, video.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acting as the camera, the test writes the photo into the file behind EXTRA_OUTPUT.
        Files.copy(new File(MEDIA_DIR, "example.jpg").toPath(), pictures(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data, so the app has to take the photo from the file it reserved.
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 3);

        fragment.requireView().findViewById(R.id.button_record_media_camera).performClick();
        chooser = activity.getNextStartedActivityForResult().intent;
        File reserved = pictures(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // This result carries a video URI, so the unused reserved photo file must be deleted.
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(gallery("example.mp4")));
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertFalse(reserved.exists());

        // every item is a copy in the app's own folder
        File[] copies = _main.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Four copies: two from the gallery, one camera photo and one camera video.
        assertEquals(4, copies.length);

        // the oldest row is the gallery photo
        row(list, 3).findViewById(R.id.button_record_media_item_send).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.toString().startsWith(PROVIDER + "record_media/"));
        assertArrayEquals(new String[]{"studio@wallaby.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("From a listener", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Here is my photo for the show.", send.getStringExtra(Intent.EXTRA_TEXT));

        // a photo shows in the image viewer
        row(list, 3).findViewById(R.id.image_record_item).performClick();
        try (ActivityController<FragmentContainerActivity> viewer = Robolectric.buildActivity(FragmentContainerActivity.class,
                activity.getNextStartedActivity()).setup()) {
            assertTrue(viewer.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ImageViewerFragment);
        }

        // the example: the video wins over the photo
        fragment.requireView().findViewById(R.id.recordMediaPlayExampleButton).performClick();
        Intent example = activity.getNextStartedActivity();
        assertEquals("com.talvetix.activity.VideoPlayerActivity", example.getComponent().getClassName());
        assertEquals(Uri.parse("http://localhost:8089/media/example.mp4"), example.getData());
    }

    @Test
    public void theMediaTypeBitsChooseWhatCanBePickedAndTaken() throws IOException {
        ShadowActivity activity = shadowOf(_main.get());
        // With media type 2 only video can be picked or taken. With type 1, below, only images.
        RecordMediaFragment videos = show(recordMedia(2));
        videos.requireView().findViewById(R.id.button_record_media_gallery).performClick();
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        assertFalse(pick.hasExtra(Intent.EXTRA_MIME_TYPES));
        // A jpg returned to the video-only screen shows an alert.
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gallery("example.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(videos.getChildFragmentManager().findFragmentByTag("alert") instanceof AlertDialogFragment);
        videos.requireView().findViewById(R.id.button_record_media_camera).performClick();
        Intent capture = activity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // a video capture that comes back without its video adds nothing and says so
        ((AlertDialogFragment) videos.getChildFragmentManager().findFragmentByTag("alert")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        activity.receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(videos.getChildFragmentManager().findFragmentByTag("alert") instanceof AlertDialogFragment);

        RecordMediaFragment photos = show(recordMedia(1));
        photos.requireView().findViewById(R.id.button_record_media_gallery).performClick();
        pick = activity.getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        assertFalse(pick.hasExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(Looper.getMainLooper()).idle();
        photos.requireView().findViewById(R.id.button_record_media_camera).performClick();
        Intent still = activity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, still.getAction());
        // a camera app that answers with the photo file's own link: the photo is kept
        Uri output = still.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File(MEDIA_DIR, "example.jpg").toPath(), pictures(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result's data is the output URI itself, and the file behind it must be kept as the
        // photo.
        activity.receiveResult(still, Activity.RESULT_OK, new Intent().setData(output));
        RecyclerView list = photos.requireView().findViewById(R.id.recordMediaList);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(pictures(output).exists());
    }

    @Test
    public void theVideoPlayerPlaysAFeedAndKeepsFavouritesAndAutoPlay() {
        VideoRssFeed feature = (VideoRssFeed) feature(VIDEOS_ID);
        ArrayList<FeedItem> items = load(feature);
        for (FeedItem item : items) {
            // Each video lasts 2 s, so playback ends within the 3 s idle below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getMediaLink()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        try (ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                VideoActivity.createIntent(_main.get(), feature, items, 0)).setup()) {
            VideoActivity video = controller.get();
            // Playback waits for the surface, which createSurface provides.
            createSurface(video);
            assertEquals(items.get(0).getTitle(), text(video.getWindow().getDecorView(), R.id.videoTitle));
            assertTrue(video.findViewById(R.id.videoPlayButton).isSelected());
            assertFalse(video.findViewById(R.id.videoPrevButton).isEnabled());
            assertTrue(video.findViewById(R.id.videoNextButton).isEnabled());

            video.findViewById(R.id.videoFavoriteButton).performClick();
            // Favourites are stored per feature id.
            assertTrue(FavoriteManager.getInstance(video, VIDEOS_ID).isFavorite(items.get(0)));
            shadowOf(Looper.getMainLooper()).idle();
            video.findViewById(R.id.videoShareButton).performClick();
            // Sharing goes through a chooser, whose wrapped intent carries the text.
            Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(items.get(0).getLink()));
            shadowOf(Looper.getMainLooper()).idle();

            TextView autoPlay = video.findViewById(R.id.videoAutoPlay);
            assertEquals("Auto play: off", autoPlay.getText().toString());
            autoPlay.performClick();
            assertEquals("Auto play: on", autoPlay.getText().toString());
            // Auto play is saved in the "settings" preferences.
            assertTrue(VideoRssFeed.isVideoAutoPlayEnabled(video.getSharedPreferences("settings", Context.MODE_PRIVATE)));

            // at the end of the first video the next one plays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(items.get(1).getTitle(), text(video.getWindow().getDecorView(), R.id.videoTitle));
            assertTrue(video.findViewById(R.id.videoPlayButton).isSelected());

            // paused, then recreated: the same video stays paused
            video.findViewById(R.id.videoPlayButton).performClick();
            assertFalse(video.findViewById(R.id.videoPlayButton).isSelected());
            // The recreated activity keeps the index and the paused state, but it needs its
            // surface again.
            controller.recreate();
            createSurface(controller.get());
            assertEquals(items.get(1).getTitle(), text(controller.get().getWindow().getDecorView(), R.id.videoTitle));
            assertFalse(controller.get().findViewById(R.id.videoPlayButton).isSelected());
        }
    }

    @Test
    public void theVideoPlayerShowsASingleItemAndPlaysYouTubeItemsInItsPage() throws Exception {
        RssFeed news = (RssFeed) feature(NEWS_ID);
        FeedItem item = new FeedItem("Studio tour", "A walk through the studio", "The team", "http://localhost:8089/feeds/story.html",
                "http://localhost:8089/media/example.mp4", null, null, new Date());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getMediaLink()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        try (ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                VideoActivity.createMediaModeIntent(_main.get(), news, item)).setup()) {
            VideoActivity video = controller.get();
            createSurface(video);
            assertTrue(video.findViewById(R.id.videoPlayButton).isSelected());
            assertEquals(View.INVISIBLE, video.findViewById(R.id.videoAutoPlay).getVisibility());
            assertEquals(View.INVISIBLE, video.findViewById(R.id.videoFavoriteButton).getVisibility());
            assertEquals(View.VISIBLE, video.findViewById(R.id.videoShareButton).getVisibility());
            assertFalse(video.findViewById(R.id.videoNextButton).isEnabled());
            assertEquals(View.GONE, video.findViewById(R.id.videoYTPlayer).getVisibility());

            // the toolbar's logo goes up to the app (it throws for a screen without a parent)
            for (int i = 0; i < video._toolbar.getChildCount(); i++) {
                if (video._toolbar.getChildAt(i) instanceof NetworkImageView) {
                    video._toolbar.getChildAt(i).performClick();
                }
            }
        }

        // a video whose file cannot be opened ends the screen with its error
        FeedItem gone = new FeedItem("Gone", null, null, null, "http://localhost:8089/media/gone.mp4", null, null, new Date());
        // With this registered, setting this data source throws, and the screen finishes.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getMediaLink()), new IOException("404"));
        try (ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                VideoActivity.createMediaModeIntent(_main.get(), news, gone)).setup()) {
            createSurface(controller.get());
            assertTrue(controller.get().isFinishing());
        }

        VideoRssFeed channel = (VideoRssFeed) feature(VIDEO_CHANNEL_ID);
        ArrayList<FeedItem> items = load(channel);
        try (ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                VideoActivity.createIntent(_main.get(), channel, items, 1)).setup()) {
            VideoActivity video = controller.get();
            YTPlayerView player = video.findViewById(R.id.videoYTPlayer);
            ShadowWebView page = shadowOf(player);
            assertEquals(View.VISIBLE, player.getVisibility());
            // The page comes from loadDataWithBaseURL, and its data embeds the item's media link
            // as videoId.
            assertTrue(page.getLastLoadDataWithBaseURL().data.contains("\"videoId\":\"" + items.get(1).getMediaLink() + "\""));

            // the page's player gets ready and plays
            Object bridge = page.getJavascriptInterface("ytBridge");
            call(bridge, "onReady");
            // After onReady and a state change with 1, the play button turns selected.
            call(bridge, "onStateChange", 1);
            assertTrue(video.findViewById(R.id.videoPlayButton).isSelected());
            video.findViewById(R.id.videoPlayButton).performClick();
            // Pausing asks the page for the current time. That query is the last script evaluated.
            assertEquals("player.getCurrentTime();", page.getLastEvaluatedJavascript());
        }
    }

    // Finds the feature's index in getFeaturesWithParent(0) and clicks that row of _menuListView,
    // which assumes the two share the same order. It then waits for mainContent to hold the
    // requested type and idles once more before returning.
    private <T extends Fragment> T open(int featureId, Class<T> type) {
        MainCommonActivity activity = _main.get();
        List<Feature> menu = activity.getFeaturesWithParent(0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.get(i).getId() == featureId) {
                shadowOf(activity._menuListView).performItemClick(i);
            }
        }
        AppRun.waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent)));
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent));
    }

    // Searches only top-level features and throws AssertionError if the id is absent.
    private Feature feature(int id) {
        for (Feature feature : _main.get().getFeaturesWithParent(0)) {
            if (feature.getId() == id) {
                return feature;
            }
        }
        throw new AssertionError("no feature " + id);
    }

    /** A record media feature of the sample config's colours that takes these media types. */
    private static RecordMedia recordMedia(int mediaType) {
        // Only media_type changes between calls. Using 950 plus the type as the id keeps the
        // features apart.
        JsonObject settings = JsonParser.parseString("{\"colors\": {\"highlight\": \"1E5AA8\", \"title_background\": \"1E5AA8\", "
                + "\"title_text\": \"FFFFFF\"}, \"media_type\": " + mediaType + "}").getAsJsonObject();
        return new RecordMedia(950 + mediaType, "Media " + mediaType, Feature.DisplayType.NORMAL, null, new ArrayList<>(), null, 0,
                Feature.DetailDisplayType.NORMAL, 950, settings);
    }

    private RecordMediaFragment show(RecordMedia feature) {
        MainCommonActivity activity = _main.get();
        // onSelected lets the feature put its own fragment in mainContent, as a menu tap would.
        feature.onSelected(activity, activity);
        AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof RecordMediaFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.mainContent).getView() != null);
        return (RecordMediaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /** The feed's items from the stand-in, through the feature's own request. */
    private ArrayList<FeedItem> load(RssFeed feature) {
        List<List<FeedItem>> result = new ArrayList<>();
        // The error listener throws, so a failed request becomes an AssertionError instead of a
        // silent wait.
        _main.get().getRequestQueue().add(feature.getFeedRequest(0, result::add, error -> {
            throw new AssertionError(error);
        }));
        AppRun.waitFor(() -> !result.isEmpty());
        // The result is copied into an ArrayList, the type createIntent takes.
        return new ArrayList<>(result.get(0));
    }

    /** The host gives the video its surface. */
    private static void createSurface(VideoActivity video) {
        SurfaceView surface = video.findViewById(R.id.videoSurface);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callback list is copied so the loop is not disturbed if a callback adds or removes
        // callbacks while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // 100 ms of idling lets the work the callbacks post run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Calls the player page's bridge as the page's script does. */
    private static void call(Object bridge, String name, Object... args) throws Exception {
        // getMethods returns only public methods. setAccessible is still needed when the bridge's
        // class is not public, and every overload with the name is invoked.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private File clipDir() {
        return new File(_main.get().getExternalFilesDir(null), "RecordAudioFilesExternal");
    }

    private File pictures(Uri providerUri) {
        // The provider URI's last segment is the file name inside the app's Pictures folder.
        return new File(_main.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), providerUri.getLastPathSegment());
    }

    private static Uri gallery(String name) {
        return Uri.parse("content://" + GALLERY + "/" + name);
    }

    /** A copy of the stand-in's example clip, as the host's player knows it: 2 s. */
    private static File clip(File dir, String name) throws IOException {
        File clip = new File(dir, name);
        Files.copy(new File(MEDIA_DIR, "example.m4a").toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return clip;
    }

    private static View row(RecyclerView list, int position) {
        // Without a window nothing lays out the list, so it is measured at 480x800 here.
        // findViewByPosition returns null for a row outside that area.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the app last asked its media service to play. */
    private static Uri lastPlayed() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The last recorded service start; this throws if none was recorded.
        return started.get(started.size() - 1).getData();
    }

    /** The intent the user picks an app for in the last chooser. */
    private Intent chosen() {
        Intent chooser = shadowOf(_main.get()).getNextStartedActivity();
        // Asserts the chooser action before unwrapping the intent inside it.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Drags the row sideways across the list and lets it go, as a finger does. */
    private static void swipe(RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        // The row is hit at its vertical middle, so the touch lands on it.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Eleven moves of 40 px carry the finger from x 10 to 440, and ACTION_UP comes at 480 ms.
        // Idling one second lets the swipe's animation and the delete finish.
        for (int x = 40; x <= 440; x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 480, MotionEvent.ACTION_UP, 440, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The host's microphone: at the end of a recording the file holds the example clip. */
    @Implements(MediaRecorder.class)
    public static class HostMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // After the shadow's own stop, the output path gets the example clip and its 2000 ms
            // MediaInfo, so every recording lasts 2 s.
            super.stop();
            try {
                File output = new File(getOutputPath());
                clip(output.getParentFile(), output.getName());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The host's media scanner, which leaves app-private files out of the media store. */
    @Implements(MediaScannerConnection.class)
    public static class HostMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, null);
            }
        }
    }

    /** The host's gallery: the stand-in's media files (their content is registered in start). */
    public static class HostGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type follows only the name's ending: .mp4 is video, anything else a jpeg image.
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no rows to offer, the app gets only the type and the stream for a gallery URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
