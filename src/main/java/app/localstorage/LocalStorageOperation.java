package app.localstorage;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalStorageOperation implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    public final LocalStorage localStorage;
    public final int kind;

    public LocalStorageOperation(LocalStorage localStorage, int kind) {
        this.kind = kind;
        this.localStorage = localStorage;
    }

    @SuppressWarnings("resource")
    @Override public void invoke(String callbackId) {

        switch(this.kind) {
            case 0: {
                this.localStorage.fireEvent(callbackId, LocalStorage.database.keys().size());
            } break;
            case 5: {
                for (Object key : LocalStorage.database.keys()) {
                    LocalStorage.database.deleteBytes((byte[]) key);
                }
                this.localStorage.fireEvent(callbackId);
            } break;
            default: {
                // Imports the WebView's own localStorage leveldb into this storage
                File localStorageDir = null;
                Context applicationContext = this.localStorage.context;
                File dataDirectory = applicationContext.getFilesDir();
                if (dataDirectory != null) {
                    dataDirectory = dataDirectory.getParentFile();
                    if (dataDirectory != null) {
                        localStorageDir = new File(dataDirectory, "app_webview/Default/Local Storage/leveldb");
                    }
                }

                if (localStorageDir == null) {
                    this.localStorage.reportErrorCode(1000, callbackId);
                    return;
                }
                if (!localStorageDir.exists() || !localStorageDir.isDirectory()) {
                    this.localStorage.reportErrorCode(1001, callbackId);
                    return;
                }

                File tempDir = new File(applicationContext.getCacheDir(), ".local_storage_leveldb_copy");
                FileUtilities.listDeletedFiles(tempDir, false);

                ArrayList<File> copiedPaths = new ArrayList<File>();
                if (!FileUtilities.copyDirectory(copiedPaths, localStorageDir, tempDir, true, true)) {
                    copiedPaths = null;
                }

                File[] sourcePaths;
                if (copiedPaths != null) {
                    sourcePaths = new File[copiedPaths.size()];
                    copiedPaths.toArray(sourcePaths);
                } else {
                    sourcePaths = null;
                }

                if (sourcePaths == null || sourcePaths.length <= 0) {
                    this.localStorage.reportErrorCode(1002, callbackId);
                    return;
                }

                boolean supportedVersion = false;
                LevelDB webViewStorage = LevelDB.open(tempDir.getPath(), null);
                String versionString = webViewStorage.getString("VERSION");
                if (versionString != null) {
                    try {
                        int version = Integer.parseInt(versionString);
                        if (version == 1) {
                            supportedVersion = true;
                        }
                    } catch (NumberFormatException ignored) {
                        // ignore
                    }
                }

                if (!supportedVersion) {
                    webViewStorage.close();
                    this.localStorage.reportErrorCode(1003, callbackId);
                    return;
                }

                Iterator<Map.Entry<byte[], byte[]>> entries = webViewStorage.iterator();
                while (entries.hasNext()) {
                    Map.Entry<byte[], byte[]> entry = entries.next();
                    byte[] keyBytes = entry.getKey();
                    byte[] valueBytes = entry.getValue();
                    String key = new String(keyBytes);
                    if (key.startsWith("_file://" + '\u0000')) { /* key: "_file://" NUL, type byte, name  value: type byte, text; type 0 is UTF-16LE, 1 Latin-1 */
                        int keyType = keyBytes[9];
                        int keyLength = keyBytes.length - 10;
                        int keyStartOffset = 10;
                        int valueType = valueBytes[0];
                        int valueLength = valueBytes.length - 1;
                        int valueStartOffset = 1;

                        // key:"sample.test" value:"test"
                        String name = new String(keyBytes, keyStartOffset, keyLength, keyType == 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
                        String value = new String(valueBytes, valueStartOffset, valueLength, valueType == 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
                        LocalStorage.database.put(name, value);
                    }
                }
                webViewStorage.close();
                FileUtilities.listDeletedFiles(tempDir, false);
                this.localStorage.fireEvent(callbackId);
            } break;
        }
    }

    @Override public void invoke(String callbackId, JSONObject args) {
        switch(this.kind) {
            case 1: {
                int index;
                try {
                    index = JSONUtilities.getIntOptional("index", args).get();
                } catch (JSONException|NoSuchElementException e) {
                    this.localStorage.reportErrorCode(1, callbackId);
                    return;
                }
                ArrayList<byte[]> keys = LocalStorage.database.keys();
                this.localStorage.fireEvent(callbackId, index >= 0 && index < keys.size() ? new String(keys.get(index)) : null);
            } break;
            case 2: {
                String key;
                try {
                    key = JSONUtilities.getStringOptional("key", args).get();
                } catch (NoSuchElementException e) {
                    this.localStorage.reportErrorCode(1, callbackId);
                    return;
                }
                byte[] value = LocalStorage.database.get(key.getBytes());
                this.localStorage.fireEvent(callbackId, value != null ? new String(value) : null);
            } break;
            case 3: {
                String key;
                String value;
                try {
                    key = JSONUtilities.getStringOptional("key", args).get();
                    value = JSONUtilities.getStringOptional("value", args).get();
                } catch (NoSuchElementException e) {
                    this.localStorage.reportErrorCode(1, callbackId);
                    return;
                }
                LocalStorage.database.put(key, value);
                this.localStorage.fireEvent(callbackId);
            } break;
            default: {
                String key;
                try {
                    key = JSONUtilities.getStringOptional("key", args).get();
                } catch (NoSuchElementException e) {
                    this.localStorage.reportErrorCode(1, callbackId);
                    return;
                }
                LocalStorage.database.delete(key);
                this.localStorage.fireEvent(callbackId);
            } break;
        }
    }

}
