/*
 * Reports the outcome of an activity started for a result back through Launcher.fireEvent, always
 * as a map. onResult sends resultCode RESULT_OK (-1), the data string if any and the extras copied
 * into a plain map; onCancel sends only resultCode RESULT_CANCELED (0).
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers a launchApp call made with requestForResult: {resultCode, data, extras} of the started
 * activity's result, resultCode alone when it was cancelled.
 */
final class LaunchAppResultCallback implements ApiExecutor.ActivityResultCallback {

    public final Launcher launcher;
    public final String callbackId;

    public LaunchAppResultCallback(Launcher launcher, String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResult(Intent intent) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("resultCode", Activity.RESULT_OK);
        if (intent != null && intent.getDataString() != null) result.put("data", intent.getDataString());
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            HashMap<String, Object> map = new HashMap<>();
            // Each extra value is copied as is; nested values such as Bundles are not converted
            // here.
            for (String key : extras.keySet()) map.put(key, extras.get(key));
            result.put("extras", map);
        }
        launcher.fireEvent(callbackId, result);
    }

    @Override
    public void onCancel() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("resultCode", Activity.RESULT_CANCELED);
        launcher.fireEvent(callbackId, result);
    }
}
