/*
 * Exercises image.resize through the bridge on images the test itself makes: encoded files in the
 * app's files directory, base64 data, and outputs written to the cache directory. image builds a
 * blank 40x20 bitmap in the requested format. resize returns Page.value's result, which is either
 * a parsed answer or an "error N" string. The tests cover sizes that keep the aspect ratio,
 * handling of the EXIF orientation tag, and the error codes for bad arguments, missing inputs and
 * failed writes.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.co.obdania.app.obdania.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * image.resize from the app's start, on images the test makes (real pixels: robolectric.properties
 * sets native graphics for the whole suite).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    /** Calls resize; gives the answer, or "error N". */
    static Object resize(Page page, String args) throws Exception {
        // The answer is either the resize result object or an "error N" string, which the error
        // test compares directly.
        return page.value("image", "im", "resize", args);
    }

    static byte[] image(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the size and format matter here. The 2:1 aspect makes a swapped width and height
        // easy to spot, and PNG ignores the quality of 90.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void resizesFilesAndDataKeepingTheAspect() throws Exception {
        Page page = Page.open();
        File in = new File(page.activity.getFilesDir(), "in.jpg");
        Files.write(in.toPath(), image(Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(in.getPath());
        // A quarter-turn tag makes the shown image 20x40, so resize must size the output by the
        // rotated shape.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // 40x20 turned a quarter is shown as 20x40: width 10 gives height 20
        JSONObject r = (JSONObject) resize(page, "{\"inputPath\":\"file:///files/in.jpg\",\"width\":10,\"format\":0}");
        // Removing data leaves only the metadata, so the rest of the object can be compared as one
        // string.
        byte[] out = Base64.decode((String) r.remove("data"), Base64.DEFAULT);
        assertEquals("{\"format\":0,\"width\":10,\"height\":20}", r.toString());
        assertEquals(10, BitmapFactory.decodeByteArray(out, 0, out.length).getWidth());

        String png = Base64.encodeToString(image(Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
        // Only height 5 is given, so the 40x20 source scales to 10x5. With outputPath the file is
        // written to the cache directory and the answer carries the path instead of data.
        r = (JSONObject) resize(page, "{\"data\":\"" + png + "\",\"format\":1,\"height\":5,\"outputPath\":\"file:///cache/out.png\"}");
        // Slashes appear as \/ because the JSON writer escapes them.
        assertEquals("{\"path\":\"file:\\/\\/\\/cache\\/out.png\",\"format\":1,\"width\":10,\"height\":5}", r.toString());
        assertEquals(10, BitmapFactory.decodeFile(new File(page.activity.getCacheDir(), "out.png").getPath()).getWidth());
    }

    @Test
    public void exifOrientationsPutTheTopLeftCornerWhereTheyShowIt() throws Exception {
        Page page = Page.open();
        // A red 10x10 square marks the source's top-left corner on a blue field, so where each
        // orientation puts that corner can be read from the pixels.
        Bitmap marked = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        marked.eraseColor(Color.BLUE);
        for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) marked.setPixel(x, y, Color.RED);
        File in = new File(page.activity.getFilesDir(), "marked.jpg");
        try (FileOutputStream out = new FileOutputStream(in)) {
            // Quality 100 keeps JPEG blur small enough for the above-200 and below-50 red
            // thresholds used later.
            marked.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // orientation -> the corner (x, y of the 20x40 result) where the red top-left corner shows
        int[][] cases = {{5, 2, 2}, {6, 17, 2}, {7, 17, 37}, {8, 2, 37}};
        for (int[] c : cases) {
            // The tag is rewritten in the same file on each round, so every case reads the same
            // pixels with only the orientation changed.
            ExifInterface exif = new ExifInterface(in.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + c[0]);
            exif.saveAttributes();
            byte[] out = Base64.decode(((JSONObject) resize(page, "{\"inputPath\":\"file:///files/marked.jpg\",\"format\":1}")).getString("data"), Base64.DEFAULT);
            Bitmap result = BitmapFactory.decodeByteArray(out, 0, out.length);
            assertEquals("orientation " + c[0], 20, result.getWidth());
            // The red corner must appear at the expected point, and the point mirrored through the
            // centre, (19-x, 39-y), must not be red.
            assertTrue("orientation " + c[0], Color.red(result.getPixel(c[1], c[2])) > 200);
            assertTrue("orientation " + c[0], Color.red(result.getPixel(19 - c[1], 39 - c[2])) < 50);
        }
    }

    @Test
    public void badArgumentsMissingFilesDirectoriesAndFailedWritesAreErrors() throws Exception {
        Page page = Page.open();
        String png = Base64.encodeToString(image(Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
        // A negative width, an unknown format, no input at all, and a path that climbs out with ..
        // are argument errors (1). A missing file gives 1001, a directory gives 1000, and an
        // output folder that does not exist gives 1002.
        assertEquals("error 1", resize(page, "{\"data\":\"" + png + "\",\"width\":-1}"));
        assertEquals("error 1", resize(page, "{\"data\":\"" + png + "\",\"format\":2}"));
        assertEquals("error 1", resize(page, "{\"width\":10}"));
        assertEquals("error 1", resize(page, "{\"inputPath\":\"file:///files/../x.png\"}"));
        assertEquals("error 1001", resize(page, "{\"inputPath\":\"file:///files/none.png\"}"));
        assertEquals("error 1000", resize(page, "{\"inputPath\":\"file:///files/\"}"));
        assertEquals("error 1002", resize(page, "{\"data\":\"" + png + "\",\"format\":1,\"outputPath\":\"file:///cache/no/out.png\"}"));
    }
}
