package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start (README): the stand-in server on localhost, the app in its host (Robolectric creates
 * WallabyApplication and starts MainCommonActivity, its looper runs until the config and then the
 * toolbar's logo have loaded); prints what the screen shows and saves a screenshot to
 * target/screenshot.png. Not one of the tests: run it by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(8089);
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            View content = activity.findViewById(R.id.mainContent);
            AppRun.waitFor(() -> content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0);
            // the logo comes from the stand-in server after the config (Volley hands loaded images
            // out after a short delay on the main looper); 5 s at most
            long logoEnd = System.currentTimeMillis() + 5000;
            AppRun.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return logoShown(activity._toolbar) || System.currentTimeMillis() > logoEnd;
            });
            System.out.println("Title: " + activity._toolbar.getTitle());
            ListView menu = activity.findViewById(R.id.leftDrawer);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                View row = menu.getAdapter().getView(i, null, menu);
                System.out.println("Menu: " + ((TextView) row.findViewById(android.R.id.text1)).getText());
            }
            printTexts(content);

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    private static boolean logoShown(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof NetworkImageView && ((NetworkImageView) toolbar.getChildAt(i)).getDrawable() != null) {
                return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("Screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
