/*
 * Hosts a bottom navigation bar and swaps fragments in one container: a fixed home web fragment, a
 * settings fragment, a form fragment, and web fragments created on demand for tabs defined by a
 * server. The tab layout comes from a JSON structure kept in HSettings. readNavigationOnline
 * fetches it in onStart and stores it only when its version differs, and naviSetStructIfExists
 * rebuilds the menu from it. Tab changes go through onNavigationItemSelected, which hides the
 * previous fragment and shows the next. CleverPush notification opens store a deep-link url in
 * urlFromIntent, which onNewIntent or initFragments loads into home and then clears.
 */
package net.zalsarix.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cleverpush.CleverPush;
import com.cleverpush.NotificationOpenedResult;
import com.cleverpush.listener.NotificationOpenedListener;
import com.cleverpush.listener.NotificationReceivedListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.Backend;
import net.zalsarix.app.util.GlideApp;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Acts as its own listener for tab selection and for CleverPush notification events, so the
 * callbacks work directly on the activity's fragment fields.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        NotificationReceivedListener, NotificationOpenedListener {

    private static final String TAG = "MainActivity";
    private static final String PREF_NAME_NAVI_STRUCT = "navi_struct";
    private static final String PREF_NAME_NAVI_VERSION = "navi_version";
    private static final String PREF_NAME_NAVI_TRACK = "navi_track";
    private static final String PREF_NAME_TEST_MODE = "testmode";

    private BottomNavigationView bottomNavigationView;

    /**
     * Pending url from an opened notification; each reader loads it once and then clears it
     * through consumeUrlFromIntent.
     */
    private String urlFromIntent;
    /**
     * Maps menu item ids to the url their tab loads. It holds the home tab and the server-defined
     * web tabs, but not form or settings; onNavigationItemSelected treats an unknown id as a web
     * tab only if it is present here.
     */
    private Map<Integer, String> bottomNavigationUrls;
    /**
     * Previously selected item id, compared with the new one to detect a second press on the same
     * tab; it starts at 0.
     */
    private int lastNavIdSelected;

    private FrgWeb frgHome;
    private FrgSettings frgSettings;
    private FrgForm frgForm;

    /**
     * Fragment currently shown, or null until the first selection; the back key and the next tab
     * switch both act on it.
     */
    private Fragment lastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Log.v(TAG, "onCreate");

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Registers this activity as the notification-opened listener, so notificationOpened can
        // fill urlFromIntent.
        CleverPush.getInstance(this).init(getString(R.string.cleverpushId), null, this, null, true);

        // initFragments must run before initNavigation, because selecting the home tab there
        // reaches onNavigationItemSelected, which needs frgHome.
        initFragments();
        initNavigation();
        setupDebug();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent. intent: " + intent);
        // onNewIntent does not read the intent itself; it acts only on a url that
        // notificationOpened has already stored.
        if (urlFromIntent != null) { // cleverpush notification can update url if activity open
            if (frgHome.isVisible()) { // if home is visible -> load url directly
                frgHome.openUrl(urlFromIntent);
            } else { // if use tab settings etc is selected
                bottomNavigationView.setSelectedItemId(R.id.tab_home); // simulate user tab home
                frgHome.openUrl(urlFromIntent); // simulate home load with new url
            }
            consumeUrlFromIntent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.v(TAG, "onStart");

        // Runs on every start, so the navigation is checked again each time the activity comes
        // back to the foreground.
        readNavigationOnline(bottomNavigationView.getMenu());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");

        // Back first walks the shown web fragment's own history, and leaves the activity only when
        // that history is empty or a non-web tab is shown.
        if (lastFragment instanceof FrgWeb && ((FrgWeb) lastFragment).canGoBack()) {
            ((FrgWeb) lastFragment).goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Exposes the shown fragment to other code; it may be null before the first tab selection.
     */
    public Fragment getLastFragment() {
        return lastFragment;
    }

    private void initFragments() {
        Log.v(TAG, "initFragments");
        FragmentManager fm = getSupportFragmentManager();
        frgHome = (FrgWeb) fm.findFragmentByTag("home");
        if (frgHome != null) { // restored after a recreation: reuse them, hidden until selected
            frgSettings = (FrgSettings) fm.findFragmentByTag("settings");
            frgForm = (FrgForm) fm.findFragmentByTag("form");
            FragmentTransaction tr = fm.beginTransaction();
            // Hiding every restored fragment leaves the container blank until initNavigation
            // selects home and shows exactly one fragment.
            for (Fragment f : fm.getFragments()) {
                tr.hide(f);
            }
            tr.commitAllowingStateLoss();
            return;
        }
        frgHome = new FrgWeb();
        frgSettings = new FrgSettings();
        frgForm = new FrgForm();
        // Example: a notification url stored earlier becomes the start url; otherwise urlHome is
        // used. Either way the url is cleared right after, so onNewIntent won't load it again.
        String url = this.urlFromIntent != null ? this.urlFromIntent : getString(R.string.urlHome);
        Log.v(TAG, "initFragments. url: " + url);
        Bundle args = new Bundle();
        args.putString("url", url);
        frgHome.setArguments(args);
        // Passes true only when starting from a notification url, together with the home url.
        frgHome.setSimulateStartUrlHistory(this.urlFromIntent != null, getString(R.string.urlHome));
        consumeUrlFromIntent();
        // Home is added last and stays visible, while settings and form are added hidden, so home
        // is the one fragment shown after the commit.
        FragmentTransaction tri = getSupportFragmentManager().beginTransaction();
        tri.add(R.id.fragmentContainer, frgSettings, "settings");
        tri.hide(frgSettings);
        tri.add(R.id.fragmentContainer, frgForm, "form");
        tri.hide(frgForm);
        tri.add(R.id.fragmentContainer, frgHome, "home");
        tri.commitAllowingStateLoss();
    }

    /**
     * Seeds the url map with home, applies any stored navigation structure, then registers the
     * listener before selecting home so the selection goes through onNavigationItemSelected.
     */
    private void initNavigation() {
        Log.v(TAG, "initNavigation");
        bottomNavigationUrls = new HashMap<>();
        // home is the default tab
        bottomNavigationUrls.put(R.id.tab_home, getString(R.string.urlHome));

        naviSetStructIfExists(bottomNavigationView.getMenu());
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        bottomNavigationView.setSelectedItemId(R.id.tab_home);
    }

    private void readNavigationOnline(Menu menu) {
        Log.v(TAG, "readNavigationOnline");

        if (menu == null) {
            return;
        }

        // Posting defers the request until the bar's queued work has run. The callback later edits
        // the same menu and views.
        bottomNavigationView.post(new Runnable() {
            @Override
            public void run() {
                Backend.call(App.getNaviUrl() + "?client=" + getString(R.string.appClient) + "&key=" + getString(R.string.navigationKey), new Backend.BackendCallback() {
                    @Override
                    public void onResponse(Call call, Response response, Map<String, Object> json, String body) {
                        Log.v(TAG, "readNavigationOnline, onResponse, response: " + json);

                        if (json == null) {
                            return;
                        }

                        // The stored version starts as "0". A response whose version equals the
                        // stored value is ignored, so the menu is only rebuilt when the server's
                        // version changes.
                        String existingVersion = HSettings.getString(PREF_NAME_NAVI_VERSION, "0");

                        if (existingVersion.equals(json.get("version"))) {
                            Log.v(TAG, "readNavigationOnline, onResponse, navigation version same as existing, ignore");
                            return;
                        }

                        Object objNavi = json.get("navigation");
                        // Anything but a JSON array leaves the stored structure and version as
                        // they were.
                        if (!(objNavi instanceof List)) {
                            Log.e(TAG, "readNavigationOnline, onResponse, navigation is not list, ignore");
                            return;
                        }

                        try {
                            // The structure is written before the version, so a failure while
                            // serialising skips the version write and the next start fetches it
                            // again.
                            HSettings.putString(PREF_NAME_NAVI_STRUCT, HJSON.toJSON(objNavi).toString());
                            HSettings.putString(PREF_NAME_NAVI_VERSION, "" + json.get("version"));

                            String track = "" + json.get("track");
                            HSettings.putString(PREF_NAME_NAVI_TRACK, track);

                            // in dev builds show test label only for beta track
                            if (App.isDev() && !App.isAndroidTest()) {
                                findViewById(R.id.tvTest).setVisibility("beta".equals(track) ? View.VISIBLE : View.GONE);
                            }

                            // Rebuilds the live menu from the structure just stored, so a changed
                            // layout shows without a restart.
                            naviSetStructIfExists(menu);
                        } catch (Exception e) {
                            Log.e(TAG, "readNavigationOnline, onResponse, JSON save exception: " + e);
                        }
                    }

                    @Override
                    public void onFailure(Call call, int code, Object errorData, Exception ex) {
                        Log.v(TAG, "readNavigationOnline, onFailure, code: " + code + ", msg: " + errorData);
                    }
                });
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        Log.v(TAG, "onNavigationItemSelected, id: " + itemId);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();

        // The outgoing web fragment has its web view paused before it is hidden; each branch below
        // resumes the one it shows.
        if (lastFragment != null) {
            tr.hide(lastFragment);

            if (lastFragment instanceof FrgWebBase) {
                ((FrgWebBase) lastFragment).pauseWebView();
            }
        }

        boolean used = false;

        switch (itemId) {
            case R.id.tab_home:
                lastFragment = frgHome;
                frgHome.resumeWebView();
                used = true; // always home

                // go home if home again pressed
                if (lastNavIdSelected == itemId) {
                    frgHome.bottomNavPressed(getString(R.string.urlHome));
                }

                break;
            case R.id.tab_settings:
                lastFragment = frgSettings;
                used = true;
                break;
            case R.id.tab_form:
                lastFragment = frgForm;
                used = true;
                break;
            default:
                // Only server-defined web tabs have an entry in bottomNavigationUrls under a
                // generated id. The fragment for each is found again by the tag "custom" plus its
                // url, which stays the same when a rebuild gives the tab a new id.
                if (bottomNavigationUrls != null && bottomNavigationUrls.containsKey(itemId)) {
                    // Example: a tab whose url is "u" gets the tag "customu", so a fragment added
                    // in an earlier selection is found and reused instead of being added twice.
                    String tag = "custom" + bottomNavigationUrls.get(itemId);
                    Fragment existing = fm.findFragmentByTag(tag);

                    if (existing != null) { // try to reuse old frgCustom(s)
                        lastFragment = existing;
                    } else {
                        // A new web fragment gets its tab url as the "url" argument, the same key
                        // initFragments uses for home.
                        lastFragment = new FrgWeb();
                        Bundle args = new Bundle();
                        args.putString("url", bottomNavigationUrls.get(itemId));
                        lastFragment.setArguments(args);
                        tr.add(R.id.fragmentContainer, lastFragment, tag);
                    }

                    if (lastFragment instanceof FrgWebBase) {
                        ((FrgWebBase) lastFragment).resumeWebView();

                        // go home if page again pressed
                        if (lastNavIdSelected == itemId) {
                            ((FrgWebBase) lastFragment).bottomNavPressed(bottomNavigationUrls.get(itemId));
                        }
                    }

                    used = true;
                }
                break;
        }

        // For an id with no matching fragment, the transaction is left uncommitted and false is
        // returned, so the bar does not mark the item as selected.
        if (!used) {
            Log.w(TAG, "onNavigationItemSelected, fragment not found!");
            return false;
        }

        // Recorded only after a successful selection, so a failed one does not count toward
        // detecting a repeated press.
        lastNavIdSelected = itemId;

        tr.show(lastFragment);
        tr.commitAllowingStateLoss();

        return true;
    }

    /**
     * Turns a notification url into the url to load: null stays null, a non-"news" scheme is
     * returned unchanged, and a "news" link gives its "url" query value or else a page built from
     * "onlineID". A "news" link with neither parameter gives null.
     */
    private String getDeepLinkUrl(Uri url) {
        Log.v(TAG, "getDeepLinkUrl. " + url);

        if (url == null) {
            return null;
        }

        // any scheme other than "news" is used as url as-is
        String scheme = url.getScheme();
        if (!"news".equals(scheme)) {
            Log.v(TAG, "getDeepLinkUrl. url: " + url);
            return url.toString();
        }

        // deep link to external url
        String externalUrl = url.getQueryParameter("url");
        if (externalUrl != null) {
            Log.v(TAG, "getDeepLinkUrl. url: " + externalUrl);
            return externalUrl;
        } else {
            // internal link (from notification)
            String onlineId = url.getQueryParameter("onlineID");
            if (onlineId != null) {
                Log.v(TAG, "getDeepLinkUrl. onlineID: " + onlineId);
                // Example: onlineID "123" gives urlBase followed by "/-123.html".
                return buildUrlFromId(onlineId);
            }
        }

        return null;
    }

    private String buildUrlFromId(String onlineId) {
        return getString(R.string.urlBase) + "/-" + onlineId + ".html";
    }

    /**
     * Clears the pending notification url so each url is loaded only once.
     */
    private void consumeUrlFromIntent() {
        urlFromIntent = null;
    }

    /**
     * Rebuilds the menu and the url map from the stored structure. A missing, empty, "[]" or
     * non-array value leaves the current menu untouched.
     */
    private void naviSetStructIfExists(Menu menu) {
        if (menu == null) {
            return;
        }

        String navigation = HSettings.getString(PREF_NAME_NAVI_STRUCT, null);

        if (TextUtils.isEmpty(navigation) || "[]".equals(navigation)) {
            Log.v(TAG, "naviSetStructIfExists, empty struct, ignore");
            return;
        }

        try {
            Object list = HJSON.fromJsonString(navigation);
            if (!(list instanceof List)) {
                Log.e(TAG, "naviSetStructIfExists, navigation is not list, ignore");
                return;
            }

            if (((List) list).size() == 0) {
                Log.e(TAG, "naviSetStructIfExists, list is empty, ignore");
                return;
            }

            Log.v(TAG, "naviSetStructIfExists, do setup, list size: " + ((List) list).size());

            // Both are cleared only after the structure proves to be a non-empty list, so a bad
            // value cannot leave the bar empty.
            bottomNavigationUrls.clear();
            menu.clear();

            int count = 0;

            // Example: types home, web, an empty type, then form give items at positions 0, 1 and
            // 2. The empty type is skipped, and an unknown type maps to -1, adds nothing and does
            // not advance count.
            for (Object obj : (List) list) {
                Map m = (Map) obj;
                String tab = (String) m.get("type");

                if (TextUtils.isEmpty(tab)) {
                    continue;
                }

                String img = (String) m.get("img");
                String label = (String) m.get("label");
                boolean emptyLabel = TextUtils.isEmpty(label);

                int tabNumber = -1;
                // The first switch maps the type name to a number, and the second builds the item
                // for that number.
                switch (tab) {
                    case "home":
                        tabNumber = 0;
                        break;
                    case "form":
                        tabNumber = 1;
                        break;
                    case "settings":
                        tabNumber = 2;
                        break;
                    case "web":
                        tabNumber = 3;
                        break;
                }

                switch (tabNumber) {
                    case 0:
                        if (emptyLabel) {
                            label = getString(R.string.tabWebName);
                        }

                        // Home, form and settings reuse their fixed ids, so
                        // onNavigationItemSelected matches them by case and no generated id is
                        // needed.
                        MenuItem i = menu.add(Menu.NONE, R.id.tab_home, count, label);
                        i.setIcon(R.drawable.ic_tab_web);
                        naviSetImage(menu, count, img);
                        // The home url is put back because the map was cleared above.
                        bottomNavigationUrls.put(i.getItemId(), getString(R.string.urlHome));
                        ++count;
                        break;
                    case 1:
                        if (emptyLabel) {
                            label = getString(R.string.tabFormName);
                        }

                        menu.add(Menu.NONE, R.id.tab_form, count, label).setIcon(R.drawable.ic_tab_form);
                        naviSetImage(menu, count, img);
                        ++count;
                        break;
                    case 2:
                        if (emptyLabel) {
                            label = getString(R.string.tabSettingsName);
                        }

                        menu.add(Menu.NONE, R.id.tab_settings, count, label).setIcon(R.drawable.ic_tab_settings);
                        naviSetImage(menu, count, img);
                        ++count;
                        break;
                    case 3:
                        // Server web tabs get a freshly generated id on each rebuild, which is why
                        // their fragments are found again by url-based tag and not by id.
                        MenuItem item = menu.add(Menu.NONE, ViewCompat.generateViewId(), count, label);
                        bottomNavigationUrls.put(item.getItemId(), (String) m.get("url"));
                        naviSetImage(menu, count, img);
                        ++count;
                        break;
                }

                // Items past the bar's maximum are dropped. The count only grows when an item is
                // added, so skipped entries do not use up a slot.
                if (count >= bottomNavigationView.getMaxItemCount()) { // max 5 tabs, ignore other from json
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "naviSetStructIfExists, exeption: " + e);
        }
    }

    /**
     * Loads a remote icon sized to the bar's icon size and, when it arrives, replaces the icon of
     * the item at that menu position. An empty url keeps the built-in icon.
     */
    private void naviSetImage(Menu menu, int index, String img) {
        if (menu == null || TextUtils.isEmpty(img)) {
            return;
        }

        GlideApp.with(this)
                .asDrawable()
                .load(img)
                .override(bottomNavigationView.getItemIconSize())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The image arrives later, so the position is checked against the menu as
                        // it is then, because the menu may have been cleared since the request.
                        if (index >= 0 && index < menu.size() && menu.getItem(index) != null) {
                            menu.getItem(index).setIcon(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Shows the debug button only in dev builds outside Android tests. It wires the button to a
     * debug dialog and shows the test label when the stored track is "beta".
     */
    private void setupDebug() {
        View ibDebug = findViewById(R.id.ibDebug);
        ibDebug.setVisibility(View.VISIBLE);

        // hide debug button unless dev build outside android tests
        if (!App.isDev() || App.isAndroidTest()) {
            ibDebug.setVisibility(View.GONE);
            return;
        }

        ibDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.showDialogDebug(MainActivity.this);
            }
        });

        // show test icon if beta track
        String track = HSettings.getString(PREF_NAME_NAVI_TRACK, null);
        // Reads the track stored by the last navigation download. It is null before any download,
        // which hides the label.
        findViewById(R.id.tvTest).setVisibility("beta".equals(track) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void notificationOpened(NotificationOpenedResult result) {
        Log.v(TAG, "notificationOpened. getNotification: " + result.getNotification());
        Log.v(TAG, "notificationOpened. url: " + result.getNotification().getUrl());
        String url = result.getNotification().getUrl();
        // A missing notification url is passed on as null, and getDeepLinkUrl then returns null.
        this.urlFromIntent = getDeepLinkUrl(url != null ? Uri.parse(url) : null);
    }

    @Override
    public void notificationReceived(NotificationOpenedResult result) {
        Log.v(TAG, "notificationReceived. url: " + result.getNotification().getUrl());
    }
}
