package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        // the host runs the Facebook SDK's start-up provider (the loyalty client's sign-in)
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.quavaren.wallaby.FacebookInitProvider");
        ActivityController<MainCommonActivity> controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        ListView menu = controller.get().findViewById(R.id.leftDrawer);
        waitFor(() -> menu.getAdapter().getCount() > 0);
        return controller;
    }
}
