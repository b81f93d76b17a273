/*
 * Holds the shared state for push messaging: three synchronized listener lists and a LevelDB
 * database. The database is opened in onCreate under the app's no-backup files directory and
 * closed in onDestroy. Every access to database goes through lock, which MessagingReceiver also
 * takes before storing a received message. The nested interfaces are the callbacks that
 * MessagingReceiver and MessagingService walk.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public class FirebaseMessagingPlugin implements IPluginBase {
    //region method
    public interface OnGetTokenListener {
        void onToken(String token, Exception e);
    }

    public interface OnCompleteListener {
        void onComplete (Exception e);
    }

    public interface OnNewTokenListener {
        void onNewToken(String token);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(
                final String notificationId,
                final HashMap payload);
    }

    public interface OnDeletedMessagesListener {
        void onDeletedMessages ();
    }
    //endregion

    //region method override
    @Override
    public final void
    onCreate (BaseApplication application) {
        LevelDB.Options options = new LevelDB.Options(true);
        File noBackupDir = application.getNoBackupFilesDir();
        // The no-backup files directory is excluded from Android's automatic backups, so stored
        // messages stay on the device.
        File databaseDir = new File(noBackupDir, "databases/plugin_firebase_messaging/leveldb");
        if (!databaseDir.exists()) {
            databaseDir.mkdirs();
        }
        // database is swapped under lock, so a writer holding the same lock sees either null or an
        // opened database.
        synchronized (this.lock) {
            this.database = LevelDB.open(databaseDir.getPath(), options);
        }
    }

    @Override
    public final void onDestroy (BaseApplication application) {
        synchronized (this.lock) {
            // Setting null after close makes writers skip storing instead of writing to a closed
            // database.
            if (this.database != null) {
                this.database.close();
                this.database = null;
            }
        }
    }

    @Override
    public final void onReset() {
    }
    //endregion

    //region field
    public final List newTokenListeners;
    public final List messageReceivedListeners;
    public final List deletedMessagesListeners;
    public LevelDB database;
    public final Object lock;

    public FirebaseMessagingPlugin() {
        // These are synchronized wrappers; callers that iterate them also lock the list itself, as
        // MessagingReceiver and MessagingService do.
        this.newTokenListeners = Collections.synchronizedList(new ArrayList());
        this.messageReceivedListeners = Collections.synchronizedList(new ArrayList());
        this.deletedMessagesListeners = Collections.synchronizedList(new ArrayList());
        this.lock = new Object();
    }
    //endregion
}
