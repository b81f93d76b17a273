/*
 * Exercises the filesystem API through the page, using the one instance id fs throughout. The
 * first test takes a directory through creation, writing, copying into cache, reading back,
 * listing and removal. The second checks the error codes: 1 for paths that escape a root or are
 * missing, 1001 for a missing file, and 1003 for a copy onto an existing file unless overwrite is
 * true, in which case the target is replaced.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import static org.junit.Assert.assertEquals;

import jp.co.obdania.app.obdania.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filesystem API from the app's start, called by the page through appbase.call. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

    /** Calls a method; gives the answer's value, or "error N" for an error answer. */
    static Object call(Page page, String method, String args) throws Exception {
        return page.value("filesystem", "fs", method, args);
    }

    @Test
    public void sevenMethodsWorkOnFilesAndCache() throws Exception {
        Page page = Page.open();
        JSONObject dir = (JSONObject) call(page, "createDirectory", "{\"root\":\"files\",\"path\":\"d\"}");
        assertEquals("file:///files/d", dir.getString("path"));
        assertEquals(true, dir.getBoolean("isDirectory"));
        JSONObject written = (JSONObject) call(page, "writeFile", "{\"root\":\"files\",\"path\":\"d/a.txt\",\"data\":\"h\u00e9\\\"llo\"}");
        // Size counts UTF-8 bytes, not characters: the data hé"llo is six characters, but é takes
        // two bytes, giving 7.
        assertEquals(7, written.getInt("size"));
        // a directory as destination receives the file under its own name; a file URI needs no root
        JSONObject copied = (JSONObject) call(page, "copyFile", "{\"source\":{\"root\":\"files\",\"path\":\"d/a.txt\"},\"destination\":{\"path\":\"file:///cache/\"}}");
        // The result path is the cache directory plus the source's own name.
        assertEquals("file:///cache/a.txt", copied.getString("path"));
        assertEquals("h\u00e9\"llo", call(page, "readFile", "{\"path\":\"file:///cache/a.txt\"}"));
        JSONArray listed = (JSONArray) call(page, "getFiles", "{\"root\":\"files\",\"path\":\"d\"}");
        assertEquals(1, listed.length());
        assertEquals("a.txt", listed.getJSONObject(0).getString("name"));
        // Removing a non-empty directory without recursive gives 1002; with recursive true the
        // answer carries a null value.
        assertEquals("error 1002", call(page, "removeFile", "{\"root\":\"files\",\"path\":\"d\"}"));
        assertEquals(null, call(page, "removeFile", "{\"root\":\"files\",\"path\":\"d\",\"recursive\":true}"));
        JSONObject gone = (JSONObject) call(page, "getStatistics", "{\"root\":\"files\",\"path\":\"d\"}");
        // A removed path reports only path, name and exists false; the backslashes come from
        // JSONObject escaping each slash as \/.
        assertEquals("{\"path\":\"file:\\/\\/\\/files\\/d\",\"name\":\"d\",\"exists\":false}", gone.toString());
    }

    @Test
    public void badPathsMissingFilesAndExistingTargetsAreErrors() throws Exception {
        Page page = Page.open();
        assertEquals("error 1", call(page, "writeFile", "{\"root\":\"files\",\"path\":\"../x\",\"data\":\"\"}"));
        assertEquals("error 1", call(page, "readFile", "{\"path\":\"file:///cache/../../x\"}"));
        assertEquals("error 1", call(page, "readFile", "{\"root\":\"files\"}"));
        assertEquals("error 1001", call(page, "readFile", "{\"root\":\"files\",\"path\":\"none\"}"));
        call(page, "writeFile", "{\"root\":\"cache\",\"path\":\"a\",\"data\":\"1\"}");
        call(page, "writeFile", "{\"root\":\"cache\",\"path\":\"b\",\"data\":\"2\"}");
        // Left without its closing brace so the same copy can be sent once as it is and once with
        // overwrite appended.
        String copy = "{\"source\":{\"root\":\"cache\",\"path\":\"a\"},\"destination\":{\"root\":\"cache\",\"path\":\"b\"}";
        assertEquals("error 1003", call(page, "copyFile", copy + "}"));
        // The refused copy must leave b's content untouched.
        assertEquals("2", call(page, "readFile", "{\"root\":\"cache\",\"path\":\"b\"}"));
        call(page, "copyFile", copy + ",\"overwrite\":true}");
        assertEquals("1", call(page, "readFile", "{\"root\":\"cache\",\"path\":\"b\"}"));
    }
}
