package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.InsetsController;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.appbase.ContentsManager.ContentsState;
import jp.co.gallarix.hybridapp.appbase.ContentsManager.LocalDirectoryRoot;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;
import jp.co.obdania.app.obdania.AppActivity;
import jp.co.obdania.app.obdania.AppStartTest;
import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Contents install, update, local server lifecycle, config and paths, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ContentsManagerTest {
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    private final ContentsManager manager = ContentsManager.getInstance();
    private final boolean[] failed = {false};
    private final boolean[] succeeded = {false};
    private final ContentsUpdateCallback callback = new ContentsUpdateCallback() {
        @Override public void onUpdateSuccess() { succeeded[0] = true; }
        @Override public void onUpdateFailed() { failed[0] = true; }
    };

    @Test
    public void firstStartInstallsBundledContentsAndNextStartInstallsAgain() throws Exception {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        String url = AppStartTest.startAndWait(c.get(), 20000);
        assertEquals(ContentsState.READY, manager.state);
        String digest = prefs().getString("current_contents_digest", null);
        assertEquals(15, prefs().getInt("current_contents_version", -1));
        assertTrue(digest.matches("[0-9a-f]{64}"));
        assertEquals(manager.getServerUrl(null), url);
        assertTrue(get(url).startsWith("200 "));

        // The stored version-15 contents don't match the expected digest: the next start installs again.
        File index = new File(ContentsManager.getContentsDir(15, app, digest), "www/index.html");
        assertTrue(index.delete());
        restart(c);
        assertFalse(manager.isCurrentContentsValid(app));
        assertEquals(ContentsState.INIT, manager.state);
        AppStartTest.startAndWait(Robolectric.buildActivity(AppActivity.class).setup().get(), 20000);
        assertTrue(index.isFile());
        assertEquals(digest, prefs().getString("current_contents_digest", null));
    }

    @Test
    public void updateLoadsTheUrlDropsOtherVersionsAndStaysValid() throws Exception {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = c.get();
        AppStartTest.startAndWait(activity, 20000);
        ContentsFragment old = activity.contentsFragment;
        byte[] big = new byte[4 << 20];
        new Random(1).nextBytes(big);
        activity.updateContents(zip("u.zip", "www/index.html", "<title>V16</title>", "www/big.bin", big), 16,
                "/index.html?v=16", callback);
        assertEquals(ContentsState.EXTRACTING, manager.state);
        String url = waitFor(() -> activity.contentsFragment != old ? loaded(activity) : null);
        assertEquals(manager.getServerUrl("/index.html?v=16"), url);
        assertTrue(get(url).contains("V16"));
        assertTrue(succeeded[0]);
        waitFor(() -> new File(app.getCacheDir(), "u.zip").exists() ? null : ""); // the extracted zip is deleted
        File contents = new File(app.getNoBackupFilesDir(), "contents");
        assertArrayEquals(new String[] {"16"}, contents.list());

        // Broken zips: one that doesn't open and one whose entry can't be extracted.
        File junk = new File(app.getCacheDir(), "junk.zip");
        Files.write(junk.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        activity.updateContents(junk, 17, "/x", callback);
        assertTrue(failed[0]);
        failed[0] = false;
        File bad = zip("bad.zip", "www/big.bin", big);
        byte[] bytes = Files.readAllBytes(bad.toPath());
        bytes[1000] ^= 0x55;
        Files.write(bad.toPath(), bytes);
        activity.updateContents(bad, 17, "/x", callback);
        // onUpdateFailed comes before the failed version's folder is removed
        waitFor(() -> failed[0] && contents.list().length == 1 ? "" : null);
        assertArrayEquals(new String[] {"16"}, contents.list());
        assertEquals(16, manager.currentVersion);
        assertTrue(get(url).contains("V16"));

        // A fresh start finds version 16 valid and installs nothing.
        restart(c);
        assertEquals(ContentsState.READY, manager.state);
        AppActivity next = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(get(AppStartTest.startAndWait(next, 20000)).contains("V16"));
        idle(500);
        assertArrayEquals(new String[] {"16"}, contents.list());
    }

    @Test
    public void serverSuspendsInBackgroundResumesOnTheSamePortAndStopsAtTerminate() throws Exception {
        // Valid contents (version 16): the bundled version 15 would be installed again at each activity start.
        install(null, "www/index.html");
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        String url = AppStartTest.startAndWait(c.get(), 20000);
        int port = manager.serverPort;
        c.pause().stop();
        idle(1000);
        assertTrue(manager.contentsServer.isSuspended());
        assertEquals("-1", get(url));
        c.start().resume();
        assertEquals(port, manager.serverPort);
        assertTrue(get(url).startsWith("200 "));

        // An update done in the background stops the server; back in front the page comes on a new server.
        c.pause().stop();
        idle(1000);
        ContentsFragment old = c.get().contentsFragment;
        c.get().updateContents(zip("u.zip", "www/index.html", "<title>V17</title>"), 17, null, null);
        waitFor(() -> manager.contentsServer == null ? "" : null);
        c.start().resume();
        idle(200); // the load posted while paused
        String next = waitFor(() -> c.get().contentsFragment != old ? loaded(c.get()) : null);
        assertEquals(manager.getServerUrl(null), next);
        assertTrue(get(next).contains("V17"));

        app.onTerminate();
        assertNull(manager.contentsServer);
        assertEquals("-1", get(next));
        app.onCreate();
    }

    @Test
    public void configDrivesRedirectsBarsBackKeyAndChannels() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("stale", "Stale", NotificationManager.IMPORTANCE_LOW));
        install("{\"startPath\": \"start.html\", \"urlRedirectRules\": [{\"pattern\": \"^/old$\", \"redirectUrl\": \"/start.html\"}],"
                + "\"statusBarRules\": {\"/start\\\\.html\": {\"color\": \"#102030\", \"style\": \"light\"}, \"/full\": {\"overlay\": true}},"
                + "\"backKeyRules\": [{\"pattern\": \"/start\\\\.html\", \"consumes\": true}, {\"pattern\": \".\", \"consumes\": false}],"
                + "\"notificationChannels\": {\"news\": {\"name\": \"News\", \"group\": \"g\", \"importance\": \"high\"}},"
                + "\"notificationChannelGroups\": {\"g\": {\"name\": \"G\", \"description\": \"Group g\"}}}", "www/start.html");
        assertNull(notifications.getNotificationChannel("stale"));

        Page page = Page.open();
        assertEquals(manager.getServerUrl("/start.html"), page.webView().getLastLoadedUrl());
        assertEquals("302 /start.html", get(manager.getServerUrl("/old")));
        assertEquals(0xFF102030, page.activity.getWindow().getStatusBarColor());
        InsetsController bars = (InsetsController) page.activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, bars.getSystemBarsAppearance());
        assertTrue((bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);
        page.activity.applySystemBarStyle(manager.getServerUrl("/full.html"));
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        page.activity.applySystemBarStyle(manager.getServerUrl("/other.html"));
        assertEquals(0xFF1E3A5F, page.activity.getWindow().getStatusBarColor());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        page.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back); // consumed: no event to the page
        assertNull(page.await("backbutton", 500));
        page.fragment.loadUrl("/other.html");
        assertTrue(page.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertNotNull(page.await("'backbutton'", 2000));

        assertNotNull(BaseNotification.getInstance().createBuilder(app, "news"));
        NotificationChannel news = notifications.getNotificationChannel("news");
        assertEquals("News", news.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
        assertEquals("g", news.getGroup());
        assertEquals("Group g", notifications.getNotificationChannelGroup("g").getDescription());
        assertNull(BaseNotification.getInstance().createBuilder(app, "other"));
    }

    @Test
    public void missingOrMalformedConfigGivesTheDefaults() throws Exception {
        File dir = install("{bad", "www/index.html");
        String url = AppStartTest.startAndWait(Robolectric.buildActivity(AppActivity.class).setup().get(), 20000);
        assertEquals(manager.getServerBaseUrl() + "index.html", url);
        assertTrue(get(manager.getServerBaseUrl()).startsWith("200 "));
        assertEquals(0xFF1E3A5F, manager.getStatusBarRule(url).color);
        assertTrue(new File(dir, "contents.config.json").delete());
        manager.loadConfig(app);
        assertEquals("www", manager.config.documentRoot);
        assertEquals("/index.html", manager.config.startPath);
        assertTrue(manager.config.urlRedirectRules.isEmpty() && manager.config.backKeyRules.isEmpty());
    }

    @Test
    public void pathsMapToTheirRootsAndBack() throws Exception {
        File dir = install(null, "www/index.html");
        Page page = Page.open();
        assertTrue(page.call("filesystem", "fs", "getStatistics", "cb1", "{\"path\": \"file:///contents/www/index.html\"}")
                .contains("\"path\":\"file:\\/\\/\\/contents\\/www\\/index.html\",\"isFile\":true"));
        assertTrue(page.call("filesystem", "fs", "getStatistics", "cb2", "{\"path\": \"file:///files/../x\"}")
                .contains("\"code\":1"));

        assertEquals(new File(app.getCacheDir(), "a/b"), manager.resolveFile(app, "file:///cache/a/b", null));
        assertEquals(new File(app.getFilesDir(), "a"), manager.resolveFile(app, "file:///files/a", null));
        assertEquals(new File(app.getExternalCacheDir(), "a"), manager.resolveFile(app, "file:///external-cache/a", null));
        assertEquals(new File(dir, "www"), manager.resolveFile(app, "file:///contents/www", null));
        assertEquals(new File(app.getFilesDir(), "a/b"), manager.resolveFile(app, "a/b", LocalDirectoryRoot.FILES));
        assertNull(manager.resolveFile(app, "../contents/x", LocalDirectoryRoot.CONTENTS));
        assertNull(manager.resolveFile(app, "file:///cache/a/../../x", null));
        assertNull(manager.resolveFile(app, "file:///other/a", null));
        assertEquals(new File("cache/a/b"), manager.toContentsPath(app, new File(app.getCacheDir(), "a/b")));
        assertEquals(new File("contents/www"), manager.toContentsPath(app, new File(dir, "www")));
        assertNull(manager.toContentsPath(app, new File("/elsewhere/a")));
    }

    /** A fresh process: the activity goes, the application ends, the manager's fields start over, the application starts. */
    private void restart(ActivityController<AppActivity> c) {
        if (c != null) {
            c.pause().stop().destroy();
        }
        idle(1000);
        app.onTerminate();
        manager.state = ContentsState.INIT;
        manager.currentDigest = null;
        manager.currentVersion = -1;
        manager.config = null;
        app.onCreate();
    }

    /** Version 16 contents written as files (config if not null, and the pages), found by a fresh start. */
    private File install(String config, String... pages) throws IOException {
        File dir = ContentsManager.getContentsDir(16, app, "t");
        new File(dir, "www").mkdirs();
        for (String page : pages) {
            Files.write(new File(dir, page).toPath(), ("<title>" + page + "</title>").getBytes(StandardCharsets.UTF_8));
        }
        if (config != null) {
            Files.write(new File(dir, "contents.config.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        prefs().edit().putString("current_contents_digest", "t").putInt("current_contents_version", 16).commit();
        restart(null);
        return dir;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("contents_manager", 0);
    }

    /** A zip in the cache of name, content (String or byte[]) pairs. */
    private File zip(String name, Object... entries) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                out.write(data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
            }
        }
        return file;
    }

    /** "status Location-or-body", or "-1" when there is no answer within a second. */
    private static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            int status = connection.getResponseCode();
            return status + " " + (status / 100 == 3 ? connection.getHeaderField("Location")
                    : new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "-1";
        }
    }

    private static String loaded(BaseActivity activity) {
        ContentsFragment fragment = activity.contentsFragment;
        return fragment == null || fragment.webView == null ? null : shadowOf(fragment.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the value is not null (20 s at most). */
    private static String waitFor(Supplier<String> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String result = value.get();
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
