package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.ApiTask;
import jp.co.gallarix.hybridapp.appbase.api.ResultCallbackAdapter;
import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

/**
 * Results of other activities and permission requests, and the page's dialogs and requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsFragmentTest {

    /** An executor that records the lifecycle calls it hears. */
    public static final class Probe extends ApiExecutor {
        static final List<String> heard = new ArrayList<>();

        public Probe(Context context) {
            super(context);
        }

        @Override public void onStart() { heard.add("start"); }
        @Override public void onResume() { heard.add("resume"); }
        @Override public void onPause() { heard.add("pause"); }
        @Override public void onStop() { heard.add("stop"); }
        @Override public void onDestroy() { heard.add("destroy"); }
        @Override public void onRelease() { heard.add("release"); }
    }

    private static final String[] CAMERA_AUDIO = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int[] GRANTED_DENIED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

    /** Answers the next activity started for result as the started activity would. */
    private static void answer(Page page, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(started.intent, resultCode, data);
        page.pump(50);
    }

    /** Answers the last permission request as the system's permission screen would. */
    private static void grant(Page page, int[] results) {
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        String[] names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        page.pump(50);
    }

    @Test
    public void activityAndPermissionResultsReachTheirCallbacksAndExecutorsHearTheLifecycle() throws Exception {
        Page page = Page.open();
        ApiManager.register(new ApiClassSpec.Builder(Probe.class, "probe").build());
        page.call("probe", "p1", "none", "cb", "");
        ApiExecutor probe = ApiManager.getInstance().getCachedExecutor(Page.KEY, "p1");

        List<String> events = new ArrayList<>();
        ApiExecutor.ActivityResultCallback callback = new ApiExecutor.ActivityResultCallback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onResult(Intent intent) { events.add("ok " + intent.getData()); }
            @Override public void onCancel() { events.add("cancel"); }
        };
        new ApiTask(probe, new Intent(Intent.ACTION_PICK), callback, 1).run();
        answer(page, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        new ApiTask(probe, new Intent(Intent.ACTION_PICK), callback, 1).run();
        answer(page, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("start", "ok content://picked/1", "start", "cancel"), events);

        Map[] grants = {null};
        page.bridge.requestPermissions(CAMERA_AUDIO, new ResultCallbackAdapter(2, (ApiExecutor.RequestPermissionResultCallback) map -> grants[0] = map));
        page.pump(50);
        grant(page, GRANTED_DENIED);
        assertEquals("{android.permission.CAMERA=true, android.permission.RECORD_AUDIO=false}", String.valueOf(grants[0]));

        Probe.heard.clear();
        page.controller.pause().stop().start().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "stop", "start", "resume", "pause", "stop", "destroy", "release"), Probe.heard);
    }

    private static AlertDialog click(Page page, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        page.pump(50);
        return dialog;
    }

    @Test
    public void pageDialogsAndRequestsAreAnsweredThroughTheChromeClient() throws Exception {
        Page page = Page.load();
        WebView view = page.fragment.webView;
        WebChromeClient chrome = page.webView().getWebChromeClient();
        String url = view.getUrl();

        JsResult alert = new JsResult(result -> { });
        chrome.onJsAlert(view, url, "hello", alert);
        assertEquals("hello", shadowOf(click(page, DialogInterface.BUTTON_POSITIVE)).getMessage());
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(result -> { });
        chrome.onJsConfirm(view, url, "sure?", confirm);
        click(page, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(view, url, "name?", "", prompt);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Ann");
        click(page, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ann", prompt.getStringResult());

        Object[] geolocation = {null};
        chrome.onGeolocationPermissionsShowPrompt(url, (origin, allow, retain) -> geolocation[0] = origin + " " + allow + " " + retain);
        grant(page, GRANTED_DENIED);
        assertEquals(url + " true false", geolocation[0]);

        String[][] granted = {null};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(url); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { granted[0] = new String[0]; }
        });
        grant(page, GRANTED_DENIED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);

        Uri[][] chosen = {null};
        chrome.onShowFileChooser(view, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        try {
            answer(page, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/2")));
            assertArrayEquals(new Uri[]{Uri.parse("content://picked/2")}, chosen[0]);
        } catch (UnsupportedOperationException e) {
            // FileChooserParams.parseResult needs the device's WebView provider, which Robolectric lacks.
        }
        assertTrue(page.bridge.hasPendingResult);
        assertEquals("content://picked/2", page.bridge.pendingResult);
    }
}
