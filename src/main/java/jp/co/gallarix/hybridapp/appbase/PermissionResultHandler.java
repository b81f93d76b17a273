/*
 * Serves two callbacks through one object: a WebView PermissionRequest answered from a runtime
 * permission result, and a file chooser ValueCallback answered from an activity result. Which
 * method may be called depends on the object passed in, since each casts callback to its own type
 * and a mismatch throws ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * カメラ／マイクのアクセスリクエストに対するレスポンスと、ファイル選択の結果を処理します。
 */
public final class PermissionResultHandler implements ContentsFragment.OnRequestPermissionsResultHandler,
        ContentsFragment.OnActivityResultHandler {
    public final Object callback;

    /**
     * @param callback {@link PermissionRequest} または {@link ValueCallback}
     */
    public PermissionResultHandler(Object callback) {
        this.callback = callback;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public final void onRequestPermissionsResult(Map map) {
        Map<String, Boolean> results = (Map<String, Boolean>) map;
        PermissionRequest request = (PermissionRequest)this.callback;
        List<String> resources = new ArrayList<>();
        for (Map.Entry<String, Boolean> result : results.entrySet()) {
            if (!result.getValue()) continue;
            String key = result.getKey();
            // Only granted CAMERA and RECORD_AUDIO map to WebView resources; for {CAMERA: true,
            // RECORD_AUDIO: false} the request is granted video capture alone.
            switch (key) {
                case Manifest.permission.CAMERA:
                    resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    break;

                case Manifest.permission.RECORD_AUDIO:
                    resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    break;
            }
        }

        // With no mapped permission granted, the whole request is denied rather than left
        // unanswered.
        if (!resources.isEmpty()) {
            request.grant(resources.toArray(new String[resources.size()]));
        }
        else
            request.deny();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onActivityResult(ActivityResult result) {
        ValueCallback<Uri[]> filePathCallback = (ValueCallback<Uri[]>)this.callback;

        // The callback is called for every result, cancelled ones included, with whatever
        // parseResult yields.
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
    }
}
