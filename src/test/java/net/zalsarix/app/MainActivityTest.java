/*
 * Robolectric tests of MainActivity. Each test points the navigation URL at a local MockWebServer,
 * queues the answers the activity will fetch and builds the activity. It then checks the bottom
 * navigation titles, which fragments are shown or hidden, what each WebView last loaded and what
 * was stored in HSettings. Answers arrive on an OkHttp thread, so tests poll the main looper until
 * the activity has logged handling them. Notifications are played by calling the activity's
 * notificationOpened directly.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cleverpush.CleverPush;
import com.cleverpush.NotificationOpenedResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.zalsarix.app.util.HSettings;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "https://www.zalsarix.net/";
    private static final String NEWS = "https://news.example/";

    /**
     * JUnit makes a new test object per test, so each test gets its own server and answer queue.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Robolectric has already created App, which ran HSettings.init, so the activity launched
        // later fetches from this server.
        HSettings.putString(App.PREF_NAME_NAVI_URL, server.url("/navi").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MainActivity launch(MockResponse... responses) {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        // setup runs create, start, resume and visible, so the navigation request goes out during
        // launch; controller is kept for recreate and newIntent.
        return controller.setup().get();
    }

    private static MockResponse navi(String version, String track, String navigation) {
        // Single quotes keep the JSON readable and are swapped for double quotes, e.g. navi("2",
        // "stable", "[]") gives {"version":"2","track":"stable","navigation":[]}.
        return new MockResponse().setBody(("{'version':'" + version + "','track':'" + track
                + "','navigation':" + navigation + "}").replace('\'', '"'));
    }

    private static MockResponse error() {
        return new MockResponse().setResponseCode(500);
    }

    /** Runs the main looper until n navigation answers have been handled. */
    private static void awaitNavigation(int n) throws InterruptedException {
        // ShadowLog keeps every log line of the test, so n counts answers across all launches so
        // far; the loop gives up after 500 rounds of 10 ms, about 5 s.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(l -> l.msg.startsWith("readNavigationOnline, on")).count() < n; i++) {
            Thread.sleep(10);
            // Sleeping lets the OkHttp thread finish; idle then runs what that thread posted to
            // the main looper.
            idle();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BottomNavigationView nav(MainActivity a) {
        return a.findViewById(R.id.bottom_navigation);
    }

    private static List<String> titles(MainActivity a) {
        Menu menu = nav(a).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private static Fragment fragment(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static FrgWeb home(MainActivity a) {
        return (FrgWeb) fragment(a, "home");
    }

    private static ShadowWebView web(Fragment f) {
        return shadowOf(((FrgWebBase) f).webView);
    }

    private static void select(MainActivity a, int id) {
        // Goes through the same listeners as a tap, including the reselect one when id is already
        // selected; idle lets the fragment transaction run.
        nav(a).setSelectedItemId(id);
        idle();
    }

    private static void openNotification(MainActivity a, String url) {
        // Calls the activity's listener directly; the CleverPush class on the test class path
        // never calls it itself.
        a.notificationOpened(new NotificationOpenedResult(new NotificationOpenedResult.Notification(url)));
    }

    @Test
    public void launchShowsDefaultTabsAndHomePage() {
        MainActivity a = launch(error());
        assertEquals(List.of("Home", "Form", "Settings"), titles(a));
        assertEquals(HOME, web(home(a)).getLastLoadedUrl());
        assertTrue(home(a).isVisible());
        // CleverPush here only records the channel id that the activity passed to init.
        assertEquals("zalsarixChannel", CleverPush.getInstance(a).getChannelId());
    }

    @Test
    public void tabsShowTheirFragmentAndPauseTheWebTab() {
        // Two answers, the second for the fetch of the activity recreated below.
        MainActivity a = launch(error(), error());
        FrgWeb home = home(a);
        select(a, R.id.tab_form);
        assertTrue(fragment(a, "form").isVisible());
        assertTrue(home.isHidden());
        // Hiding the web tab must pause its WebView, and showing it again must resume it.
        assertTrue(web(home).wasOnPauseCalled());
        select(a, R.id.tab_settings);
        assertTrue(fragment(a, "settings").isVisible());
        assertTrue(fragment(a, "form").isHidden());
        select(a, R.id.tab_home);
        assertTrue(home.isVisible());
        assertTrue(web(home).wasOnResumeCalled());

        home.openUrl(NEWS);
        // Pressing the shown home tab again returns it to its start page, replacing NEWS.
        select(a, R.id.tab_home);
        assertEquals(HOME, web(home).getLastLoadedUrl());

        select(a, R.id.tab_settings);
        // After recreate the three fragments come back from saved state without duplicates, and
        // home shows even though settings was selected.
        a = controller.recreate().get();
        idle();
        assertEquals(3, a.getSupportFragmentManager().getFragments().size());
        assertTrue(home(a).isVisible());
        assertTrue(fragment(a, "settings").isHidden());
    }

    @Test
    public void backWalksWebHistoryThenLeaves() {
        MainActivity a = launch(error());
        ShadowWebView web = web(home(a));
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory(NEWS);
        // The shadow history is HOME then NEWS: the first Back steps the WebView back, and the
        // second finds no history and finishes the activity.
        a.onBackPressed();
        assertEquals(HOME, home(a).webView.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlineNavigationIsStoredAndRebuildsTabs() throws Exception {
        // The form entry has no label and still gets the title "Form".
        MainActivity a = launch(navi("2", "stable",
                "[{'type':'home','label':'Start'},{'type':'web','label':'News','url':'" + NEWS + "'},{'type':'form'}]"));
        awaitNavigation(1);
        // The activity appends the client and key parameters to the configured URL.
        assertEquals("/navi?client=android&key=zalsarixApp", server.takeRequest().getPath());
        assertEquals(List.of("Start", "News", "Form"), titles(a));
        // Version, track and the raw navigation are stored under navi_version, navi_track and
        // navi_struct for the next launch.
        assertEquals("2", HSettings.getString("navi_version", null));
        assertEquals("stable", HSettings.getString("navi_track", null));
        assertTrue(HSettings.getString("navi_struct", "").contains("News"));
    }

    @Test
    public void navigationRulesDefaultLabelsSkippedEntriesAndFiveTabs() throws Exception {
        MainActivity a = launch(navi("2", "stable", "[{'type':'home'},{'label':'None'},{'type':'video','label':'Video'},"
                + "{'type':'form'},{'type':'settings'},{'type':'web','label':'A'},{'type':'web','label':'B'},"
                + "{'type':'web','label':'C'}]"));
        awaitNavigation(1);
        // A missing label gives the default, entries without a type or with an unknown one such as
        // video are dropped, and at most five tabs stay, so C is cut.
        assertEquals(List.of("Home", "Form", "Settings", "A", "B"), titles(a));
    }

    @Test
    public void ignoredAnswersChangeNothing() throws Exception {
        HSettings.putString("navi_version", "7");
        // With version 7 stored, each of these answers is ignored: a 500, a body that is not JSON,
        // a navigation that is not a list, and a version equal to the stored one.
        MockResponse[] ignored = {error(), new MockResponse().setBody("<html>"), navi("8", "stable", "'tabs'"),
                navi("7", "stable", "[{'type':'settings'}]")};
        for (int i = 0; i < ignored.length; i++) {
            MainActivity a = launch(ignored[i]);
            // The count is i + 1 because log lines from earlier launches in this test still count.
            awaitNavigation(i + 1);
            assertEquals(List.of("Home", "Form", "Settings"), titles(a));
        }
        assertNull(HSettings.getString("navi_struct", null));
    }

    @Test
    public void storedNavigationBuildsTabsAtNextLaunch() throws Exception {
        launch(navi("3", "stable", "[{'type':'settings'},{'type':'home'}]"));
        awaitNavigation(1);
        MainActivity next = launch(error());
        // The second launch's fetch fails, so its tabs come from the navi_struct stored by the
        // first; home is shown even though it is the second tab.
        assertEquals(List.of("Settings", "Home"), titles(next));
        assertTrue(home(next).isVisible());
    }

    @Test
    public void webTabOpensItsUrlIsKeptAndReloads() throws Exception {
        MainActivity a = launch(navi("4", "stable", "[{'type':'home'},{'type':'web','label':'News','url':'" + NEWS + "'}]"));
        awaitNavigation(1);
        int id = nav(a).getMenu().getItem(1).getItemId();
        select(a, id);
        // Web tabs are tagged "custom" followed by their URL.
        Fragment news = fragment(a, "custom" + NEWS);
        assertTrue(news.isVisible());
        assertTrue(home(a).isHidden());
        assertEquals(NEWS, web(news).getLastLoadedUrl());
        select(a, R.id.tab_home);
        select(a, id);
        // Coming back to the tab reuses the same fragment instead of making a new one.
        assertSame(news, a.getLastFragment());
        assertTrue(news.isVisible());

        ((FrgWeb) news).openUrl(HOME);
        // Reselecting the web tab reloads its own URL, not HOME.
        select(a, id);
        assertEquals(NEWS, web(news).getLastLoadedUrl());
    }

    @Test
    public void tabImageIsLoadedIntoItsIcon() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        MainActivity a = launch(navi("5", "stable", "[{'type':'home'},{'type':'web','label':'Img','url':'" + NEWS
                        + "','img':'" + server.url("/icon.png") + "'}]"),
                new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        awaitNavigation(1);
        // There is no icon right after the rebuild because the image loads asynchronously; the
        // loop then polls for it for up to about 5 s.
        assertNull(nav(a).getMenu().getItem(1).getIcon());
        for (int i = 0; i < 500 && nav(a).getMenu().getItem(1).getIcon() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(nav(a).getMenu().getItem(1).getIcon());
    }

    @Test
    public void notificationBeforeLaunchIsTheStartPageWithHomeBehind() {
        server.enqueue(error());
        controller = Robolectric.buildActivity(MainActivity.class);
        // The notification is opened before setup, on an activity that is not created yet.
        openNotification(controller.get(), "news://open?onlineID=42");
        MainActivity a = controller.setup().get();
        FrgWeb home = home(a);
        ShadowWebView web = web(home);
        // Home loads first; the start page waits for onPageFinished, which the shadow never fires
        // itself, so the test calls it.
        assertEquals(HOME, web.getLastLoadedUrl());
        web.pushEntryToHistory(HOME);
        web.getWebViewClient().onPageFinished(home.webView, HOME);
        // onlineID 42 gives HOME followed by -42.html.
        assertEquals("https://www.zalsarix.net/-42.html", web.getLastLoadedUrl());
        web.pushEntryToHistory(web.getLastLoadedUrl());
        a.onBackPressed();
        // Home sits behind the start page in the history, so Back lands there.
        assertEquals(HOME, home.webView.getUrl());
    }

    @Test
    public void notificationWhileRunningOpensOnceInHomeTab() {
        MainActivity a = launch(error());
        FrgWeb home = home(a);
        select(a, R.id.tab_settings);
        // A url parameter opens that URL in the home tab and switches to it from settings.
        openNotification(a, "news://open?url=" + NEWS);
        controller.newIntent(a.getIntent());
        idle();
        assertEquals(R.id.tab_home, nav(a).getSelectedItemId());
        assertTrue(home.isVisible());
        assertEquals(NEWS, web(home).getLastLoadedUrl());

        home.openUrl(HOME);
        // Delivering the same intent again must not reload it, and neither an id parameter nor a
        // null URL opens anything, so the HOME page loaded by hand stays.
        controller.newIntent(a.getIntent());
        openNotification(a, "news://open?id=3");
        controller.newIntent(a.getIntent());
        openNotification(a, null);
        controller.newIntent(a.getIntent());
        assertEquals(HOME, web(home).getLastLoadedUrl());

        // Plain URLs, relative or absolute, open as given.
        openNotification(a, "page.html");
        controller.newIntent(a.getIntent());
        assertEquals("page.html", web(home).getLastLoadedUrl());

        openNotification(a, "https://other.example/page");
        controller.newIntent(a.getIntent());
        assertEquals("https://other.example/page", web(home).getLastLoadedUrl());
    }

    @Test
    public void debugButtonShowsLogAndTestLabelFollowsTrack() throws Exception {
        HSettings.putString("navi_track", "beta");
        MainActivity a = launch(navi("6", "stable", "[{'type':'home'}]"));
        // tvTest shows while the stored track is beta and hides once the answer's stable track is
        // handled.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvTest).getVisibility());
        awaitNavigation(1);
        assertEquals(View.GONE, a.findViewById(R.id.tvTest).getVisibility());

        View debug = a.findViewById(R.id.ibDebug);
        assertEquals(View.VISIBLE, debug.getVisibility());
        debug.performClick();
        String log = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The debug dialog shows Log's kept lines, which include the activity's onCreate entry.
        assertTrue(log, log.contains("MainActivity: onCreate"));
    }
}
