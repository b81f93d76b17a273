/*
 * Serves pickMedia and saveImage through MediaMethod ids 0 and 1, and runs the system photo picker
 * for them. The static launchers are rebound to the current activity on construction and resume. A
 * request reaches PickLauncher.o0, which builds an ACTION_PICK_IMAGES intent and, on the UI
 * thread, adds a PickFragment that starts it. The fragment's result goes through finish, then
 * deliver, then getUris, to a MediaUriCallback, which hands it once to the listener set for that
 * pick. toMediaItem, shared with the document-picker path, turns each Uri into the map sent back.
 * The launchers and callbacks are static, so all Media instances share them and one pick should be
 * in flight at a time.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.activity.result.d_2;
import androidx.activity.result.l_2;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Media API: picks media and saves images.
 */
public final class Media extends ApiExecutor {

    /**
     * The subtype must be non-empty: "image/png" matches, while "image/" fails because ".+" needs
     * at least one character.
     */
    public static final Pattern IMAGE_TYPE_PATTERN = Pattern.compile("image/.+");
    public static final Pattern VIDEO_TYPE_PATTERN = Pattern.compile("video/.+");

    /**
     * Photo-picker results of the multiple launcher (a List of Uris) and of the single one (a Uri
     * or null), each handed to the listener of the pick in progress.
     */
    public static final MediaUriCallback multiplePickCallback = new MediaUriCallback();
    public static final MediaUriCallback singlePickCallback = new MediaUriCallback();

    /**
     * Bound by {@link #registerPickLaunchers} to each activity as it is created, and again to the
     * activity of a Media executor when it is created or its page comes back to the front.
     */
    public static d_2<l_2> multiplePickLauncher;
    public static d_2<l_2> singlePickLauncher;

    /**
     * Passes one result on to the listener set for the pick, once.
     */
    public static final class MediaUriCallback implements androidx.activity.result.ActivityResultCallback {

        public interface Listener {

            void onResult(Object result);

        }

        /**
         * Set before the picker is launched; volatile so a listener written on one thread is seen
         * by the thread that delivers the result.
         */
        public volatile Listener listener;

        @Override
        public void onActivityResult(Object value) {
            // The listener is read and then cleared before it is called, so a later result for the
            // same pick finds null and is dropped, as is a result that arrives with no listener
            // set.
            Listener listener = this.listener;
            this.listener = null;
            if (listener != null) listener.onResult(value);
        }

    }

    /**
     * Launches the system photo picker for a request ({@code l_2} with its media type) from a
     * hidden fragment of its activity, and hands the result to its callback.
     */
    public static final class PickLauncher implements d_2<l_2> {

        /**
         * Held weakly so the static launcher does not keep a finished activity alive; once it is
         * cleared, o0 answers at once with no result.
         */
        public final WeakReference<Activity> activityRef;
        public final boolean multiple;
        public final androidx.activity.result.ActivityResultCallback callback;

        public PickLauncher(Activity activity, boolean multiple, androidx.activity.result.ActivityResultCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.multiple = multiple;
            this.callback = callback;
        }

        @Override
        public void o0(l_2 input) {
            // A media type other than ImageOnly or VideoOnly leaves the intent without a type, so
            // the picker offers both images and videos.
            PickVisualMedia.VisualMediaType type = input.a;
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (type instanceof PickVisualMedia.ImageOnly) intent.setType("image/*");
            else if (type instanceof PickVisualMedia.VideoOnly) intent.setType("video/*");
            // A multiple pick is allowed up to the system's own limit; a single pick sets no
            // maximum and so returns one item.
            if (multiple) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
            Activity activity = activityRef.get();
            // With no activity there is nothing to host the picker, so the pick ends like a
            // cancel: an empty list for multiple, null for single.
            if (activity == null) deliver(null);
            else activity.runOnUiThread(() -> PickFragment.start(activity, this, intent));
        }

        /**
         * A null intent (cancelled, or no picker) gives an empty list or null.
         */
        public final void deliver(Intent data) {
            ArrayList<Uri> uris = getUris(data);
            // Example: for a multiple pick of two photos the callback gets a list of 2 Uris; a
            // single launcher given the same intent passes only the first; a null intent gives an
            // empty list or null.
            callback.onActivityResult(multiple ? uris : uris.isEmpty() ? null : uris.get(0));
        }

    }

    /**
     * The hidden fragment that starts a pick and receives its result. One is added per pick and
     * removed when the result arrives.
     */
    public static final class PickFragment extends Fragment {

