package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import android.content.Context;

import app.localstorage.LocalStorageOperation;

import java.io.File;

import jp.co.gallarix.hybridapp.BundledProperties;
import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocalStorage extends ApiExecutor {

    /**
     * Static, so one LevelDB handle is shared by every LocalStorage instance.
     */
    public static LevelDB database;

    /**
     * The instance the application's create and terminate hooks use to open and close the
     * database; it serves no page.
     */
    public static final class InstanceHolder {
        public static final LocalStorage INSTANCE = new LocalStorage(null);
    }

    public static LocalStorage getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Opens the database in the app's files folder and writes the bundled initial items: a
     * persistent item only when its key is absent, the others at every start.
     */
    public final synchronized void prepare(Context context) {
        if (database != null) return;
        database = LevelDB.open(new File(context.getFilesDir(), "localstorage").getPath(), new LevelDB.Options(true));
        BundledProperties.LocalStorageInitialItem[] items = BundledProperties.getInstance().getLocalStorageInitialItems();
        if (items == null) return;
        for (BundledProperties.LocalStorageInitialItem item : items) {
            if (!item.persistent || database.getString(item.name) == null) database.put(item.name, item.value);
        }
    }

    public final synchronized void release() {
        if (database == null) return;
        database.close();
        database = null;
    }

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
