package bravivel.belita;

import static bravivel.belita.ScreensTest.nextStarted;
import static bravivel.belita.ScreensTest.settings;
import static bravivel.belita.ScreensTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;

import web.ShopWebServer;

/** The jobs that reach the shop's web server and mail server, run against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule
    public TemporaryFolder sites = new TemporaryFolder();

    private final Locale locale = Locale.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private ShopWebServer web;
    private GreenMail mail;

    @Before
    public void startStandIns() throws Exception {
        // Files.walk lists a directory before its contents, so each folder is copied, empty,
        // before its files. The exists check skips the root, which relativizes to the already
        // created temporary folder.
        try (Stream<Path> files = Files.walk(Paths.get("stubs"))) {
            // The cast lets a for-each loop walk the stream, so Files.copy's checked exception
            // needs no lambda wrapping.
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = sites.getRoot().toPath().resolve(Paths.get("stubs").relativize(from).toString());
                if (!Files.exists(to)) {
                    Files.copy(from, to);
                }
            }
        }
        web = new ShopWebServer(sites.getRoot());
        web.proxyTheApp();
        startMail();
        // Mail.send reads these two properties, overriding its default host from the user's domain
        // and port 587.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "3025");
    }

    private void startMail() {
        mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        // Registers the login account so the app's authenticated SMTP session is accepted.
        mail.setUser("mailer@shop.example", "mailer@shop.example", "YOUR_MAIL_PASSWORD");
        mail.start();
    }

    @After
    public void stopStandIns() {
        // Stopping frees port 3025 for the next test's startMail.
        web.stop();
        mail.stop();
        Locale.setDefault(locale);
    }

    /** Replaces a file that the stand-in serves; null removes it. */
    private void serve(String path, String text) throws Exception {
        File file = new File(sites.getRoot(), path);
        if (text == null) {
            // A null text deletes the file; delete's result is not checked.
            file.delete();
        } else {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void offline() {
        // With no active network info, the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private PrivacyPolicy policyFrom(String caller) {
        Intent intent = new Intent(app, PrivacyPolicy.class).putExtra("callerActivity", caller);
        return Robolectric.buildActivity(PrivacyPolicy.class, intent).setup().get();
    }

    private static String loadedPage(PrivacyPolicy policy) {
        // The last URL handed to the WebView, or null if it never loaded one.
        return shadowOf((WebView) policy.findViewById(R.id.webview1)).getLastLoadedUrl();
    }

    @Test
    public void firstRunPolicyShowsThePageAndAcceptOpensPostalCode() {
        PrivacyPolicy policy = policyFrom("Splash");
        assertEquals("http://www.shop.example/politica-de-privacidade/", loadedPage(policy));
        assertFalse(policy.isFinishing());
        tap(policy, R.string.accept);
        assertEquals(".PostalCode", nextStarted(policy));
        assertTrue(policy.isFinishing());
    }

    @Test
    public void policyWithoutAnsweringCheckPageShowsTheToastAndCloses() throws Exception {
        // A check page holding only a newline is treated as no answer: toast, close, no page
        // loaded.
        serve("www.supermarket.example/promotions-app-check/index.html", "\n");
        PrivacyPolicy blank = policyFrom("Splash");
        assertEquals("Precisa de uma ligação à Internet para ver a nossa Política de Privacidade.", ShadowToast.getTextOfLatestToast());
        assertTrue(blank.isFinishing());
        assertNull(loadedPage(blank));

        Locale.setDefault(new Locale("es", "ES"));
        // The Spanish locale and no connection must give the Spanish version of the toast.
        offline();
        assertTrue(policyFrom("Splash").isFinishing());
        assertEquals("Necesita una conexión a Internet para ver nuestra Política de Privacidad.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spanishPolicyLoadsTheSpanishPage() {
        Locale.setDefault(new Locale("es", "ES"));
        assertEquals("http://www.shop.example/es/politica-de-privacidad/", loadedPage(policyFrom("MainActivity")));
    }

    @Test
    public void policyFromTheMenuClosesOnAccept() {
        PrivacyPolicy policy = policyFrom("MainActivity");
        assertEquals("http://www.shop.example/politica-de-privacidade/", loadedPage(policy));
        tap(policy, R.string.accept);
        // Opened from the menu, accepting only closes the screen and starts nothing.
        assertNull(nextStarted(policy));
        assertTrue(policy.isFinishing());

        offline();
        assertTrue(policyFrom("MainActivity").isFinishing());
        assertEquals("Precisa de uma ligação à Internet para ver a nossa Política de Privacidade.", ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the mail task to hand its result back to the screen. */
    private static String result() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, for about 5 s, idling the main looper so the task's
        // result reaches the UI thread. It stops as soon as the toast text changes. A toast must
        // already exist, or before is null and equals() throws. On timeout the old text comes
        // back, so the caller's assertion fails.
        String before = ShadowToast.getTextOfLatestToast();
        for (int i = 0; i < 100 && before.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void suggestionIsMailedAndAFailedSendCanBeRetried() throws Exception {
        Claims claims = Robolectric.buildActivity(Claims.class).setup().get();
        tap(claims, R.string.send);
        // The name is checked first, then the suggestion; the phone and email fields are not
        // required to reach that check.
        assertEquals("Tem de indicar o seu nome.", ShadowToast.getTextOfLatestToast());
        ((EditText) claims.findViewById(R.id.editText2)).setText("Ana Silva");
        tap(claims, R.string.send);
        assertEquals("Tem de indicar a sua sugestão.", ShadowToast.getTextOfLatestToast());
        ((EditText) claims.findViewById(R.id.editText3)).setText("912345678");
        ((EditText) claims.findViewById(R.id.editText4)).setText("ana@example.org");
        ((EditText) claims.findViewById(R.id.editText5)).setText("Mais pão integral");
        assertEquals(0, mail.getReceivedMessages().length);

        mail.stop();
        // A slow network: the server drops the line after a second, and the screen doesn't wait for it.
        ServerSocket slow = new ServerSocket(3025, 1, InetAddress.getByName("127.0.0.1"));
        Executors.newSingleThreadScheduledExecutor().schedule(() -> { slow.close(); return null; }, 1, TimeUnit.SECONDS);
        tap(claims, R.string.send);
        // Right after the tap the latest toast is still the old validation text, showing the tap
        // returned without waiting for the send.
        assertEquals("Tem de indicar a sua sugestão.", ShadowToast.getTextOfLatestToast());
        assertEquals("A sua sugestão não foi enviada. Tente novamente.", result());

        startMail();
        tap(claims, R.string.send);
        assertEquals("A sua sugestão foi enviada. Obrigado.", result());
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("sugestoes@shop.example", sent.getAllRecipients()[0].toString());
        String body = (String) sent.getContent();
        // The body must carry every field plus the device model and Android version labels.
        for (String part : new String[] {"Ana Silva", "912345678", "ana@example.org", "Mais pão integral", "Modelo: ", "Android: "}) {
            assertTrue(part, body.contains(part));
        }
    }

    private void runService() {
        // handleIntent() runs the service's work on the test thread, so its effects can be
        // asserted straight after.
        Robolectric.buildIntentService(CustomIntentService.class, new Intent(app, CustomIntentService.class)).create().handleIntent();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Checks that the 4-hour alarm to UpdateReceiver is set, then fires it. */
    private void fireTheAlarm() throws Exception {
        // Expects a wake-up alarm on wall-clock time about 4 h (14,400,000 ms) from now, within a
        // minute. Firing its PendingIntent and idling delivers it to the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 4 * 3600 * 1000L) < 60 * 1000L);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serviceMailsThePostalCodeOnceSyncsNotifiesAndSetsTheAlarm() throws Exception {
        settings().edit().putString("PostalCode", "4700-123").commit();
        runService();
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("codigopostal@shop.example", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        assertTrue(((String) mail.getReceivedMessages()[0].getContent()).contains("4700-123"));
        // EmailSent is the flag that keeps the postal code from being mailed again.
        assertTrue(settings().getBoolean("EmailSent", false));
        assertTrue(settings().getBoolean("FlyerComplete", false));
        assertTrue(settings().getBoolean("PromotionsComplete", false));
        assertEquals(2, notifications().size());
        Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), tapped.getComponent().getClassName());
        fireTheAlarm();
        assertEquals(CustomIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A second run must send no new mail and post no new notifications, since nothing changed.
        runService();
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals(2, notifications().size());
    }

    @Test
    public void offlineServiceOnlySetsTheAlarmAndARemovedTaskRestartsIt() throws Exception {
        settings().edit().putString("PostalCode", "4700-123").commit();
        offline();
        // Offline, the service skips mail and both syncs but still sets the 4-hour alarm.
        runService();
        assertEquals(0, mail.getReceivedMessages().length);
        assertFalse(settings().getBoolean("FlyerComplete", false));
        assertTrue(notifications().isEmpty());
        fireTheAlarm();

        CustomIntentService service = Robolectric.buildIntentService(CustomIntentService.class).create().get();
        // Removing the task must schedule an elapsed-time alarm that starts the service again.
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.getType());
        assertEquals(CustomIntentService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    private static boolean sync(android.os.AsyncTask<String, Integer, Boolean> task) throws Exception {
        // One empty argument; get() blocks until the task ends. Here it returns true when new
        // content was stored, and false when nothing changed or a download failed.
        return task.execute("").get();
    }

    private String[] stored(String folder) {
        // Sorted so comparisons do not depend on directory listing order.
        String[] names = app.getDir(folder, Context.MODE_PRIVATE).list();
        Arrays.sort(names);
        return names;
    }

    private byte[] bytes(String folder, String name) throws Exception {
        return Files.readAllBytes(new File(app.getDir(folder, Context.MODE_PRIVATE), name).toPath());
    }

    private byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File(sites.getRoot(), path).toPath());
    }

    @Test
    public void flyerSyncDownloadsEachPageOnceAndWipesAFailedDownload() throws Exception {
        assertTrue(sync(new CustomServiceAsyncTaskFlyer(app)));
        assertArrayEquals(new String[] {"folheto1.png", "folheto2.png"}, stored("flyer"));
        assertEquals("20261201,20261208", settings().getString("FlyerDates", ""));
        assertTrue(settings().getBoolean("FlyerComplete", false));

        // Same dates: nothing is fetched, even with the pages gone from the server.
        serve("www.shop.example/resources/img/folheto2.png", null);
        assertFalse(sync(new CustomServiceAsyncTaskFlyer(app)));
        assertArrayEquals(new String[] {"folheto1.png", "folheto2.png"}, stored("flyer"));

        // A changed date fetches every page again; a missing one wipes them all.
        serve("www.shop.example/flyer-app-check/index.html", "20261201,20261209-png,png\n");
        assertFalse(sync(new CustomServiceAsyncTaskFlyer(app)));
        assertEquals(0, stored("flyer").length);
        assertFalse(settings().getBoolean("FlyerComplete", true));
        assertEquals("", settings().getString("FlyerDates", null));
    }

    @Test
    public void aChangedFlyerDateDownloadsEveryPageAgain() throws Exception {
        assertTrue(sync(new CustomServiceAsyncTaskFlyer(app)));
        // The served folheto1 gets different bytes, so equality below proves it was downloaded
        // again rather than kept.
        Files.copy(new File(sites.getRoot(), "www.shop.example/resources/img/folheto2.png").toPath(),
                new File(sites.getRoot(), "www.shop.example/resources/img/folheto1.png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        serve("www.shop.example/flyer-app-check/index.html", "20261201,20261209-png,png\n");
        assertTrue(sync(new CustomServiceAsyncTaskFlyer(app)));
        assertArrayEquals(served("www.shop.example/resources/img/folheto1.png"), bytes("flyer", "folheto1.png"));
        assertEquals("20261201,20261209", settings().getString("FlyerDates", ""));
    }

    @Test
    public void promotionsSyncStoresImagesAndOneRecordPerThreeLines() throws Exception {
        assertTrue(sync(new CustomServiceAsyncTaskPromotions(app)));
        assertArrayEquals(new String[] {"promocoes1.png", "promocoes2.png"}, stored("promotions"));
        assertArrayEquals(served("www.supermarket.example/resources/img/promocoes2.png"), bytes("promotions", "promocoes2.png"));
        // Three lines per record on the server become name£description£price§ in the preferences.
        assertEquals("Arroz Agulha 1 kg£Marca Belita£0,89 €§Azeite Virgem Extra 75 cl£Garrafa de vidro£4,99 €§",
                settings().getString("PromotionsText", ""));
        assertEquals("20261210,20261212", settings().getString("PromotionsDates", ""));
        assertTrue(settings().getBoolean("PromotionsComplete", false));

        serve("www.supermarket.example/resources/img/promocoes1.png", null);
        // A missing image with unchanged dates returns false and keeps both stored images.
        assertFalse(sync(new CustomServiceAsyncTaskPromotions(app)));
        assertEquals(2, stored("promotions").length);

        serve("www.supermarket.example/promotions-app-check/index.html", "20261211,20261212-png,png\n");
        // A changed date while promocoes1 is missing wipes the images and the texts.
        assertFalse(sync(new CustomServiceAsyncTaskPromotions(app)));
        assertEquals(0, stored("promotions").length);
        assertEquals("", settings().getString("PromotionsText", null));
        assertFalse(settings().getBoolean("PromotionsComplete", true));
    }

    @Test
    public void spanishPromotionsComeFromTheSpanishPagesAndTexts() throws Exception {
        Locale.setDefault(new Locale("es", "ES"));
        assertTrue(sync(new CustomServiceAsyncTaskPromotions(app)));
        assertEquals("20261209,20261211", settings().getString("PromotionsDates", ""));
        // The Spanish images are stored under the same names, promocoesN.png, that the screen
        // reads.
        assertArrayEquals(served("www.supermarket.example/resources/img/promocoes_es1.png"), bytes("promotions", "promocoes1.png"));
        assertTrue(settings().getString("PromotionsText", "").startsWith("Arroz Largo 1 kg£Marca Belita£0,95 €§"));

        // A changed date downloads every image again.
        serve("www.supermarket.example/promotions-app-check-es/index.html", "20261209,20261213-png,png\n");
        // The content is not an image; only the bytes are compared, which shows they are stored
        // exactly as served.
        serve("www.supermarket.example/resources/img/promocoes_es1.png", "nueva");
        assertTrue(sync(new CustomServiceAsyncTaskPromotions(app)));
        assertEquals("nueva", new String(bytes("promotions", "promocoes1.png"), StandardCharsets.UTF_8));
    }

    @Test
    public void updateReceiverStartsTheServiceUnlessItRuns() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With no running services reported, a boot broadcast starts the service.
        assertEquals(CustomIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, CustomIntentService.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The earlier intent was already popped, so null here means the second broadcast started
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
