/*
 * Robolectric tests that build the activities needing no network and drive them as a user would:
 * tapping labelled buttons, typing, sending raw touch events. They then check the next started
 * activity, the stored preferences, toasts, pager pages and the image matrix. settings, tap,
 * nextStarted and writeImage are package-static so ServerJobsTest can share them. Some tests
 * switch the default locale, and restoreLocale puts it back after each test. Images are copied
 * into the app's private folders from a PNG under the repository's stubs folder.
 */
package bravivel.belita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/** The screens that need no server, each started as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Captured when JUnit creates this test's instance, before any test body changes the locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    static SharedPreferences settings() {
        // The preferences file the screens read and write, such as PostalCode, FlyerComplete and
        // PromotionsText.
        return RuntimeEnvironment.getApplication().getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
    }

    /** Taps the button that shows the string label, as the user would. */
    static void tap(Activity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        // If no view shows the label, get(0) throws and the test fails. performClick() returns
        // true only when a click listener ran, so a button without a handler also fails. Idling
        // the main looper runs posted work so started activities and toasts are recorded.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
        ShadowLooper.idleMainLooper();
    }

    static String nextStarted(Activity activity) {
        // getNextStartedActivity() removes the intent it returns, so each call checks one start.
        // The short class name keeps its leading dot, e.g. ".MainActivity"; null means nothing was
        // started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void launchShowsSplashStartsTheServiceAndOpensThePolicyAfterThreeSeconds() throws Exception {
        // setup() runs the activity through create, start and resume.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(splash.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals(CustomIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Real time passes here. Nothing may start before 2.5 s, and polling every 100 ms up to 30
        // times allows until about 5.5 s. If next stays null, the getComponent() call below throws
        // and fails the test.
        Thread.sleep(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent next = null;
        for (int i = 0; i < 30 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(PrivacyPolicy.class.getName(), next.getComponent().getClassName());
        assertEquals("Splash", next.getStringExtra("callerActivity"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void returningUserGoesStraightToTheMenu() {
        // A stored postal code is what makes the policy screen skip the first-run path.
        settings().edit().putString("PostalCode", "4700-123").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyPolicy.class).putExtra("callerActivity", "Splash");
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, intent).setup().get();
        assertEquals(".MainActivity", nextStarted(policy));
        assertTrue(policy.isFinishing());
    }

    /** Types the text one key at a time, then taps the button. */
    private static PostalCode enterPostalCode(String keys) {
        PostalCode screen = Robolectric.buildActivity(PostalCode.class).setup().get();
        EditText editText = screen.findViewById(R.id.editText);
        // Appending one character at a time lets the field react to each keystroke; the assertion
        // below expects "4700123" typed this way to be stored as "4700-123".
        for (char key : keys.toCharArray()) {
            editText.append(String.valueOf(key));
        }
        tap(screen, R.string.confirm);
        return screen;
    }

    @Test
    public void postalCodeGetsItsDashIsStoredAndOpensTheMenu() {
        PostalCode screen = enterPostalCode("4700123");
        assertEquals("4700-123", settings().getString("PostalCode", ""));
        assertEquals(".MainActivity", nextStarted(screen));
        assertTrue(screen.isFinishing());

        // Empty input must give the toast, start nothing and leave the screen open.
        PostalCode empty = enterPostalCode("");
        assertEquals("Insira um código postal válido.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(empty));
        assertFalse(empty.isFinishing());
    }

    /** Pastes the whole text at once, so no dash is added, and says whether it was taken. */
    private static boolean accepted(String postalCode) {
        // Clearing first means a value stored by an earlier call cannot count as accepted.
        settings().edit().clear().commit();
        PostalCode screen = Robolectric.buildActivity(PostalCode.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText(postalCode);
        tap(screen, R.string.confirm);
        boolean stored = postalCode.equals(settings().getString("PostalCode", null));
        // The screen must close exactly when it accepted the code.
        assertEquals(stored, screen.isFinishing());
        return stored;
    }

    @Test
    public void portugueseCodesAreFourDigitsADashAndThreeDigits() {
        assertTrue(accepted("1000-001"));
        assertFalse(accepted("47001"));
        // Seven characters with the dash in place are rejected, as is a letter among the digits.
        assertFalse(accepted("4700-12"));
        assertFalse(accepted("470a-123"));
        assertEquals("Insira um código postal válido.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spanishCodesAreAnyFiveCharacters() {
        // The locale is set before the screen is built. Under it, four typed digits get no dash.
        Locale.setDefault(new Locale("es", "ES"));
        PostalCode screen = Robolectric.buildActivity(PostalCode.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).append("4700");
        assertEquals("4700", ((EditText) screen.findViewById(R.id.editText)).getText().toString());

        assertTrue(accepted("28001"));
        assertFalse(accepted("2800"));
        assertEquals("Introduzca un código postal válido.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each tap is checked right after it, because nextStarted pops one intent per call.
        tap(menu, R.string.privacy_policy);
        Intent policy = shadowOf(menu).getNextStartedActivity();
        assertEquals(PrivacyPolicy.class.getName(), policy.getComponent().getClassName());
        assertEquals("MainActivity", policy.getStringExtra("callerActivity"));
        tap(menu, R.string.flyer);
        assertEquals(".Flyer", nextStarted(menu));
        tap(menu, R.string.claims);
        assertEquals(".Claims", nextStarted(menu));
        tap(menu, R.string.promotions);
        assertEquals(".Promotions", nextStarted(menu));
        tap(menu, R.string.stores);
        assertEquals(".Stores", nextStarted(menu));
    }

    static void writeImage(String folder, String name) throws Exception {
        // getDir creates the private folder if needed, so the first image written needs no setup.
        File dir = RuntimeEnvironment.getApplication().getDir(folder, Context.MODE_PRIVATE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(java.nio.file.Files.readAllBytes(new File("stubs/www.shop.example/resources/img/folheto1.png").toPath()));
        }
    }

    /** A page of the pager's two, once the pager has laid them out. */
    private static View page(Activity activity, int index) {
        // Idling lets the pager attach its fragments before counting; exactly two pages are
        // expected.
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        return pager.getChildAt(index);
    }

    /** Android rebuilds the screen and its pages from the saved state in a new process, whose statics start afresh. */
    private static View restoredPage(Class<? extends Activity> screen, Class<?> page) throws Exception {
        // State is saved from a live screen. Then the page class's static ctx and the screen's
        // public static IMAGE_NAME are nulled through reflection, as after process death, and the
        // screen is rebuilt from the Bundle. The page must then load without those statics.
        ActivityController<? extends Activity> before = Robolectric.buildActivity(screen).setup();
        page(before.get(), 0);
        Bundle state = new Bundle();
        before.saveInstanceState(state);
        Field context = page.getDeclaredField("ctx");
        context.setAccessible(true);
        context.set(null, null);
        screen.getField("IMAGE_NAME").set(null, null);
        return page(Robolectric.buildActivity(screen).setup(state).get(), 0);
    }

    private static TouchImageView openFlyer() throws Exception {
        // folheto10 is written before folheto2, and plain string order would also put "folheto10"
        // first. So the expected order below can only come from comparing digit runs by value.
        writeImage("flyer", "folheto10.png");
        writeImage("flyer", "folheto2.png");
        settings().edit().putBoolean("FlyerComplete", true).commit();
        // visible() gives the views a real size, which the image fit needs. FlyerComplete must be
        // set, or the screen shows the no-flyer toast instead.
        Flyer flyer = Robolectric.buildActivity(Flyer.class).setup().visible().get();
        assertArrayEquals(new String[] {"folheto2.png", "folheto10.png"}, Flyer.IMAGE_NAME);
        return page(flyer, 0).findViewById(R.id.imageView);
    }

    @Test
    public void flyerShowsOnePagePerImageInNaturalOrder() throws Exception {
        assertNotNull(openFlyer().getDrawable());
        assertNotNull(((TouchImageView) restoredPage(Flyer.class, Flyer.SwipeFragment.class).findViewById(R.id.imageView)).getDrawable());
    }

    /**
     * Strictly increasing event times, 20 ms apart, keep the scale detector's gesture timing
     * consistent.
     */
    private long eventTime;

    /** Sends a touch event with one pointer per x, y pair. */
    private void touch(View view, int action, float... xy) {
        // Pointer ids equal their indices, 0 and 1, so the pointer index encoded in the action
        // matches the pointer ids.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        eventTime += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(0, eventTime, action, pointers.length, pointers, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Row-major 3x3 values, read with Matrix.MSCALE_X and MTRANS_X.
     */
    private static float[] matrix(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void flyerPageZoomsWithAPinchAndDragsOnlyWhileZoomed() throws Exception {
        TouchImageView image = openFlyer();
        float[] fitted = matrix(image);
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 150, 100);
        touch(image, MotionEvent.ACTION_UP, 150, 100);
        // A one-finger drag at zoom 1 must leave the matrix exactly as fitted, with zero
        // tolerance.
        assertArrayEquals(fitted, matrix(image), 0f);

        // Encodes pointer index 1 into the action, as ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // require.
        int secondFinger = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(image, MotionEvent.ACTION_DOWN, 70, 200);
        touch(image, MotionEvent.ACTION_POINTER_DOWN | secondFinger, 70, 200, 250, 200);
        for (int spread = 0; spread <= 180; spread += 60) {
            // The focus stays at x 160 while the span grows from 180 to 600 (the fingers end at
            // -140 and 460). The test only requires more than 1.5 times the fitted scale.
            touch(image, MotionEvent.ACTION_MOVE, 40 - spread, 200, 280 + spread, 200);
        }
        // Lifting index 1 leaves finger 0 at (-140, 200) as the last position. The move to (-110,
        // 190) must then shift the image by +30 and -10.
        touch(image, MotionEvent.ACTION_POINTER_UP | secondFinger, -140, 200, 460, 200);
        float[] zoomed = matrix(image);
        assertTrue(zoomed[Matrix.MSCALE_X] > 1.5f * fitted[Matrix.MSCALE_X]);

        touch(image, MotionEvent.ACTION_MOVE, -110, 190);
        touch(image, MotionEvent.ACTION_UP, -110, 190);
        assertEquals(zoomed[Matrix.MTRANS_X] + 30, matrix(image)[Matrix.MTRANS_X], 0.01f);
        assertEquals(zoomed[Matrix.MTRANS_Y] - 10, matrix(image)[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void noFlyerGivesTheToast() {
        Flyer flyer = Robolectric.buildActivity(Flyer.class).setup().get();
        assertEquals("Folheto indisponível. Será notificado quando houver um folheto.", ShadowToast.getTextOfLatestToast());
        // Without images or the complete flag, the pager gets no adapter at all.
        assertNull(((ViewPager) flyer.findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void promotionsShowEachImageWithItsTexts() throws Exception {
        writeImage("promotions", "promocoes1.png");
        writeImage("promotions", "promocoes2.png");
        settings().edit().putBoolean("PromotionsComplete", true)
                .putString("PromotionsText", "Arroz 1 kg£Marca Belita£0,89 €§Azeite 75 cl£Garrafa£4,99 €§").commit();
        Promotions promotions = Robolectric.buildActivity(Promotions.class).setup().visible().get();
        assertEquals("Azeite 75 cl", ((TextView) page(promotions, 1).findViewById(R.id.textView33)).getText().toString());
        View page = page(promotions, 0);
        assertNotNull(((TouchImageView) page.findViewById(R.id.imageView)).getDrawable());
        assertEquals("Arroz 1 kg", ((TextView) page.findViewById(R.id.textView33)).getText().toString());
        assertEquals("Marca Belita", ((TextView) page.findViewById(R.id.textView32)).getText().toString());
        TextView price = page.findViewById(R.id.textView36);
        assertEquals("0,89 €", price.getText().toString());
        // The price fits 15% of 85% of the screen height less 16dp above and below.
        DisplayMetrics metrics = promotions.getResources().getDisplayMetrics();
        // The integer steps truncate. For an 800 px tall screen at density 1: 768 * 85 / 100 =
        // 652, then 652 * 15 / 100 = 97.
        int box = (int) (metrics.heightPixels - 32 * metrics.density) * 85 / 100 * 15 / 100;
        // The price must fit the box in height when laid out 1000 px wide, yet keep a text size
        // above half the box, so it is neither clipped nor tiny.
        assertTrue(new StaticLayout(price.getText(), price.getPaint(), 1000, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true).getHeight() <= box);
        assertTrue(price.getTextSize() > box / 2f);
        assertEquals("Arroz 1 kg", ((TextView) restoredPage(Promotions.class, Promotions.SwipeFragment.class).findViewById(R.id.textView33)).getText().toString());
    }

    @Test
    public void eachStoreOpensItsPlaceOnTheMap() {
        Stores stores = Robolectric.buildActivity(Stores.class).setup().get();
        int[] labels = {R.string.store_moncao, R.string.store_delaes, R.string.store_lagoa,
                R.string.store_bente, R.string.store_riba_dave, R.string.store_guimaraes};
        // Each place is paired with the label at the same index, so both arrays must keep the same
        // order.
        String[] places = {"geo:42.075233,-8.495135", "geo:41.388174,-8.418026", "geo:41.381619,-8.494991",
                "geo:41.379771,-8.449129", "geo:41.389419,-8.394622", "geo:41.447896,-8.302383"};
        for (int i = 0; i < labels.length; i++) {
            tap(stores, labels[i]);
            Intent map = shadowOf(stores).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, map.getAction());
            assertEquals(places[i], map.getDataString());
        }
    }
}
