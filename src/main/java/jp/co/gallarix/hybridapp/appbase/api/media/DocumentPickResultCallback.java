/*
 * Turns the document picker's result into the answer for a pickMedia call: every returned Uri
 * becomes one item map from Media, and a cancel answers an empty list, so the caller always gets a
 * list.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers a pickMedia call made through the document picker with the picked items, an empty
 * list when it was cancelled.
 */
final class DocumentPickResultCallback implements ApiExecutor.ActivityResultCallback {

    public final Media media;
    public final String callbackId;
    public final boolean asFile;
    public final boolean asData;

    public DocumentPickResultCallback(Media media, String callbackId, boolean asFile, boolean asData) {
        this.media = media;
        this.callbackId = callbackId;
        this.asFile = asFile;
        this.asData = asData;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResult(Intent intent) {
        ArrayList<Object> items = new ArrayList<>();
        // The Uris come from Media.getUris, so several clip items keep their order, and a single
        // data Uri gives one item; the asFile and asData flags fixed at construction apply to
        // every item.
        for (Uri uri : Media.getUris(intent)) items.add(media.toMediaItem(uri, asFile, asData));
        media.fireEvent(callbackId, items);
    }

    @Override
    public void onCancel() {
        media.fireEvent(callbackId, new ArrayList<>());
    }
}
