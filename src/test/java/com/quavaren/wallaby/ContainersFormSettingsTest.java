/*
 * Robolectric tests that drive the main activity against a stub server and check four kinds of
 * screens: button and scrolling containers, tab containers, an email form and the settings list.
 * Each test gets its own server, activity controller and activity from start(), which first waits
 * for the splash ad to finish so later taps and Back presses reach the screens. Most tests reach a
 * screen through open(), which taps the feature's row in the left drawer and waits for the
 * fragment in the main content slot. The helpers content(), names() and tabName() then read what
 * that fragment currently shows.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.stubs.StubServer;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.quavaren.wallaby.feature.TabContainer;
import com.talvetix.view.ListDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The containers, the form to email and the settings screen of the sample config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ContainersFormSettingsTest {

    /**
     * Feature JSON passed to every feature built by hand here;
     * aHiddenFirstChildGetsNoTabButIsShownFirst relies on its show_text and first_child_hidden
     * flags when it builds its own tab container.
     */
    private static final JsonObject COLORS = JsonParser.parseString("{\"colors\":{\"background\":\"FFFFFF\",\"foreground\":\"202020\"},"
            + "\"show_text\":true,\"first_child_hidden\":true}").getAsJsonObject();

    private StubServer _server;
    /**
     * Kept so recreate() can be called; after recreate() the controller holds a new activity, so
     * _activity must be read from it again.
     */
    private ActivityController<MainCommonActivity> _controller;
    private MainCommonActivity _activity;

    @Before
    public void start() throws IOException {
        // The port is fixed and stop() shuts the server down, so the next test can start its own
        // on the same port.
        _server = StubServer.start(8089);
        _controller = AppRun.startMain();
        _activity = _controller.get();
        // the start's splash ad takes Back until it ends
        boolean[] splashDone = new boolean[1];
        // Returns true when the ad is already done, otherwise the callback sets the flag later; a
        // one-element array is used because a lambda can only change a captured variable through a
        // holder.
        splashDone[0] = _activity.isSplashAdComplete(() -> splashDone[0] = true);
        AppRun.waitFor(() -> {
            // Each check advances the main looper one second, so the ad's timers can run while
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return splashDone[0];
        });
    }

    @After
    public void stop() {
        _controller.close();
        _server.stop();
    }

    @Test
    public void buttonContainerShowsChildrenAsListOrTilesAndOpensOne() {
        // Menu id 800 is the button container; it starts in list mode with its first child at the
        // top.
        View view = open(800, ButtonContainerFragment.class).requireView();
        ListView list = view.findViewById(R.id.buttonContainerListView);
        RecyclerView grid = view.findViewById(R.id.buttonContainerGridView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Meet the team", ((Feature) list.getAdapter().getItem(0)).getName());

        view.findViewById(R.id.buttonContainerTileButton).performClick();
        // Idling lets the RecyclerView lay out its tiles before its children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The list is only made INVISIBLE, not GONE, when tiles are shown.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(2, grid.getChildCount());

        // The second tile opens its feature in the main content slot and sets the toolbar title to
        // its name.
        grid.getChildAt(1).performClick();
        AppRun.waitFor(() -> "Studio tour".contentEquals(_activity._toolbar.getTitle()));
        assertTrue(content() instanceof EmptyFeatureFragment);
    }

    @Test
    public void scrollingContainerStacksBannersAndChildrenAndShowsADetailInPlace() {
        ScrollingContainerFragment fragment = open(810, ScrollingContainerFragment.class);
        // Banners sit in a separate layout above the scrolling children, so they never appear in
        // names(scroll).
        LinearLayout items = fragment.requireView().findViewById(R.id.scrollingContainerItems);
        LinearLayout scroll = fragment.requireView().findViewById(R.id.scrollingContainerScrollContainer);
        // the two feeds' rows come between the top story and the rest
        AppRun.waitFor(() -> names(scroll).size() == 3 && scroll.getChildCount() > 3);
        assertEquals("Station banner", names(items).get(0));
        assertEquals(Arrays.asList("Top story", "Show of the day", "See you tomorrow"), names(scroll));
        // The second view has no placeholder name because it is a feed row placed right after the
        // top story.
        assertNull(scroll.getChildAt(1).findViewById(R.id.emptyFeatureName));

        // A detail shown in place goes into the container's own child fragment manager, not the
        // activity's content slot.
        fragment.showFeatureContentFragment(EmptyFeatureFragment.newInstance(_activity.getFeaturesWithParent(800).get(0)), Feature.DetailDisplayType.NORMAL);
        AppRun.waitFor(() -> fragment.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain) != null);
        // Back first pops the in-place detail, leaving the same container fragment in the main
        // content.
        _activity.onBackPressed();
        AppRun.waitFor(() -> fragment.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain) == null);
        assertSame(fragment, content());
    }

    @Test
    public void scrollingContainerShowsEachChildOnceWhenTheScreenIsMadeAgain() {
        LinearLayout scroll = open(810, ScrollingContainerFragment.class).requireView().findViewById(R.id.scrollingContainerScrollContainer);
        AppRun.waitFor(() -> names(scroll).size() == 3);
        _controller.recreate();
        _activity = _controller.get();
        AppRun.waitFor(() -> content() instanceof ScrollingContainerFragment && content().getView() != null
                && !names(content().requireView().findViewById(R.id.scrollingContainerScrollContainer)).isEmpty());
        // The extra second gives any repeated additions time to happen, so the check below would
        // catch a child shown twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Top story", "Show of the day", "See you tomorrow"),
                names(content().requireView().findViewById(R.id.scrollingContainerScrollContainer)));
    }

    @Test
    public void byDateRowsAreMergedNewestFirstAfterTheTopContent() {
        // Two children list rows by date and one sits by position; their parent id 899 matches the
        // container built below.
        ArrayList<Feature> children = new ArrayList<>(Arrays.asList(child(896, Feature.DisplayType.INLINE_BY_DATE),
                child(897, Feature.DisplayType.INLINE_BY_DATE), child(898, Feature.DisplayType.INLINE_BY_POSITION)));
        ScrollingContainer container = new ScrollingContainer(899, "Dates", Feature.DisplayType.NORMAL, "", null, null, 0,
                Feature.DetailDisplayType.NORMAL, 0, COLORS);
        ScrollingContainerFragment fragment = ScrollingContainerFragment.newInstance(container, children);
        _activity.showFeatureFragment(container, fragment);
        // Until their adapters arrive the by-date children show nothing, so only the by-position
        // tile (named "898") is present.
        AppRun.waitFor(() -> fragment.getView() != null
                && names(fragment.requireView().findViewById(R.id.scrollingContainerScrollContainer)).size() == 1);
        LinearLayout scroll = fragment.requireView().findViewById(R.id.scrollingContainerScrollContainer);

        DatedAdapter news = new DatedAdapter("news 9", 9, "news 5", 5, "news 1", 1);
        // The adapter is kept in news so it can be fired again after the view is rebuilt.
        fragment.onListFeatureReady(null, children.get(0), news);
        fragment.onListFeatureReady(null, children.get(1), new DatedAdapter("episode 7", 7, "episode 3", 3));
        // Five dated rows plus the one tile make six children.
        AppRun.waitFor(() -> scroll.getChildCount() == 6);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add(((TextView) scroll.getChildAt(i)).getText().toString());
        }
        // Rows from both lists are merged by date, newest first: days 9, 7, 5, 3, 1 alternate
        // between the two adapters.
        assertEquals(Arrays.asList("news 9", "episode 7", "news 5", "episode 3", "news 1"), rows);
        assertEquals("898", names(scroll).get(0));

        // a new view of the kept fragment: old adapters no longer reach it, date rows start anew
        _activity.showFeatureContentFragment(null, Feature.DetailDisplayType.NORMAL, new Fragment());
        AppRun.waitFor(() -> fragment.getView() == null);
        // Firing the old adapter while the view is gone must not add rows to the view built later.
        news.notifyDataSetChanged();
        _activity.getSupportFragmentManager().popBackStack();
        AppRun.waitFor(() -> fragment.getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fragment.onListFeatureReady(null, children.get(0), new DatedAdapter("news 2", 2));
        fragment.onListFeatureReady(null, children.get(1), new DatedAdapter("episode 1", 1));
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout again = fragment.requireView().findViewById(R.id.scrollingContainerScrollContainer);
        // The new view holds only the new adapters' rows at the top, day 2 before day 1, with
        // nothing left from the first view.
        assertEquals("news 2", ((TextView) again.getChildAt(0)).getText().toString());
        assertEquals("episode 1", ((TextView) again.getChildAt(1)).getText().toString());
    }

    @Test
    public void tabContainerSwitchesTabs() {
        View view = open(820, TabContainerFragment.class).requireView();
        // The first tab opens by itself; tabName() returns null until its tile is shown, so the
        // wait keeps polling.
        AppRun.waitFor(() -> "Live".equals(tabName()));
        assertTrue(view.findViewById(R.id.tabContainerButton1).isSelected());
        // This container has fewer children than tab buttons, so the fourth button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.tabContainerButton4).getVisibility());

        view.findViewById(R.id.tabContainerButton3).performClick();
        AppRun.waitFor(() -> "Requests".equals(tabName()));
        assertTrue(view.findViewById(R.id.tabContainerButton3).isSelected());
        // Selecting one tab clears the selected state of the others.
        assertFalse(view.findViewById(R.id.tabContainerButton1).isSelected());
    }

    @Test
    public void aPickedTabStaysSelectedWhenTheScreenIsMadeAgain() {
        open(820, TabContainerFragment.class).requireView().findViewById(R.id.tabContainerButton3).performClick();
        AppRun.waitFor(() -> "Requests".equals(tabName()));
        // After recreate() the chosen third tab, not the first, must come back selected.
        _controller.recreate();
        _activity = _controller.get();
        AppRun.waitFor(() -> "Requests".equals(tabName()));
        assertTrue(content().requireView().findViewById(R.id.tabContainerButton3).isSelected());
        assertFalse(content().requireView().findViewById(R.id.tabContainerButton1).isSelected());
    }

    @Test
    public void aHiddenFirstChildGetsNoTabButIsShownFirst() {
        TabContainer tabs = new TabContainer(820, "Tabs", Feature.DisplayType.NORMAL, "", null, null, 0, Feature.DetailDisplayType.NORMAL, 0, COLORS);
        // Built from code instead of the menu, so COLORS decides how the container is shown.
        _activity.showFeatureFragment(tabs, tabs.fragmentForContainer(_activity, _activity, false));
        AppRun.waitFor(() -> "Live".equals(tabName()));
        View view = content().requireView();
        // With the first child hidden, the first button belongs to the second child, while the
        // hidden child ("Live") is still the content shown first.
        assertEquals("On demand", ((TextView) view.findViewById(R.id.tabContainerButton1).findViewById(R.id.text_item_tab_button)).getText());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tabContainerButton2).getVisibility());
        // Only two buttons remain visible, so the third is GONE.
        assertEquals(View.GONE, view.findViewById(R.id.tabContainerButton3).getVisibility());
        // No button is selected because the tab shown has no button.
        assertFalse(view.findViewById(R.id.tabContainerButton1).isSelected());
    }

    @Test
    public void formRefusesShortAnswersAndEmailsTheAnswers() {
        RecyclerView form = open(830, FormToEmailFragment.class).requireView().findViewById(R.id.list_form_to_email);
        // Row 1 is the name field and row 2 the song; one letter is refused and two letters are
        // accepted, as the next steps show.
        type(form, 1, "A");
        type(form, 2, "Hop along");
        submit(form);
        // A refused form shows an alert fragment tagged "ALERT" and starts no activity.
        assertNotNull(content().getChildFragmentManager().findFragmentByTag("ALERT"));
        assertNull(shadowOf(_activity).getNextStartedActivity());

        type(form, 1, "Al");
        submit(form);
        // The started intent carries the email intent in its EXTRA_INTENT extra.
        Intent email = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[] { "requests@example.com", "studio@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Song request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is a heading line, then one "label: answer" line per field; an empty answer
        // keeps its label, and a yes/no row shows its question and then its answer.
        assertEquals("Your request\nName: Al\nSong: Hop along\nDedication: \nMay we read your name on air?\nOn air: Yes\n",
                email.getStringExtra(Intent.EXTRA_TEXT));

        // reopened, the answers are kept; a No is sent as No
        _activity.showFeatureFragment(_activity.getFeaturesWithParent(0).get(0), new Fragment());
        form = open(830, FormToEmailFragment.class).requireView().findViewById(R.id.list_form_to_email);
        assertEquals("Al", input(form, 1).getText().toString());
        // Row 6 is the yes/no question; tapping its No button changes the last body line.
        form.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.radio_form_to_email_item_no).performClick();
        submit(form);
        email = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("On air: No\n"));
    }

    @Test
    public void settingsShowTheDefaultsAndStoreEachChange() {
        AppSettingsFragment fragment = open(840, AppSettingsFragment.class);
        ListView list = fragment.requireView().findViewById(R.id.appSettingsList);
        // Rows are looked up with getChildAt(adapter index), so every row must be on screen; the
        // tall screen qualifier on the class allows that.
        AppRun.waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        // push is on with Jacapush: the topics row opens the topics
        assertEquals(10, list.getAdapter().getCount());
        shadowOf(list).performItemClick(indexOf(list, "PUSH_SUBSCRIPTIONS"));
        shadowOf(Looper.getMainLooper()).idle();
        // The topics row opens a dialog fragment tagged "topics" in the settings fragment's child
        // manager.
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag("topics") instanceof PushTopicsDialogFragment);
        assertTrue(((TextView) fragment.requireView().findViewById(R.id.appSettingsVersion)).getText().toString().startsWith("Wallaby Radio"));

        SharedPreferences settings = _activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // setting, stored key, shown at first, stored after a tap
        Object[][] switches = {
                { "AUTOPLAY_AUDIO", "com.quavaren.wallaby.AUDIO_AUTO_PLAY", false, true },
                { "AUTOPLAY_VIDEO", "com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false, true },
                { "AUTOSTART", "com.quavaren.wallaby.ALLOW_AUTOSTART", true, false },
                { "REMEMBER_LAST_STREAM", "com.quavaren.wallaby.SAVE_LAST_STREAM", true, false },
                { "GOOGLE_PRIVACY", "com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", true, true },
                { "WEATHER", "com.quavaren.wallaby.WEATHER_ENABLED", true, false },
                { "PUSH_NOTIFICATIONS", "com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true, false },
        };
        // Each entry gives the setting name, its stored key, the state shown at first and the
        // value stored after one tap.
        for (Object[] row : switches) {
            CompoundButton toggle = row(list, (String) row[0]).findViewById(R.id.settingsItemToggleLayout);
            // The setting name is the assertion message, so a failure names the row.
            assertEquals((String) row[0], row[2], toggle.isChecked());
            toggle.performClick();
            // The default passed to getBoolean is the opposite of the expected value, so a key
            // that was never written fails the check.
            assertEquals((String) row[0], row[3], settings.getBoolean((String) row[1], !(Boolean) row[3]));
        }
        // push off: no topics row
        assertEquals(9, list.getAdapter().getCount());

        assertEquals(AudioPlayer.StreamQuality.DEFAULT, AudioPlayer.getStreamQuality(settings));
        shadowOf(list).performItemClick(indexOf(list, "PLAYBACK_QUALITY"));
        shadowOf(Looper.getMainLooper()).idle();
        ListDialogFragment dialog = (ListDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("list");
        // Item 2 of the quality list stores LOW, read back through getStreamQuality().
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(2);
        assertEquals(AudioPlayer.StreamQuality.LOW, AudioPlayer.getStreamQuality(settings));

        // Celsius is stored as true before any tap; tapping the Fahrenheit button stores false.
        assertTrue(settings.getBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", false));
        row(list, "WEATHER_UNIT").findViewById(R.id.settingsItemToggleFarenheit).performClick();
        assertFalse(settings.getBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", true));
    }

    private Fragment content() {
        // Null until a fragment has been placed in the main content slot.
        return _activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Taps the feature's menu row and waits for its screen.
     */
    private <T extends Fragment> T open(int id, Class<T> type) {
        // Walks the top-level menu to find the row of the given id; an id that is not in the menu
        // runs past the end and throws IndexOutOfBoundsException.
        List<Feature> menu = _activity.getFeaturesWithParent(0);
        int position = 0;
        while (menu.get(position).getId() != id) {
            position++;
        }
        // Assumes drawer row positions match the order of getFeaturesWithParent(0).
        shadowOf((ListView) _activity.findViewById(R.id.leftDrawer)).performItemClick(position);
        AppRun.waitFor(() -> type.isInstance(content()) && content().getView() != null);
        // A short idle lets the screen's first posted work run before the caller uses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return type.cast(content());
    }

    private static EmptyFeature child(int id, Feature.DisplayType displayType) {
        // The name is the id as text, so names() reports such a child by its number, for example
        // "898"; 899 is the parent id.
        return new EmptyFeature(id, String.valueOf(id), displayType, "", null, null, 899, Feature.DetailDisplayType.NORMAL, id, COLORS);
    }

    /**
     * The name on the placeholder tile shown in the tab container's content.
     */
    private String tabName() {
        // Returns null at each step that is not ready yet, so it can be polled inside waitFor.
        Fragment tab = content() == null ? null : content().getChildFragmentManager().findFragmentById(R.id.tabContainerContent);
        // The tile is looked for among the children of the tab view's parent, the view that holds
        // the tab content.
        List<String> names = tab == null || tab.getView() == null ? null : names((ViewGroup) tab.getView().getParent());
        return names == null || names.isEmpty() ? null : names.get(0);
    }

    /**
     * Names shown by the placeholder tiles among the views.
     */
    private static List<String> names(ViewGroup group) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Views without a placeholder name, such as feed rows or banners, are skipped.
            TextView name = group.getChildAt(i).findViewById(R.id.emptyFeatureName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static EditText input(RecyclerView form, int position) {
        // Only works for rows the RecyclerView has laid out; an unbound position gives a null view
        // holder.
        return form.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.input_form_to_email_short);
    }

    private static void type(RecyclerView form, int position, String text) {
        input(form, position).setText(text);
    }

    private static void submit(RecyclerView form) {
        // The send button is in the form's last row.
        form.findViewHolderForAdapterPosition(form.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.button_form_to_email_item_classic).performClick();
        // Idling lets the alert or the started intent appear before the caller checks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int indexOf(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Settings rows are matched by the toString() of their adapter items, such as
            // "AUTOPLAY_AUDIO".
            if (list.getAdapter().getItem(i).toString().equals(type)) {
                return i;
            }
        }
        // The error message names the setting that has no row.
        throw new AssertionError(type);
    }

    private static View row(ListView list, String type) {
        // The adapter index is used as the child index, which is right only while the list shows
        // every row from the top.
        return list.getChildAt(indexOf(list, type));
    }

    /**
     * Rows of a by-date list: titles, each followed by its day.
     */
    private static class DatedAdapter extends ArrayAdapter<String> implements DateAdapterInterface {
        private final List<Date> _dates = new ArrayList<>();

        /**
         * Arguments come in pairs of title and day count; an odd count throws
         * ArrayIndexOutOfBoundsException, and a day that is not an Integer throws
         * ClassCastException.
         */
        DatedAdapter(Object... titlesAndDays) {
            super(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1);
            for (int i = 0; i < titlesAndDays.length; i += 2) {
                add((String) titlesAndDays[i]);
                // A day count n becomes n times 86400000 milliseconds after the epoch; for example
                // 9 gives 777600000, so a larger number is a newer date.
                _dates.add(new Date((Integer) titlesAndDays[i + 1] * 86400000L));
            }
        }

        @Override
        public Date getDateForItem(int position) {
            // Dates are kept in the order of the titles, so a position indexes both lists alike.
            return _dates.get(position);
        }
    }
}
