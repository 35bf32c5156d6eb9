package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would for the tests: starts MainCommonActivity and runs the main looper
 * while the app waits for the stand-in server.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * Runs the main looper until the condition holds; fails after 15 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the launcher activity and waits until the config has filled the menu.
     */
    public static ActivityController<MainCommonActivity> startMain() {
        return startMain(null);
    }

    /**
     * Starts the launcher activity with the intent and waits until the config has filled the menu.
     */
    public static ActivityController<MainCommonActivity> startMain(Intent intent) {
        // the host runs the Facebook SDK's start-up provider (the loyalty client's sign-in)
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.quavaren.wallaby.FacebookInitProvider");
        ActivityController<MainCommonActivity> controller = Robolectric.buildActivity(MainCommonActivity.class, intent).setup();
        ListView menu = controller.get().findViewById(R.id.leftDrawer);
        waitFor(() -> menu.getAdapter().getCount() > 0);
        return controller;
    }

    /**
     * Creates one of the app's services and hands its binder, as Android would, to those who bind
     * the service by its class.
     */
    public static <S extends Service> ServiceController<S> bindService(Class<S> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<S> service = Robolectric.buildService(type).create();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        return service;
    }

    /**
     * A full-screen podcast of the sample's episodes whose settings name only what its player
     * needs, no title, subtitle or author tag among them, and then the added ones (JSON members
     * after a comma).
     */
    public static AudioRssFeed podcast(String added) {
        return new AudioRssFeed(602, "Podcast Player", Feature.DisplayType.getForValue(0), null, null, null, 0, Feature.DetailDisplayType.getForValue(1), 602,
                JsonParser.parseString("{\"colors\": {\"background\": \"FFFFFF\", \"foreground\": \"202020\", \"button_normal\": \"123C73\","
                        + " \"button_disabled\": \"9E9E9E\", \"button_text\": \"123C73\"}, \"feed_type\": 1,"
                        + " \"feed\": \"http://localhost:8089/feeds/podcast.xml\", \"player_type\": 2,"
                        + " \"media\": {\"tag\": \"enclosure\", \"attribute\": \"url\"}" + added + "}").getAsJsonObject());
    }
}
