package com.quavaren.wallaby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): the stand-in server on localhost, the app in its host (Robolectric creates
 * WallabyApplication and starts MainCommonActivity, its looper runs until the config has loaded);
 * prints what the screen shows and saves a screenshot to target/screenshot.png. Not one of the
 * tests: run it by name (-Dtest=StartApp).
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
