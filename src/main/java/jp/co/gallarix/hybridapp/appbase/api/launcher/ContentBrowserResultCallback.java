/*
 * Turns the content browser's close into exactly one fireEvent on the launcher for the stored
 * callback id. onResult passes the intent's data string when present, such as the last URL shown;
 * a missing intent, a missing data string or a cancel all fire with no value.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers an openContentBrowser call when the content browser closes: with the URL it showed
 * last when it was closed from its toolbar or back key, with no value otherwise.
 */
final class ContentBrowserResultCallback implements ApiExecutor.ActivityResultCallback {

    public final Launcher launcher;
    public final String callbackId;

    public ContentBrowserResultCallback(Launcher launcher, String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResult(Intent intent) {
        String url = intent != null ? intent.getDataString() : null;
        if (url != null) launcher.fireEvent(callbackId, url);
        else launcher.fireEvent(callbackId);
    }

    @Override
    public void onCancel() {
        launcher.fireEvent(callbackId);
    }
}
