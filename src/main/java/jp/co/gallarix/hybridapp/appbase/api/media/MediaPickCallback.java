/*
 * Delivers photo-picker results for one page request. Each chosen Uri is turned into a media item
 * by Media.toMediaItem with the stored asFile and asData flags, and the list is sent under the
 * stored callbackId. Kind 0 expects a List of Uri from multiple selection; any other kind expects
 * a single Uri.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class MediaPickCallback implements Media.MediaUriCallback.Listener {
    public final int kind;
    public final Media media;
    public final boolean asFile;
    public final boolean asData;
    public final String callbackId;

    public MediaPickCallback(Media media, boolean asFile, boolean asData, String callbackId, int kind) {
        this.kind = kind;
        this.media = media;
        this.asFile = asFile;
        this.asData = asData;
        this.callbackId = callbackId;
    }

    @Override
    public void onResult(Object result) {
        switch (this.kind) {
            case 0 -> {
                List<Uri> uris = (List<Uri>) result;
                ArrayList photos = new ArrayList<>();
                // A null result sends an empty list to the page rather than an error.
                if (uris != null) {
                    for (Uri uri : uris) {
                        photos.add(this.media.toMediaItem(uri, this.asFile, this.asData));
                    }
                }
                this.media.fireEvent(this.callbackId, photos);
            }
            default -> {
                Uri uri = (Uri) result;
                // The single result is still wrapped in a list, so the page gets the same shape
                // from both kinds.
                ArrayList photos = new ArrayList<>();
                if (uri != null) {
                    photos.add(this.media.toMediaItem(uri, this.asFile, this.asData));
                }
                this.media.fireEvent(this.callbackId, photos);
            }
        }
    }
}
