/*
 * Checks the localstorage bridge across a simulated restart, and its migration from the web view's
 * own storage. call returns Page.value's parsed answer or an "error N" string. The first test
 * reads the seeded items and edits them. It then destroys the activity and reruns the
 * application's terminate and create before opening a new page, so only stored values survive. The
 * second test writes a LevelDB in the web view's storage folder and runs migrate.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.obdania.app.obdania.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The localstorage API from the app's start: seeded at create, kept across a restart, migrate. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    /** Calls a method; gives the answer's value, or "error N". */
    static Object call(Page page, String method, String args) throws Exception {
        return page.value("localstorage", "ls", method, args);
    }

    @Test
    public void itemsAreSeededStoredAndKeptAcrossARestart() throws Exception {
        Page page = Page.open();
        // bundled: app.locale "ja" (persistent), app.firstLaunch "true" (written at every start)
        assertEquals("ja", call(page, "getItem", "{\"key\":\"app.locale\"}"));
        // Two seeded items exist, so the next key set lands at index 2 and index 3 is null.
        assertEquals(2, call(page, "getLength", null));
        call(page, "setItem", "{\"key\":\"k\",\"value\":\"v\"}");
        assertEquals("k", call(page, "getKey", "{\"index\":2}"));
        assertEquals(JSONObject.NULL, call(page, "getKey", "{\"index\":3}"));
        call(page, "removeItem", "{\"key\":\"k\"}");
        assertEquals(JSONObject.NULL, call(page, "getItem", "{\"key\":\"k\"}"));
        // setItem without a value is an argument error.
        assertEquals("error 1", call(page, "setItem", "{\"key\":\"k\"}"));
        call(page, "setItem", "{\"key\":\"app.locale\",\"value\":\"en\"}");
        // firstLaunch is rewritten at every start, so the false stored here reads true after the
        // restart, while app.locale keeps en.
        call(page, "setItem", "{\"key\":\"app.firstLaunch\",\"value\":\"false\"}");
        call(page, "setItem", "{\"key\":\"x\",\"value\":\"\u3042\"}");

        // The activity is fully torn down and the application recreated, so the new page reads
        // storage from a fresh start.
        page.controller.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        app.onTerminate();
        app.onCreate();
        page = Page.open();
        assertEquals("en", call(page, "getItem", "{\"key\":\"app.locale\"}"));
        assertEquals("true", call(page, "getItem", "{\"key\":\"app.firstLaunch\"}"));
        assertEquals("\u3042", call(page, "getItem", "{\"key\":\"x\"}"));
        // clear removes the seeded items as well, leaving a length of 0.
        call(page, "clear", null);
        assertEquals(0, call(page, "getLength", null));
    }

    @Test
    public void migrateImportsTheWebViewsLocalStorage() throws Exception {
        Page page = Page.open();
        File dir = new File(page.activity.getFilesDir().getParentFile(), "app_webview/Default/Local Storage/leveldb");
        // Before the folder exists migrate gives 1001; with a VERSION of 2 it gives 1003.
        assertEquals("error 1001", call(page, "migrate", null));
        dir.mkdirs();
        LevelDB db = LevelDB.open(dir.getPath(), new LevelDB.Options(true));
        db.put("VERSION", "2");
        db.close();
        assertEquals("error 1003", call(page, "migrate", null));
        db = LevelDB.open(dir.getPath(), new LevelDB.Options(true));
        // Only VERSION 1 lets the import go ahead.
        db.put("VERSION", "1");
        // key "_file://" NUL, then a type byte (0 UTF-16LE, 1 Latin-1) and the name; the value has a
        // type byte too: "w\0" and "B0D0" are the UTF-16LE bytes of "w" and "\u3042\u3044"
        db.put("_file://\0\1latin", "\1text");
        db.put("_file://\0\0w\0", "\0B0D0");
        db.put("_http://localhost\0\1other", "\1no");
        db.close();
        // A successful migrate answers with no value, seen here as null.
        assertEquals(null, call(page, "migrate", null));
        assertEquals("text", call(page, "getItem", "{\"key\":\"latin\"}"));
        assertEquals("\u3042\u3044", call(page, "getItem", "{\"key\":\"w\"}"));
        assertEquals(JSONObject.NULL, call(page, "getItem", "{\"key\":\"other\"}"));
    }
}
