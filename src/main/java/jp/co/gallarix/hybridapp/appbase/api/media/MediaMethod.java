/*
 * Serves two media calls chosen by the kind number: kind 0 lets the user pick files, and every
 * other kind saves one image into the shared picture collection through MediaStore. Picking uses
 * either the photo picker, through the launchers and callback holders kept as static fields of
 * Media, or the system document picker, through ApiTask and DocumentPickResultCallback. Either
 * way, the answer reaches the page later under its callback id. Saving reads the image from a
 * resolved file path or from Base64 data, detects its format, and writes it by one route below API
 * 29 and another from API 29. Errors go to reportErrorCode and success to fireEvent.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.d_2;
import androidx.activity.result.l_2;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.ImageFormat;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.Option;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaMethod implements ApiExecutor.ObjectArgsMethod {
    public final int kind;
    public final Media media;

    public MediaMethod(Media media, int kind) {
        this.kind = kind;
        this.media = media;
    }

    @Override
    public void invoke(String callbackId, JSONObject arg) {
        switch (this.kind) {
            case 0 -> {
                String mimeType;
                String[] mimeTypes;
                boolean multipleChoice;
                boolean requestAsFile;
                boolean requestAsData;
                try {
                    // mimeType may be an array or a single string. optJSONArray returns null for
                    // the string form, which sends it to the else branch.
                    JSONArray array = arg.optJSONArray("mimeType");
                    mimeType = "*/*";
                    if (array != null) {
                        // An array holding anything other than strings is error 1 before any entry
                        // is read.
                        if (!JSONUtilities.allInstancesOf(array, String.class)) {
                            this.media.reportErrorCode(1, callbackId);
                            return;
                        }
                        ArrayList<String> list = new ArrayList<>();
                        int length = array.length();
                        for (int index = 0; index < length; index++) {
                            String type = array.optString(index);
                            if (type != null) {
                                list.add(type);
                            }
                        }
                        mimeTypes = new String[list.size()];
                        list.toArray(mimeTypes);
                    } else {
                        // A present mimeType must be a string; an absent one means any type.
                        mimeType = (arg.has("mimeType") ? JSONUtilities.getStringOption(arg, "mimeType") : Option.of("*/*"))
                                .get();
                        mimeTypes = null;
                    }
                    Boolean defaultValue = Boolean.FALSE;
                    // Each flag defaults to false when absent. requestAsFile and requestAsData are
                    // only handed on to the result callback.
                    multipleChoice = JSONUtilities.getBooleanOrDefault(arg, "multipleChoice", defaultValue).get();
                    requestAsFile = JSONUtilities.getBooleanOrDefault(arg, "requestAsFile", defaultValue).get();
                    requestAsData = JSONUtilities.getBooleanOrDefault(arg, "requestAsData", defaultValue).get();
                } catch (JSONException | NoSuchElementException ex) {
                    this.media.reportErrorCode(1, callbackId);
                    return;
                }
                // Photo picker: choose the media filter from the requested MIME types
                boolean hasImage = false;
                boolean hasVideo = false;
                // With the string form mimeTypes is null, so the loop runs over an empty array and
                // both flags stay false.
                for (String type : mimeTypes != null ? mimeTypes : new String[0]) {
                    // Each entry is tested against both patterns and the results are ORed. For
                    // example, ["image/png","text/plain"] sets only hasImage, which leads to
                    // ImageOnly.
                    hasImage |= Media.IMAGE_TYPE_PATTERN.matcher(type).matches();
                    hasVideo |= Media.VIDEO_TYPE_PATTERN.matcher(type).matches();
                }
                // The photo picker is used only from API 33, only for the array form, and only when
                // an image or video type is asked for. Every other request goes through the
                // document picker below.
                if (Build.VERSION.SDK_INT >= 33 && (hasImage || hasVideo)) {
                    PickVisualMedia.VisualMediaType pickType = PickVisualMedia.ImageAndVideo.INSTANCE;
                    // If both kinds match, images and videos are offered. If only images match,
                    // only images are offered. Otherwise only videos are offered.
                    if (!hasImage || !hasVideo) {
                        pickType = hasImage ? PickVisualMedia.ImageOnly.INSTANCE : PickVisualMedia.VideoOnly.INSTANCE;
                    }
                    Media.MediaUriCallback multipleCallback = Media.multiplePickCallback;
                    // Both shared listeners are cleared first, so that only the holder matching
                    // this request carries a listener, one made for this callbackId.
                    multipleCallback.listener = null;
                    Media.MediaUriCallback singleCallback = Media.singlePickCallback;
                    singleCallback.listener = null;
                    d_2 launcher;
                    l_2 request;
                    if (multipleChoice) {
                        // Kind 0 tells MediaPickCallback to expect the list result of multiple
                        // selection; the single branch passes 1, for a single Uri.
                        multipleCallback.listener = new MediaPickCallback(this.media, requestAsFile, requestAsData,
                                callbackId, 0);
                        launcher = Media.multiplePickLauncher;
                        request = new l_2();
                    } else {
                        singleCallback.listener = new MediaPickCallback(this.media, requestAsFile, requestAsData,
                                callbackId, 1);
                        launcher = Media.singlePickLauncher;
                        request = new l_2();
                    }
                    request.a = pickType;
                    launcher.o0(request);
                } else {
                    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to documents
                    // that can be opened as streams.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType(mimeType);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multipleChoice);
                    if (mimeTypes != null) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    }
                    // DocumentPickResultCallback receives the chosen documents with the same flags
                    // and callbackId; ApiTask starts the intent on the UI thread.
                    DocumentPickResultCallback callback = new DocumentPickResultCallback(this.media, callbackId, requestAsFile, requestAsData);
                    ApiTask task = new ApiTask(this.media, intent, callback, 1);
                    ((Activity) this.media.context).runOnUiThread(task);
                }
            }
            default -> {
                String path;
                String data;
                try {
                    // path and data are both optional, but at least one is needed. When both are
                    // given, path is used and data is ignored.
                    path = JSONUtilities.optString("path", arg).orNull();
                    data = JSONUtilities.optString("data", arg).orNull();
                } catch (JSONException | NoSuchElementException ex) {
                    this.media.reportErrorCode(1, callbackId);
                    return;
                }
                if (path == null && data == null) {
                    this.media.reportErrorCode(1, callbackId);
                    return;
                }
                Context context = this.media.context;
                File file;
                ImageFormat format;
                byte[] bytes;
                if (path != null) {
                    // The path is resolved through ContentsManager; a null result is error 1.
                    file = ContentsManager.getInstance().resolveFile(context, path, null);
                    if (file == null) {
                        this.media.reportErrorCode(1, callbackId);
                        return;
                    }
                    try (FileInputStream stream = new FileInputStream(file)) {
                        // A missing file is error 1002. Any other read error gives UNKNOWN, which
                        // ends in error 1001 below.
                        format = ImageFormat.detect(stream);
                    } catch (FileNotFoundException ex) {
                        this.media.reportErrorCode(1002, callbackId);
                        return;
                    } catch (IOException ex) {
                        format = ImageFormat.UNKNOWN;
                    }
                    // From here on exactly one of file and bytes is non-null, and later steps read
                    // from whichever one is set.
                    bytes = null;
                } else {
                    try {
                        // Malformed Base64 throws IllegalArgumentException, which is error 1.
                        bytes = Base64.decode(data, Base64.DEFAULT);
                        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
                            format = ImageFormat.detect(stream);
                        } catch (IOException ex) {
                            format = ImageFormat.UNKNOWN;
                        }
                        file = null;
                    } catch (IllegalArgumentException ex) {
                        this.media.reportErrorCode(1, callbackId);
                        return;
                    }
                }
                // Only a recognised format is saved, with its MIME type stored on the entry;
                // UNKNOWN skips to error 1001.
                if (ImageFormat.UNKNOWN != format) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("mime_type", format.mimeType);
                    Uri uri;
                    // Before API 29 the image is written as a real file in a public folder and
                    // registered by its path in the _data column.
                    if (Build.VERSION.SDK_INT < 29) {
                        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        // DCIM is tried first, then Pictures; if neither is available, the result
                        // is error 1003.
                        if (directory == null) {
                            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            if (directory == null) {
                                this.media.reportErrorCode(1003, callbackId);
                                return;
                            }
                        }
                        try {
                            // createTempFile gives a unique name starting image_ and ending .tmp
                            // inside the chosen folder, so repeated saves do not collide.
                            File tempFile = File.createTempFile("image_", ".tmp", directory);
                            if (file != null) {
                                // A null result from copyFile means the copy failed; the partial
                                // temp file is deleted before error 1003 is reported.
                                if (FileUtilities.copyFile(file, tempFile, false, true) == null) {
                                    tempFile.delete();
                                    this.media.reportErrorCode(1003, callbackId);
                                    return;
                                }
                            } else {
                                FileOutputStream stream = new FileOutputStream(tempFile);
                                stream.write(bytes);
                                stream.flush();
                                stream.close();
                            }
                            values.put("_data", tempFile.getAbsolutePath());
                            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } catch (IOException ex) {
                            this.media.reportErrorCode(1003, callbackId);
                            return;
                        }
                        // The scan broadcast asks the system to index the new entry. It is skipped
                        // when insert returned null, which ends in error 1001.
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(uri);
                            context.sendBroadcast(intent);
                        }
                    } else {
                        // From API 29 the entry is created first with is_pending set to 1, which
                        // keeps it hidden from other apps while its bytes are written.
                        values.put("datetaken", System.currentTimeMillis());
                        values.put("is_pending", 1);
                        // external_primary selects the primary shared storage volume.
                        uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
                        if (uri != null) {
                            CancellationSignal signal = new CancellationSignal();
                            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", signal)) {
                                FileDescriptor fileDescriptor;
                                if (descriptor != null) {
                                    fileDescriptor = descriptor.getFileDescriptor();
                                } else {
                                    fileDescriptor = null;
                                }
                                // A null descriptor, or a descriptor that yields no
                                // FileDescriptor, is error 1003.
                                if (fileDescriptor == null) {
                                    this.media.reportErrorCode(1003, callbackId);
                                    return;
                                }
                                // The input comes from the resolved file when there is one and
                                // from the decoded bytes otherwise.
                                try (FileOutputStream output = new FileOutputStream(fileDescriptor);
                                        InputStream input = file != null
                                                ? new FileInputStream(file)
                                                : new ByteArrayInputStream(bytes)) {
                                    byte[] buffer = new byte[4096];
                                    // Copies in 4096-byte chunks until read returns -1. For
                                    // example, a 10,000-byte image takes writes of 4096, 4096 and
                                    // 1808 bytes.
                                    while (true) {
                                        int read = input.read(buffer);
                                        if (read < 0) {
                                            output.flush();
                                            break;
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                }
                            } catch (IOException ex) {
                                this.media.reportErrorCode(1003, callbackId);
                                return;
                            }
                            // Publish the entry once its content is written
                            values.clear();
                            values.put("is_pending", 0);
                            // Runs only after the copy finished without an exception, so a failed
                            // write leaves is_pending unchanged.
                            resolver.update(uri, values, null, null);
                        }
                    }
                    // A null uri from either insert falls through to error 1001, the same answer
                    // as an unknown format.
                    if (uri != null) {
                        this.media.fireEvent(callbackId);
                        return;
                    }
                }
                this.media.reportErrorCode(1001, callbackId);
            }
        }
    }
}
