/*
 * Robolectric tests of the native-backed classes, each run on files made in the app's files
 * folder: the local contents server, LevelDB, SHA, ZipExtractor and BundledProperties. The
 * Application, which loads the library, is checked to be the app's own. The server test follows
 * the server's life from listening to suspended, resumed and stopped, and probes paths outside the
 * root. The ZIP tests collect extractor events through Recorder and wait on its latch, because
 * extraction ends on another thread.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native library's five parts, each through its Java class, in the app's Application (which loads
 * the library and initializes the bundled properties), on files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    /**
     * Robolectric's Application is the app's own class, so the native library is already loaded
     * when the tests run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getFilesDir();

    private static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** GET without following redirects: {code, content type, body, location}. */
    private static String[] get(int port, String path) throws IOException {
        // Always the loopback address, on whatever port the server reports.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are left unfollowed so that a 302 and its Location header can be checked.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        int code = c.getResponseCode();
        // Status 400 and above puts the body in the error stream, so both cases give text and a
        // 404 does not throw here.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The four values are the code as text, the content type, the body and the Location
            // header, which is null when absent.
            return new String[] {"" + code, c.getContentType(), body, c.getHeaderField("Location")};
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void serverServesTheRootSuspendsResumesAndStops() throws Exception {
        // The library and the bundled properties are set up by the app's own Application class, so
        // the tests rely on it.
        assertTrue(app instanceof jp.co.obdania.app.obdania.AppApplication);
        File root = new File(dir, "www");
        write(new File(root, "index.html"), "<p>home</p>");
        write(new File(root, "css/a.css"), "p{}");
        File secret = write(new File(dir, "secret.txt"), "secret");
        // A link inside the root pointing at a file outside it; the server must not serve its
        // content.
        Files.createSymbolicLink(new File(root, "link.txt").toPath(), secret.toPath());
        LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
        // The canonical root, so the paths checked against it are not thrown off by links in the
        // test folder itself.
        builder.rootPath = root.getCanonicalPath();
        builder.indexFiles.add("index.html");
        // A rule of a pattern and a target: any path starting with "/old/" is redirected to
        // "/index.html".
        builder.pathRules.add(new String[] {"^/old/", "/index.html"});
        LocalContentsServer server = builder.build();
        // Port 0 lets the server choose a free port, which it returns.
        int port = server.startListening(0);
        assertTrue(port > 0 && server.isListening());

        String[] css = get(port, "/css/a.css");
        assertEquals("200", css[0]);
        assertTrue(css[1], css[1].startsWith("text/css"));
        assertEquals("p{}", css[2]);
        // "/" serves index.html through indexFiles.
        String[] index = get(port, "/");
        assertEquals("200", index[0]);
        assertTrue(index[1].startsWith("text/html"));
        assertEquals("<p>home</p>", index[2]);
        assertEquals("404", get(port, "/missing.html")[0]);
        // Three ways out of the root: a plain "..", a percent-encoded "%2e%2e" that decodes to
        // "..", and a link.
        for (String outside : new String[] {"/../secret.txt", "/css/%2e%2e/%2e%2e/secret.txt", "/link.txt"}) {
            String[] r = get(port, outside);
            // Any status other than 200 is accepted, as long as the body never carries the outside
            // file's text.
            assertNotEquals(outside, "200", r[0]);
            assertFalse(outside, r[2].contains("secret"));
        }
        // "/old/page.html" matches "^/old/", so it is redirected instead of looked up.
        String[] moved = get(port, "/old/page.html");
        assertEquals("302", moved[0]);
        assertEquals("/index.html", moved[3]);

        // Suspending keeps the port but stops answering, so isListening is false while the port
        // number stays the same.
        server.suspendListening();
        assertTrue(server.isSuspended() && !server.isListening());
        assertEquals(port, server.getListenPortNumber());
        // A request while suspended must fail with an IOException, a refusal or the 2-second
        // timeout, not get an answer.
        try {
            get(port, "/");
            fail("answered while suspended");
        } catch (IOException expected) {
            // no answer: the port is kept but nothing is accepted
        }
        // Resuming listens again on the same port and returns it.
        assertEquals(port, server.resumeListening());
        assertFalse(server.isSuspended());
        assertEquals("200", get(port, "/css/a.css")[0]);

        // After stopping, connections are refused.
        server.stopListening();
        assertFalse(server.isListening());
        try {
            get(port, "/");
            fail("answered after stop");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void levelDbWrittenClosedReopenedAndIterated() throws Exception {
        // A folder of its own; the first open with null options creates it.
        String path = new File(dir, "db").getPath();
        LevelDB db = LevelDB.open(path, null);
        db.put("b", "2");
        // Keys go in out of order, and one is deleted again, to check the sorting and the deletion
        // below.
        db.put("a", "1");
        db.put("c", "3");
        db.delete("c");
        db.close();
        // Closing releases the native database and sets nativeHandle back to 0.
        assertEquals(0, db.nativeHandle);
        // The database folder on disk holds a CURRENT file after close.
        assertTrue(new File(path, "CURRENT").isFile());

        // Options(false) opens an existing database only; the missing-folder test shows it refuses
        // to create one.
        db = LevelDB.open(path, new LevelDB.Options(false));
        assertEquals("1", db.getString("a"));
        assertNull(db.getString("c"));
        // Keys come back sorted, "a" before "b", whatever the insert order, and the deleted "c" is
        // gone.
        assertEquals(Arrays.asList("a", "b"), db.stringKeys());
        // The iterator yields Map entries of byte arrays, in key order, so the first one is "a".
        Map.Entry first = (Map.Entry) db.iterator().next();
        assertArrayEquals("1".getBytes(), (byte[]) first.getValue());
        db.close();
    }

    @Test
    public void levelDbOnAMissingFolder() {
        File missing = new File(dir, "none");
        // On a missing folder Options(false) leaves the handle at 0, and reads then give null
        // instead of throwing.
        LevelDB refused = LevelDB.open(missing.getPath(), new LevelDB.Options(false));
        assertEquals(0, refused.nativeHandle);
        assertNull(refused.getString("a"));
        // With null options the same missing folder is created and opened.
        LevelDB created = LevelDB.open(missing.getPath(), null);
        assertNotEquals(0, created.nativeHandle);
        created.close();
    }

    @Test
    public void shaDigestsAFileOrGivesNull() throws Exception {
        // A seeded Random gives the same 200000 bytes on every run.
        byte[] data = new byte[200000];
        new Random(3).nextBytes(data);
        File file = write(new File(dir, "data.bin"), data);
        SHA sha = new SHA();
        // The native digest must equal the JDK's SHA-256 of the same bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), sha.digestFile(file));
        // A missing file and a directory both give null instead of an exception.
        assertNull(sha.digestFile(new File(dir, "missing.bin")));
        assertNull(sha.digestFile(dir));
    }

    /** Records the extractor's events; cancels at the first entry when asked. */
    private static final class Recorder implements ZipExtractorListener {
        /**
         * Each Recorder owns its extractor, so a test can use several without their events mixing.
         */
        final ZipExtractor extractor = new ZipExtractor();
        final CountDownLatch ended = new CountDownLatch(1);
        final boolean cancelAtStart;
        /**
         * Written from the extractor's thread and read by the test, hence volatile.
         */
        volatile int started;
        volatile int status = -1;
        volatile int[] last;

        Recorder(boolean cancelAtStart) {
            this.cancelAtStart = cancelAtStart;
            // The extractor holds its listener weakly; the test keeps the Recorder reachable for
            // the whole extraction.
            extractor.listener = new WeakReference<>(this);
        }

        /**
         * Called once per entry: four entries give 4.
         */
        public void onExtractStarted() {
            started++;
            if (cancelAtStart) {
                // Cancelling at the first entry stops the extraction before any later entry is
                // written.
                extractor.cancel();
            }
        }

        public void onExtractProgress(File source, File destination, int value1, int value2) {
            last = new int[] {value1, value2};
        }

        public void onExtractEnded(int status) {
            this.status = status;
            ended.countDown();
        }

        int extract(File zip, File out) throws InterruptedException {
            assertTrue(extractor.open(zip));
            extractor.extract(out);
            // Extraction ends on another thread; the test waits up to 20 seconds for
            // onExtractEnded and fails if it never comes.
            assertTrue("no end", ended.await(20, TimeUnit.SECONDS));
            return status;
        }
    }

    /**
     * The arguments are pairs of entry name and text; a name ending in "/" with empty text makes a
     * directory entry.
     */
    private static File zip(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void zipExtractsNestedFolders() throws Exception {
        // "e/f/c.txt" has no directory entries of its own, so the extractor must create both
        // parent folders.
        File zip = zip(new File(dir, "c.zip"), "a.txt", "A", "d1/", "", "d1/d2/b.txt", "B", "e/f/c.txt", "C");
        File out = new File(dir, "out");
        Recorder recorder = new Recorder(false);
        assertEquals(0, recorder.extract(zip, out));
        // The "d1/" directory entry counts as an entry too: 4 in all.
        assertEquals(4, recorder.started);
        // The last progress reported 4 done out of 4.
        assertArrayEquals(new int[] {4, 4}, recorder.last);
        assertEquals("A", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(out, "d1/d2/b.txt").toPath())));
        assertEquals("C", new String(Files.readAllBytes(new File(out, "e/f/c.txt").toPath())));
    }

    @Test
    public void zipRefusesBrokenFilesEscapesAndStopsOnCancel() throws Exception {
        ZipExtractor extractor = new ZipExtractor();
        assertFalse(extractor.open(new File(dir, "missing.zip")));
        byte[] whole = Files.readAllBytes(zip(new File(dir, "w.zip"), "a.txt", "A").toPath());
        // Cutting off the last 10 bytes damages the end record of the archive, so open refuses it,
        // as it does a missing file and plain text.
        assertFalse(extractor.open(write(new File(dir, "cut.zip"), Arrays.copyOf(whole, whole.length - 10))));
        assertFalse(extractor.open(write(new File(dir, "text.zip"), "not a zip")));

        File out = new File(dir, "out");
        Recorder escape = new Recorder(false);
        // An entry named "../evil.txt" ends the extraction with status 2, and nothing is written
        // beside the output folder.
        assertEquals(2, escape.extract(zip(new File(dir, "e.zip"), "../evil.txt", "E"), out));
        assertFalse(new File(dir, "evil.txt").exists());

        Recorder cancelled = new Recorder(true);
        // Cancelled at the first entry: status 1, and onExtractStarted ran only once.
        assertEquals(1, cancelled.extract(zip(new File(dir, "n.zip"), "a.txt", "A", "b.txt", "B"), out));
        assertEquals(1, cancelled.started);
        // The second entry is never written.
        assertFalse(new File(out, "b.txt").exists());
    }

    @Test
    public void bundledPropertiesGiveTheAssetsItems() throws Exception {
        JSONArray asset;
        // The bundled asset is read directly to give the expected name, value and persistent flag
        // of each item.
        try (InputStream in = app.getAssets().open("bundled_properties.json")) {
            asset = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        BundledProperties.LocalStorageInitialItem[] items = BundledProperties.getInstance().getLocalStorageInitialItems();
        assertTrue(asset.length() > 0);
        // One item for each asset entry, in the same order, compared field by field below.
        assertEquals(asset.length(), items.length);
        for (int i = 0; i < items.length; i++) {
            JSONObject expected = asset.getJSONObject(i);
            assertEquals(expected.getString("name"), items[i].name);
            assertEquals(expected.getString("value"), items[i].value);
            assertEquals(expected.getBoolean("persistent"), items[i].persistent);
        }
    }
}
