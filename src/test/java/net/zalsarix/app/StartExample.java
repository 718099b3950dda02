/*
 * Serves navigation.json from the test resources through a MockWebServer and starts MainActivity
 * on a 360×640 dp xhdpi screen with native graphics. It then prints the tab titles and the home
 * tab's last URL and saves a screenshot of the window to target/main.png.
 */
package net.zalsarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.FileOutputStream;

import net.zalsarix.app.util.HSettings;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as its host would (see README); not one of the tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().readFrom(getClass().getResourceAsStream("/navigation.json"))));
        HSettings.putString(App.PREF_NAME_NAVI_URL, server.url("/navigation").toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the activity's fetch arrives, so the polling below starts with the answer
        // already on its way.
        server.takeRequest();
        // A fixed wait of 50 rounds of 20 ms, about 1 s, for the answer to be handled on the main
        // looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("tab: " + menu.getItem(i).getTitle());
        }
        FrgWeb home = (FrgWeb) activity.getSupportFragmentManager().findFragmentByTag("home");
        System.out.println("home tab: " + shadowOf(home.webView).getLastLoadedUrl());
        View window = activity.getWindow().getDecorView();
        // NATIVE graphics let draw produce real pixels; at xhdpi, two pixels per dp, the window is
        // about 720×1280.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.shutdown();
    }
}