        /**
         * Cleared by finish, so one fragment delivers at most one result.
         */
        public PickLauncher launcher;

        public static void start(Activity activity, PickLauncher launcher, Intent intent) {
            FragmentManager manager = activity.getFragmentManager();
            PickFragment fragment = new PickFragment();
            fragment.launcher = launcher;
            // commitNow attaches the fragment at once, because a fragment that is not yet added
            // cannot start an activity for a result; AllowingStateLoss lets the pick begin even
            // after the activity's state was saved.
            manager.beginTransaction().add(fragment, PickFragment.class.getName()).commitNowAllowingStateLoss();
            try {
                // Each fragment makes exactly one request, so the request code is not checked when
                // the result comes back.
                fragment.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // With no app to handle ACTION_PICK_IMAGES, the fragment is removed and the pick
                // ends with no result instead of leaving the caller waiting.
                fragment.finish(null);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any result other than RESULT_OK, such as a cancel, counts as no data.
            finish(resultCode == Activity.RESULT_OK ? data : null);
        }

        public final void finish(Intent data) {
            PickLauncher launcher = this.launcher;
            // The launcher is taken before anything else, so a second call to finish delivers
            // nothing and does not deliver twice.
            this.launcher = null;
            // Removal is skipped when the fragment was never added or is already gone; the result
            // is delivered either way.
            if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (launcher != null) launcher.deliver(data);
        }

    }

    /**
     * Binds the photo-picker launchers to an activity (ApiClassSpec onActivityCreate, and Media's own page).
     */
    public static void registerPickLaunchers(Activity activity) {
        // Both launchers are replaced, but they keep the same static callbacks, so a listener
        // already set for a pick still receives its result.
        multiplePickLauncher = new PickLauncher(activity, true, multiplePickCallback);
        singlePickLauncher = new PickLauncher(activity, false, singlePickCallback);
    }

    /**
     * The Uris of a picker result: its clip data, else its data; empty for null.
     */
    public static ArrayList<Uri> getUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        // Clip data comes first because several selected items arrive there; the data Uri is used
        // only when there is no clip.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                // Clip items with no Uri, such as plain text, are skipped: a clip of a Uri, a text
                // and a Uri gives two entries.
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    public Media(Context context) {
        super(context);
        // The ids select the branch that MediaMethod runs for each API name.
        registerObjectArgsMethod("pickMedia", new MediaMethod(this, 0));
        registerObjectArgsMethod("saveImage", new MediaMethod(this, 1));
        // The context must be an Activity, otherwise the cast throws.
        registerPickLaunchers((Activity) context);
    }

    /**
     * A screen closed over this one took the launchers with it: they open on this screen again.
     */
    @Override
    public void onResume() {
        registerPickLaunchers((Activity) context);
    }

    /**
     * One picked item: "uri", plus "path" (a copy in the cache root, as file:///cache/...) when
     * asFile, and "data" (Base64) when asData. A part that cannot be read is left out.
     */
    public final HashMap<String, Object> toMediaItem(Uri uri, boolean asFile, boolean asData) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("uri", uri.toString());
        // When neither extra is asked for, the content is never opened and the item holds only
        // "uri".
        if (!asFile && !asData) return item;
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // A provider may return no stream; the item then keeps only "uri".
            if (input == null) return item;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole content is read into memory in 4096-byte chunks, because both the file
            // copy and the Base64 text need all of the bytes.
            for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
            bytes = output.toByteArray();
        } catch (IOException | SecurityException e) {
            return item;
        }
        if (asFile) {
            String type = context.getContentResolver().getType(uri);
            // The extension comes from the MIME type, for example "image/jpeg" gives "jpg"; an
            // unknown type gives null, and createTempFile then uses ".tmp".
            String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
            File directory = new File(context.getCacheDir(), "media");
            try {
                // The result of mkdirs is not checked; if the folder is missing, createTempFile
                // throws, which leaves the path out.
                directory.mkdirs();
                // createTempFile picks a new unique name, so repeated picks of the same Uri never
                // overwrite one another.
                File file = File.createTempFile("media_", extension != null ? "." + extension : null, directory);
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes);
                }
                item.put("path", "file:///" + ContentsManager.getInstance().toContentsPath(context, file).getPath());
            } catch (IOException e) {
                // the path is left out
            }
        }
        // NO_WRAP gives a single line with no line breaks; "data" is added even when the file copy
        // failed.
        if (asData) item.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        return item;
    }

}
