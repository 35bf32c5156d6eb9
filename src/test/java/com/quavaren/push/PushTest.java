/*
 * Drives the push flow under Robolectric against a local HTTP server on port 8089. The flow covers
 * token registration, data messages passing through the messaging service, NotificationService
 * building the notification, topic subscription in the topics dialog, the hourly topic refetch,
 * and receipt work failing on a rejected response. Before each test the server starts, the
 * Jacapush singleton is cleared, the application's onCreate runs again, and a fresh WorkManager
 * and a validated network are installed; setup then waits until the server holds a token. The
 * deliver helper sends the broadcast and runs the service it starts, and awaitEvent polls the
 * server's event log while advancing the main looper.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.lifecycle.LiveData;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.quavaren.push.model.Message;
import com.quavaren.push.model.Topic;
import com.quavaren.stubs.PushEndpoint;
import com.quavaren.stubs.StubServer;
import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.MainCommonActivity;
import com.quavaren.wallaby.PushTopicsDialogFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WallabyApplication;
import com.talvetix.template.PushLaunchReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Push with the stand-in push server; Jacapush runs on the test host's clock, so that an hour can
 * pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quavaren.push.Jacapush")
public class PushTest {

    /**
     * Both URLs point at the port the server is started on, so the web view load and the image
     * fetch reach it.
     */
    private static final String LINK = "http://localhost:8089/ads/landing.html";
    private static final String IMAGE = "http://localhost:8089/jacapush/media/news.png";

    private StubServer _server;
    private PushEndpoint _push;
    private WallabyApplication _app;

    @Before
    public void startApp() throws Exception {
        // Started before onCreate so the registration that start-up sends can reach it;
        // PushEndpoint.current() is the view of what that server has recorded.
        _server = StubServer.start(8089);
        _push = PushEndpoint.current();
        // The host keeps Jacapush, one per process, from test to test: the app starts again, with
        // the stand-in server up, to build it anew.
        Field instance = Jacapush.class.getDeclaredField("__instance");
        instance.setAccessible(true);
        // The field is static, so the target passed to set is null.
        instance.set(null, null);
        _app = (WallabyApplication) RuntimeEnvironment.getApplication();
        _app.onCreate();
        // WorkManager, which the device's start-up sets up, anew for each test too; it runs work
        // that needs the network on a validated one.
        ConnectivityManager connectivity = _app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capability is set on the active network's shadow, so constraint checks on that
        // network see it as validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // the test host's process is the app's main process
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
        // setDelegate makes WorkManager.getInstance return this instance in place of any earlier
        // one, and its task executor wraps the configuration's own.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(_app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // Ends only once the server has recorded at least one token; the first test reads that
        // token.
        AppRun.waitFor(() -> !_push.tokens().isEmpty());
    }

    @After
    public void stopServer() {
        // Frees port 8089, so the next test can start its server on it.
        _server.stop();
    }

    @Test
    public void registersShowsAMessageWithItsImageAndOpensItsLink() throws Exception {
        // tokens() maps device ids to tokens, and the value must be the fixed token the Firebase
        // shadow returns.
        assertEquals(ShadowFirebaseInstanceId.TOKEN, _push.tokens().values().iterator().next());

        deliver("7", "Contest tonight", LINK, IMAGE);
        // The event name is "received" plus the delivered id, so "7" is checked here and "8"
        // later.
        awaitEvent("received 7");
        // The image is loaded by NotificationService; the test host runs its job, off the main
        // thread, with the message.
        JobScheduler jobs = _app.getSystemService(JobScheduler.class);
        // Only the presence of a pending NotificationService job is checked; the test then runs
        // the work itself and not through the scheduler.
        assertTrue(jobs.getAllPendingJobs().stream().anyMatch(pending -> pending.getService().getClassName().equals(NotificationService.class.getName())));
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Thread job = new Thread(() -> service.onHandleWork(new Intent()
                .putExtra("com.quavaren.push.EXTRA_MESSAGE", new Message(7, "Contest tonight", LINK, IMAGE))));
        job.start();
        // join makes sure the work has ended, so the notification manager's list below includes
        // what it posted.
        job.join();
        List<Notification> notifications = shadowOf(_app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Contest tonight", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // BigPictureStyle as the template shows that the image was used in the notification.
        assertEquals(Notification.BigPictureStyle.class.getName(), notifications.get(0).extras.getString(Notification.EXTRA_TEMPLATE));

        // Tapped: the app's launch activity starts with the message and opens its link.
        notifications.get(0).contentIntent.send();
        awaitEvent("clicked 7");
        Intent launch = shadowOf(_app).getNextStartedActivity();
        // The recorded launch intent starts MainCommonActivity, and the web intent that activity
        // starts is then taken from its shadow.
        MainCommonActivity main = AppRun.startMain(launch).get();
        Intent web = shadowOf(main).getNextStartedActivity();
        // setup runs the activity through create, start and resume, so its web view exists and has
        // loaded the link.
        FragmentContainerActivity webActivity = Robolectric.buildActivity(FragmentContainerActivity.class, web).setup().get();
        WebView webView = webActivity.findViewById(R.id.webLinkWebView);
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void subscribesAndUnsubscribesInTheTopicsScreenAndHidesMessagesWhenPushIsOff() {
        // The only device id is the one registered during setup.
        String deviceId = _push.tokens().keySet().iterator().next();
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            PushTopicsDialogFragment topicsScreen = new PushTopicsDialogFragment();
            topicsScreen.show(controller.get().getSupportFragmentManager(), "topics");
            // Idling runs the pending fragment transaction, so the dialog exists before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = (ListView) shadowOf((AlertDialog) topicsScreen.getDialog()).getView();
            // The three rows arrive from the server's topic list, not at once.
            AppRun.waitFor(() -> list.getCount() == 3);
            assertEquals("Contests", list.getItemAtPosition(0));

            LiveData<List<Topic>> stored = Jacapush.getInstance().topicDao.getAll();
            // The empty observer keeps the LiveData active, so getValue follows the database while
            // the test polls.
            stored.observeForever(topics -> { });
            shadowOf(list).performItemClick(0);
            // Waits until server, database and list agree; the server lists the first row's
            // subscription under id 2.
            AppRun.waitFor(() -> _push.subscriptions(deviceId).contains(2) && stored.getValue().get(0).isSubscribed() && list.isItemChecked(0));
            assertTrue(list.isItemChecked(0));
            shadowOf(list).performItemClick(0);
            AppRun.waitFor(() -> _push.subscriptions(deviceId).isEmpty() && !stored.getValue().get(0).isSubscribed() && !list.isItemChecked(0));
            // A change the server refuses leaves the row as stored.
            _server.setStatus("/jacapush/", 500);
            shadowOf(list).performItemClick(0);
            assertFalse(list.isItemChecked(0));
            _server.setStatus("/jacapush/", 0);
        }

        // Push off: the message is still reported as received, but shows nothing.
        _app.setPushMessagingEnabled(false);
        deliver("8", "Traffic on the bridge", null, null);
        awaitEvent("received 8");
        // A size of 0 means no notification was posted, although the receipt event was recorded.
        assertEquals(0, shadowOf(_app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void storedTopicsAreFetchedAgainAfterTheirHour() {
        Jacapush jacapush = Jacapush.getInstance();
        LiveData<List<Topic>> topics = jacapush.getTopics();
        // The empty observer keeps the LiveData active, so later fetches update its value.
        topics.observeForever(list -> { });
        // the fetches of the start (the registration's too) have all ended before the clock moves
        ThreadPoolExecutor executor = (ThreadPoolExecutor) jacapush.executor;
        SharedPreferences settings = _app.getSharedPreferences("com.quavaren.push.settings", Context.MODE_PRIVATE);
        AppRun.waitFor(() -> settings.contains("REGISTERED_TOKEN") && executor.getCompletedTaskCount() == executor.getTaskCount()
                && topics.getValue() != null && topics.getValue().size() == 3);
        // From here the server answers with a fourth topic, so any fetch that runs shows up in the
        // count.
        _push.topicsFile = "topics-more.json";

        // 59 minutes is still within the hour, so getTopics keeps the stored rows and the count
        // stays 3.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        jacapush.getTopics();
        AppRun.waitFor(() -> executor.getCompletedTaskCount() == executor.getTaskCount());
        assertEquals(3, topics.getValue().size());

        // Another 2 minutes makes 61, past the hour, so getTopics fetches again and the list grows
        // to 4.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        jacapush.getTopics();
        AppRun.waitFor(() -> topics.getValue().size() == 4);
    }

    @Test
    public void aRejectedReceiptFailsItsWorkWithoutRetry() throws Exception {
        // 403 for every path under /jacapush/, including the receipt call.
        _server.setStatus("/jacapush/", 403);
        deliver("9", "Rejected", null, null);
        WorkManager workManager = WorkManager.getInstance(_app);
        AppRun.waitFor(() -> {
            // Each poll moves the main looper on by one second, so the work's start delay can pass
            // and WorkManager runs it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // FAILED instead of a retry state shows that the 403 ended the work.
            return workState(workManager) == WorkInfo.State.FAILED;
        });
        // The refused receipt leaves no event on the server.
        assertTrue(_push.events().isEmpty());
    }

    @Test
    public void pushLaunchReceiverStartsTheLaunchActivityOnlyWithoutAnActivityAction() {
        Intent opened = new Intent("com.urbanairship.push.NOTIFICATION_OPENED");
        new PushLaunchReceiver().onReceive(_app, opened);
        // Without the deep link extra, the launch activity is started.
        assertEquals(MainCommonActivity.class.getName(), shadowOf(_app).getNextStartedActivity().getComponent().getClassName());

        // putExtra returns the same intent, so this is the opened action with "deep_link_action"
        // added, and it starts nothing.
        new PushLaunchReceiver().onReceive(_app, opened.putExtra("deep_link_action", "wallaby://news"));
        assertNull(shadowOf(_app).getNextStartedActivity());
    }

    /**
     * Delivers a data message as Google Play services does: a high-priority broadcast to Firebase's
     * receiver, which starts the app's messaging service with it.
     */
    private void deliver(String id, String body, String linkUrl, String mediaUrl) {
        // FLAG_RECEIVER_FOREGROUND marks the broadcast as high priority; a null link or image is
        // put as a null extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(_app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("id", id).putExtra("body", body).putExtra("linkUrl", linkUrl).putExtra("mediaUrl", mediaUrl);
        _app.sendBroadcast(intent);
        // The receiver's work is asynchronous, so the test waits until it has asked for a service
        // start.
        AppRun.waitFor(() -> shadowOf(_app).peekNextStartedService() != null);
        Intent event = shadowOf(_app).getNextStartedService();
        assertEquals(JacapushMessagingService.class.getName(), event.getComponent().getClassName());
        // Robolectric records a started service but does not run it, so the service is built with
        // that intent and taken through create, one start command and destroy.
        Robolectric.buildService(JacapushMessagingService.class, event).create().startCommand(0, 1).destroy();
    }

    /**
     * Waits for the stand-in server's event, letting time pass for the receipt work's start delay.
     */
    private void awaitEvent(String event) {
        AppRun.waitFor(() -> {
            // Moves the main looper on by one second per poll, so delayed receipt work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return _push.events().contains(event);
        });
    }

    /**
     * The state of the receipt's work, null until the messaging service has handed the message on.
     */
    private static WorkInfo.State workState(WorkManager workManager) {
        try {
            List<WorkInfo> work = workManager.getWorkInfosByTag(Jacapush.MessageReceivedWorker.class.getName()).get();
            // Only the first tagged work is read; each test delivers at most one message that
            // fails.
            return work.isEmpty() ? null : work.get(0).getState();
        } catch (Exception e) {
            // The checked exceptions of the future's get become an AssertionError, which fails the
            // test from inside the polling lambda.
            throw new AssertionError(e);
        }
    }
}
