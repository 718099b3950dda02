/*
 * Keeps the running Application in a static field and initialises HSettings in onCreate; the
 * static helpers read that field, so they only work once onCreate has run.
 */
package net.zalsarix.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import net.zalsarix.app.util.HSettings;

public class App extends Application {

    /** Setting that points the navigation at another server; urlNavi is the default. */
    public static final String PREF_NAME_NAVI_URL = "navi_url";

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HSettings.init(this);
    }

    public static String getNaviUrl() {
        // A navi_url saved in HSettings wins over the resource; the tests point the navigation at
        // a local server this way.
        return HSettings.getString(PREF_NAME_NAVI_URL, instance.getString(R.string.urlNavi));
    }

    /** Dev builds are the debuggable ones. */
    public static boolean isDev() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Instrumentation UI tests run with Espresso on the class path. */
    public static boolean isAndroidTest() {
        try {
            // Only whether the class loads matters; the loaded class is never used.
            Class.forName("androidx.test.espresso.Espresso");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
