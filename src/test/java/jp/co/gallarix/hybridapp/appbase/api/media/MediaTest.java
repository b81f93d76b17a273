/*
 * Tests the media bridge. pickMedia chooses between the document picker and the photo picker by
 * the requested MIME types, and saveImage inserts PNG or JPEG images into the media store. image
 * makes a 2x2 picture with the JVM's ImageIO rather than Android graphics. Pick results are fed
 * either to the page fragment or to the Media.PickFragment found by its class-name tag, and the
 * pending call's answer is then read with page.await. Another test checks that the photo picker
 * still opens on the app screen after a content browser has been opened and closed.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Test
    public void picksFromDocumentAndPhotoPickers() throws Exception {
        Page page = Page.open();
        Uri picked = Uri.parse("content://docs/1");
        // The content resolver shadow serves "hello" for the picked URI, so asking for both data
        // and a file gives its base64 and a copy under the cache's media folder.
        shadowOf(page.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        // text/plain is not an image or video type, so the document picker opens.
        page.bridge.call(Page.KEY, "media", "media1", "pickMedia", "p1", "{\"mimeType\":\"text/plain\",\"requestAsFile\":true,\"requestAsData\":true}");
        page.pump(300);
        Intent document = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        assertEquals("text/plain", document.getType());
        // The document picker's result goes to the page's own fragment.
        page.fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picked));
        // Escaped slashes are undone so the URI and path can be matched as plain text.
        String items = page.await("'p1'", 3000).replace("\\/", "/");
        assertTrue(items, items.contains("\"uri\":\"content://docs/1\"") && items.contains("\"data\":\"aGVsbG8=\"") && items.contains("\"path\":\"file:///cache/media/media_"));

        page.bridge.call(Page.KEY, "media", "media1", "pickMedia", "p2", "{\"mimeType\":[\"image/png\",\"image/jpeg\"]}");
        page.pump(300);
        Intent photos = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photos.getAction());
        assertEquals("image/*", photos.getType());
        // The photo picker's result is delivered to its own fragment, found by its class-name tag,
        // not to the page fragment.
        Media.PickFragment fragment = (Media.PickFragment) page.activity.getFragmentManager().findFragmentByTag(Media.PickFragment.class.getName());
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picker/2")));
        // Without requestAsFile or requestAsData, each item holds only its uri.
        assertTrue(page.await("'p2'", 3000).replace("\\/", "/").endsWith("'p2', [{\"uri\":\"content://media/picker/2\"}]);"));

        // No image or video type: the document picker, with the types asked for.
        page.bridge.call(Page.KEY, "media", "media1", "pickMedia", "p4", "{\"mimeType\":[\"application/pdf\"]}");
        page.pump(300);
        document = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        assertArrayEquals(new String[] {"application/pdf"}, document.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void photoPickerOpensOnTheAppScreenAfterTheContentBrowserClosed() throws Exception {
        Page page = Page.open();
        page.bridge.call(Page.KEY, "launcher", "launch1", "openContentBrowser", "b1", "{\"url\":\"https://example.com/a\",\"toolBar\":{"
                + "\"bottom\":{\"buttons\":[{\"title\":\"Close\",\"action\":\"close\"}]}}}");
        page.pump(300);
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // The app screen is paused while the browser is shown, as when another activity comes in
        // front.
        page.controller.pause();
        ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // the browser's page shows once its start has installed the contents
        for (int i = 0; i < 500 && (browser.get().contentsFragment == null || browser.get().contentsFragment.webView == null); i++) page.pump(20);
        ArrayList<View> close = new ArrayList<>();
        browser.get().getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        // Close is pressed, then the lifecycle runs in the order of a real return: browser paused,
        // app resumed, browser stopped and destroyed.
        close.get(0).performClick();
        browser.pause();
        page.controller.resume();
        browser.stop().destroy();

        // The picker must still start from the app's activity after the browser is gone.
        page.bridge.call(Page.KEY, "media", "media3", "pickMedia", "p3", "{\"mimeType\":[\"image/jpeg\"]}");
        page.pump(300);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        Media.PickFragment fragment = (Media.PickFragment) page.activity.getFragmentManager().findFragmentByTag(Media.PickFragment.class.getName());
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picker/3")));
        assertTrue(page.await("'p3'", 3000).replace("\\/", "/").endsWith("'p3', [{\"uri\":\"content://media/picker/3\"}]);"));
    }

    @Test
    public void savesPngAndJpegImages() throws Exception {
        Page page = Page.open();
        byte[] png = image("png");
        // saveImage answers with no value on success, whether it is given base64 data or a file
        // path.
        assertTrue(page.call("media", "media2", "saveImage", "s1", "{\"data\":\"" + Base64.encodeToString(png, Base64.NO_WRAP) + "\"}").endsWith("'s1');"));
        File jpeg = new File(page.activity.getCacheDir(), "photo.jpg");
        Files.write(jpeg.toPath(), image("jpeg"));
        assertTrue(page.call("media", "media2", "saveImage", "s2", "{\"path\":\"file:///cache/photo.jpg\"}").endsWith("'s2');"));
        // "hello" in base64 is not an image, so the save fails with 1001; the insert count of 2
        // below shows nothing was inserted for it.
        assertTrue(page.call("media", "media2", "saveImage", "s3", "{\"data\":\"aGVsbG8=\"}").contains("\"code\":1001,"));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(page.activity.getContentResolver()).getInsertStatements();
        assertEquals(2, inserts.size());
        // Inserts go to the primary external images collection, each with the MIME type of its
        // image's format.
        assertEquals(MediaStore.Images.Media.getContentUri("external_primary"), inserts.get(0).getUri());
        assertEquals("image/png", inserts.get(0).getContentValues().getAsString("mime_type"));
        assertEquals("image/jpeg", inserts.get(1).getContentValues().getAsString("mime_type"));
    }
}
