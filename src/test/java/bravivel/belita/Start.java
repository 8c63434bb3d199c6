package bravivel.belita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import web.ShopWebServer;

/**
 * The start, not a test: serves stubs/ as the shop's web sites, launches Splash as the launcher
 * does, under Robolectric, and follows what the app starts, printing each name, until a screen
 * waits for the user. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        new ShopWebServer(new File("stubs")).proxyTheApp();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Splash.class.getName());
        Activity screen = null;
        while (next != null) {
            Class<?> started = Class.forName(next.getComponent().getClassName());
            System.out.println(started.getSimpleName());
            if (IntentService.class.isAssignableFrom(started)) {
                Robolectric.buildIntentService((Class<IntentService>) started, next).create().handleIntent();
            } else {
                screen = Robolectric.buildActivity((Class<Activity>) started, next).setup().get();
            }
            next = app.getNextStartedService();
            if (next == null) {
                next = app.getNextStartedActivity();
            }
            // A screen that opens nothing within five seconds waits for the user.
            for (int tenths = 0; next == null && !screen.isFinishing() && tenths < 50; tenths++) {
                Thread.sleep(100);
                next = app.getNextStartedActivity();
            }
        }
        System.out.println(screen.getClass().getSimpleName() + " waits for the user");
    }
}
