/*
 * Tests the registration feature's client against the local server on port 8089. It covers
 * sign-up, logout and login, the signed-on loyalty site link, the MD5 token in the station-info
 * call, and the play-limit prompts. Each test starts the server and the main activity and waits
 * until the client has loaded its site name; after each test the server stops and the activity
 * controller closes. The helpers click a view and then idle the main looper, set text in an
 * EditText, and read the message of the dialog fragment tagged "alert".
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.RequestQueue;
import com.quavaren.stubs.StubServer;
import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.MainCommonActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.Registration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The Registration feature with the sample config's Triton loyalty api, against the stand-in
 * loyalty server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private StubServer _server;
    private ActivityController<MainCommonActivity> _controller;
    private MainCommonActivity _activity;
    private TritonClient _client;

    @Before
    public void startApp() throws IOException {
        _server = StubServer.start(8089);
        _controller = AppRun.startMain();
        _activity = _controller.get();
        // The cast holds only when the configured registration client is a TritonClient.
        _client = (TritonClient) _activity.getRegistrationClient();
        // A non-null site name shows that the client's start-up request has been answered.
        AppRun.waitFor(() -> _client.getSiteName() != null);
    }

    @After
    public void stopApp() {
        _server.stop();
        _controller.close();
    }

    @Test
    public void signUpLogOutAndLogInAgain() throws IOException {
        ListView menu = _activity.findViewById(R.id.leftDrawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks each drawer entry whose item is a Registration, which opens the registration
            // screen.
            if (menu.getAdapter().getItem(i) instanceof Registration) shadowOf(menu).performItemClick(i);
        }
        // The screen is attached later, so the test waits for its login and sign-up button.
        AppRun.waitFor(() -> _activity.findViewById(R.id.tritonLoginSignup) != null);

        click(R.id.tritonLoginSignup);
        click(R.id.tritonShowSignup);
        type(R.id.tritonSignupEmail, "kim@example.com");
        type(R.id.tritonSignupPassword, "kangaroo");
        type(R.id.tritonSignupZipcode, "10001");
        type(R.id.tritonSignupDob, "1990-04-01");
        click(R.id.tritonSignupButton);
        AppRun.waitFor(_client::isLoggedIn);
        assertEquals("Logged in as kim@example.com", ((TextView) _activity.findViewById(R.id.tritonMemberStatus)).getText().toString());
        // the password is not kept on the device
        assertFalse(_activity.getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE).contains("Password"));
        // When logged in, the "[loggedin]" placeholder becomes 1; a null link gives null.
        assertEquals("http://example.com/?member=1", _client.processWebLink("http://example.com/?member=[loggedin]"));
        assertNull(_client.processWebLink(null));

        click(R.id.tritonLogout);
        // Logout takes effect within the click and the idle, with no server wait.
        assertFalse(_client.isLoggedIn());

        click(R.id.tritonLoginSignup);
        type(R.id.tritonLoginEmail, "kim@example.com");
        type(R.id.tritonLoginPassword, "wombat");
        click(R.id.tritonLoginButton);
        // The wrong password is refused, and the refusal is shown as an alert.
        assertEquals("The e-mail address or password is incorrect.", waitForAlert());
        assertFalse(_client.isLoggedIn());

        type(R.id.tritonLoginPassword, "kangaroo");
        click(R.id.tritonLoginButton);
        AppRun.waitFor(_client::isLoggedIn);
        // null means no prompt: a logged-in member plays without a limit check stopping it.
        assertNull(_client.checkAndIncrementPlay(false));

        // the loyalty site opens in the app's web view, signed on with the member's auth token
        click(R.id.tritonLoyaltySite);
        AppRun.waitFor(() -> shadowOf(_activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(_activity).getNextStartedActivity();
        String url = web.getBundleExtra("com.quavaren.wallaby.FRAGMENT_ARGS").getString("com.quavaren.wallaby.URL");
        HttpURLConnection signOn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked directly.
        signOn.setInstanceFollowRedirects(false);
        assertEquals(302, signOn.getResponseCode());
        assertEquals("http://localhost:8089/Subscriptions.svc/club", signOn.getHeaderField("Location"));
    }

    @Test
    public void callsCarryTheMd5TokenOfTheirValuesAndTheSecret() {
        List<String> urls = new ArrayList<>();
        // Records the URL of each request queued on the activity's request queue, so the
        // station-info call can be found.
        _activity.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) urls.add(request.getUrl());
        });
        TritonClient client = new TritonClient(_activity, _activity, _client.getFeature(), "wallabydemo", "4711", "loyalty-demo-secret", false);
        client.startSession(android.R.id.content);
        AppRun.waitFor(() -> client.getSiteName() != null);
        // upper-case hex MD5 of "4711" + "loyalty-demo-secret"
        assertTrue(urls.contains("http://localhost:8089/Subscriptions.svc/GetStationInfo/4711/wallabydemo/F1073CB99D2D2765CD908D50567B8C28"));

        // A different secret gives a token the server refuses, and the client shows the refusal as
        // an alert.
        new TritonClient(_activity, _activity, _client.getFeature(), "wallabydemo", "4711", "not-the-secret", false)
                .startSession(android.R.id.content);
        assertEquals("Invalid token.", waitForAlert());
    }

    @Test
    public void playsPastTheLimitGetThePromptsOfTheLimitSettings() {
        // streams: max_count 3
        PlayLimitPrompt first = _client.checkAndIncrementPlay(false);
        // The first play gets a prompt that still allows play; the second gets null.
        assertEquals(new PlayLimitPrompt("Enjoy the stream! Members listen without limits.", "Sign up", "Not now", true), first);
        assertNull(_client.checkAndIncrementPlay(false));
        PlayLimitPrompt middle = _client.checkAndIncrementPlay(false);
        assertEquals("Later", middle.getSkipButton());
        assertTrue(middle.isPlayAllowed());
        PlayLimitPrompt last = _client.checkAndIncrementPlay(false);
        assertEquals("No thanks", last.getSkipButton());
        assertFalse(last.isPlayAllowed());
        // From the fourth play on, the same prompt comes back, and it blocks play.
        assertEquals(last, _client.checkAndIncrementPlay(false));

        // podcasts count apart (max_count 2) and, with same_prompts, show the stream prompts
        assertEquals(first, _client.checkAndIncrementPlay(true));
        assertEquals(middle, _client.checkAndIncrementPlay(true));
        assertEquals(last, _client.checkAndIncrementPlay(true));
    }

    private void click(int id) {
        _activity.findViewById(id).performClick();
        // Idling runs the work the click posted, so the next step sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) _activity.findViewById(id)).setText(text);
    }

    /**
     * The message of the alert the app shows, once it is up.
     */
    private String waitForAlert() {
        // The alert is shown through a fragment transaction, so it may not exist yet when this is
        // called.
        AppRun.waitFor(() -> _activity.getSupportFragmentManager().findFragmentByTag("alert") != null);
        DialogFragment alert = (DialogFragment) _activity.getSupportFragmentManager().findFragmentByTag("alert");
        return shadowOf((AlertDialog) alert.getDialog()).getMessage().toString();
    }
}
