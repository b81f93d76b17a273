package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import android.content.Context;

import app.localstorage.LocalStorageOperation;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocalStorage extends ApiExecutor {

    /**
     * Static, so one LevelDB handle is shared by every LocalStorage instance.
     */
    public static LevelDB database;

    public LocalStorage(Context context) {
        super(context);
        // The number given to each LocalStorageOperation selects what it does. Each name must keep
        // its number, and registering as no-arg or object-arg decides which invoke receives the
        // call.
        registerNoArgMethod("getLength", new LocalStorageOperation(this, 0));
        registerObjectArgsMethod("getKey", new LocalStorageOperation(this, 1));
        registerObjectArgsMethod("getItem", new LocalStorageOperation(this, 2));
        registerObjectArgsMethod("setItem", new LocalStorageOperation(this, 3));
        registerObjectArgsMethod("removeItem", new LocalStorageOperation(this, 4));
        registerNoArgMethod("clear", new LocalStorageOperation(this, 5));
        registerNoArgMethod("migrate", new LocalStorageOperation(this, 6));
    }
}
