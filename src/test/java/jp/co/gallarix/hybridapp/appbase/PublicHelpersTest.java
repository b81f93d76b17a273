package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.NoSuchElementException;

import jp.co.obdania.app.obdania.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    @Test
    public void jsonConversionsRoundTripsAndGetters() throws Exception {
        Bundle bundle = JSONUtilities.toBundle(new JSONObject(
                "{\"b\":true,\"o\":{\"n\":2},\"ia\":[1,2],\"mix\":[1,\"a\"],\"nul\":null}"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(2, bundle.getBundle("o").getInt("n"));
        assertArrayEquals(new int[] {1, 2}, bundle.getIntArray("ia"));
        assertFalse(bundle.containsKey("mix") || bundle.containsKey("nul"));
        assertEquals(Arrays.asList(1, Collections.singletonMap("b", new ArrayList<>())),
                JSONUtilities.toMap(new JSONObject("{\"a\":[1,{\"b\":[]}]}")).get("a"));

        for (String text : new String[] {"a\"b", "back\\slash\\", "line\nbreak\r", "\\n", "\\\"q"}) {
            assertEquals(text, JSONUtilities.parseLiteral(JSONUtilities.toJsonString(text)));
        }
        assertEquals(42L, JSONUtilities.parseLiteral("42"));
        assertEquals(1.0E20, JSONUtilities.parseLiteral(JSONUtilities.toJsonString(1.0E20)));
        assertEquals("{\"a\":[1,\"x\"]}", JSONUtilities.parseLiteral(JSONUtilities.toJsonString(
                Collections.singletonMap("a", Arrays.asList(1, "x")))).toString());
        assertNull(JSONUtilities.parseLiteral("nonsense"));

        JSONObject empty = new JSONObject();
        JSONObject values = new JSONObject("{\"d\":2.9,\"s\":\"true\"}");
        assertEquals(7, (int) JSONUtilities.getIntOrDefault(empty, "k", 7).get());
        assertEquals(2L, (long) JSONUtilities.getLongOrDefault(values, "d", 0).get());
        assertFalse(JSONUtilities.getStringOptional("k", empty).hasValue());
        assertThrows(JSONException.class, () -> JSONUtilities.getBooleanOption(values, "s"));
        assertThrows(JSONException.class, () -> JSONUtilities.getStringOption(empty, "k"));
        assertThrows(JSONException.class, () -> JSONUtilities.getArrayOption("d", values));
        assertThrows(NoSuchElementException.class, () -> JSONUtilities.getIntOptional("k", empty).get());
    }

    private static String detect(String header) {
        byte[] bytes = header.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        String kind = ImageFormat.detect(stream).name();
        assertEquals(bytes.length, stream.available());
        return kind;
    }

    @Test
    public void imageFormatsByTheirSignatures() {
        String webp = "RIFF\0\0\0\0WEBP";
        String[][] cases = {{"\u00ff\u00d8\u00ff\u00e0", "JPEG"}, {"\u0089PNG\r\n\u001a\n", "PNG"}, {"GIF87a", "GIF"},
                {"GIF89a", "GIF"}, {"BM", "BMP"}, {"\0\0\1\0", "ICO"}, {"\0\0\1", "UNKNOWN"}, {"", "UNKNOWN"},
                {webp + "VP8 \0\0\0\0", "WEBP_SIMPLE"}, {webp + "VP8L\0\0\0\0", "WEBP_LOSSLESS"},
                {webp + "VP8X\0\0\0\0\u0012", "WEBP_ANIMATED"}, {webp + "VP8X\0\0\0\0\u0010", "WEBP_EXTENDED_WITH_ALPHA"},
                {webp + "VP8X\0\0\0\0\0", "WEBP_EXTENDED"}, {webp + "VP8X\0\0\0\0", "UNKNOWN"}, {webp + "ABCD\0\0\0\0", "UNKNOWN"},
                {"\0\0\0\u0018ftypheic", "HEIF_HEIC"}, {"\0\0\0\u0018ftypheix", "HEIF_HEIX"}, {"\0\0\0\u0018ftyphevc", "HEIF_HEVC"},
                {"\0\0\0\u0018ftyphevx", "HEIF_HEVX"}, {"\0\0\0\u0018ftypmif1", "HEIF_MIF1"}, {"\0\0\0\u0018ftypmsf1", "HEIF_MSF1"},
                {"\0\0\0\u0018ftypavif", "UNKNOWN"}, {"\0\0\0\u0004ftypheic", "UNKNOWN"}};
        for (String[] c : cases) assertEquals(c[1], detect(c[0]));
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void fileCopiesListsAndDeletes() throws Exception {
        File root = RuntimeEnvironment.getApplication().getCacheDir();
        File src = new File(root, "src");
        File a = write(new File(src, "a.txt"), "A");
        write(new File(src, "sub/b.txt"), "B");
        File dst = new File(root, "dst");
        write(new File(dst, "stale.txt"), "S");

        ArrayList<File> copied = new ArrayList<>();
        assertTrue(FileUtilities.copyDirectory(copied, src, dst, true, true));
        assertEquals(2, copied.size());
        assertFalse(new File(dst, "stale.txt").exists());
        assertEquals("B", new String(Files.readAllBytes(new File(dst, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(FileUtilities.copyDirectory(copied, new File(root, "missing"), dst, true, true));
        assertNull(FileUtilities.copyFile(a, dst, false, false));
        assertEquals(new File(dst, "a.txt"), FileUtilities.copyFile(a, dst, false, true));
        assertNull(FileUtilities.copyFile(a, new File(root, "nowhere/x"), true, true));

        ArrayList<File> listed = new ArrayList<>();
        FileUtilities.listFilesRecursively(listed, dst, true);
        assertEquals(3, listed.size());
        File[] deleted = FileUtilities.listDeletedFiles(dst, true);
        assertEquals(4, deleted.length);
        assertEquals(dst, deleted[3]);
        assertFalse(dst.exists());
        assertFalse(FileUtilities.deleteRecursively(src, false));
        assertTrue(FileUtilities.deleteRecursively(src, true));
        assertFalse(src.exists());
    }

    @Test
    public void windowFlagsOptionsFiltersToolBarParcelAndTouches() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (int mode = 0; mode < 2; mode++) {
            int flag = mode == 0 ? WindowManager.LayoutParams.FLAG_SECURE : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            new WindowFlagSetter(activity, true, mode).run();
            assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
            new WindowFlagSetter(activity, false, mode).run();
            assertEquals(0, activity.getWindow().getAttributes().flags & flag);
        }
        assertThrows(ClassCastException.class, () -> new WindowFlagSetter(Robolectric.setupActivity(Activity.class), true, 0).run());

        assertEquals("x", OptionFactory.of("x").get());
        assertThrows(NullPointerException.class, () -> OptionFactory.of(null));
        assertThrows(NoSuchElementException.class, () -> OptionFactory.ofNullable(null).get());

        File dir = activity.getCacheDir();
        assertFalse(new ExcludeNameFilter(0, "keep").accept(dir, "keep"));
        assertTrue(new ExcludeNameFilter(0, "keep").accept(dir, "other"));
        ContentsManager manager = ContentsManager.getInstance();
        String digest = manager.currentDigest;
        manager.currentDigest = "d1";
        boolean excluded = !new ExcludeNameFilter(1, manager).accept(dir, "d1");
        manager.currentDigest = digest;
        assertTrue(excluded);
        ContentsWebViewToolBar bar = new ContentsWebViewToolBar(ContentsWebViewOption.ToolBarButtonAlignment.SPACE_AROUND, 44.5f, 1, 2,
                ContentsWebViewOption.ToolBarTextTruncate.MIDDLE, new int[] {1, 2},
                new ContentsWebViewToolBarButton[] {new ContentsWebViewToolBarButton("Back", "back")});
        Parcel parcel = Parcel.obtain();
        bar.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ContentsWebViewToolBar copy = ContentsWebViewToolBar.CREATOR.createFromParcel(parcel);
        assertEquals(bar.alignment, copy.alignment);
        assertEquals(44.5f, copy.height, 0);
        assertArrayEquals(bar.layoutWeights, copy.layoutWeights);
        assertEquals("back", copy.buttons[0].action);
        Parcel bad = Parcel.obtain();
        bad.writeInt(9);
        bad.setDataPosition(0);
        assertThrows(IllegalArgumentException.class, () -> ContentsWebViewToolBar.CREATOR.createFromParcel(bad));

        GestureImageView image = new GestureImageView(activity);
        int[] clicks = {0};
        image.setOnClickListener(v -> clicks[0]++);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE}) {
            assertTrue(image.onTouch(image, MotionEvent.obtain(0, 0, action, 0, 0, 0)));
        }
        assertEquals(1, clicks[0]);
    }
}
