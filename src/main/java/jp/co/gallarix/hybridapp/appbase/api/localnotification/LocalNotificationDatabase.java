/*
 * Keeps local notification schedules in a SQLite Schedule table keyed by a unique alert_id, and
 * can delete one row, list all ids, or read one row as a ScheduleInfo. Each method opens the
 * database through the shared OpenHelper and closes it in finally, so no connection outlives a
 * call. SQLite errors are swallowed, so callers see false or null rather than an exception.
 * OpenHelper creates the table at version 1 and rejects any other target version.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

final class LocalNotificationDatabase {

    /**
     * Made once per instance; every query method closes the database it gets from here.
     */
    public final OpenHelper helper;

    public LocalNotificationDatabase(@NonNull Context context) {
        this.helper = new OpenHelper(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
    }

    /**
     * ローカル通知を削除する.
     *
     * @param alertId アラートID
     * @return 成否
     */
    public boolean removeSchedule(String alertId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Stays -1 if delete throws, so the method returns false both for an error and for an id
        // with no row.
        int count = -1;
        // The delete commits only if setTransactionSuccessful ran; otherwise endTransaction rolls
        // it back.
        db.beginTransaction();
        try {
            count = db.delete(Constants.TABLE_SCHEDULE, "alert_id = ?", new String[] {alertId});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // not process
        } finally {
            db.endTransaction();
            db.close();
        }
        return count > 0;
    }

    public String[] getAllAlertIds() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Stays null, not an empty array, when there are no rows or the query fails, so callers
        // must check for null.
        String[] alertIds = null;
        try {
            Cursor c = db.query(Constants.TABLE_SCHEDULE, new String[] {"alert_id"}, null, null, null, null, null);
            if (null != c) {
                List<String> idList = new ArrayList<>();
                while (c.moveToNext()) {
                    idList.add(c.getString(c.getColumnIndex("alert_id")));
                }
                c.close();
                if (!idList.isEmpty()) {
                    int size = idList.size();
                    alertIds = new String[size];
                    for (int i = 0; i < size; i++) {
                        alertIds[i] = idList.get(i);
                    }
                }
            }
        } catch (SQLiteException e) {
            // not process
        } finally {
            db.close();
        }
        return alertIds;
    }

    public LocalNotificationScheduler.ScheduleInfo getScheduleInfo(String alertId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        LocalNotificationScheduler.ScheduleInfo info = null;
        try {
            // Only the first matching row is read; alert_id is UNIQUE, so at most one row matches.
            Cursor c = db.query(Constants.TABLE_SCHEDULE,
                    new String[]{"_id", "alert_id", "alert_title", "alert_subtitle", "alert_body", "alert_action", "uri", "fire_date", "badge", "interval", "channel_id", "created", "updated"},
                    "alert_id = ?", new String[] {alertId}, null, null, null);
            if (null != c) {
                if (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    String title = c.getString(c.getColumnIndex("alert_title"));
                    String subTitle = c.getString(c.getColumnIndex("alert_subtitle"));
                    String body = c.getString(c.getColumnIndex("alert_body"));
                    String action = c.getString(c.getColumnIndex("alert_action"));
                    String uri = c.getString(c.getColumnIndex("uri"));
                    long fireDate = c.getLong(c.getColumnIndex("fire_date"));
                    int badge = c.getInt(c.getColumnIndex("badge"));
                    String intervalKey = c.getString(c.getColumnIndex("interval"));
                    String channelId = c.getString(c.getColumnIndex("channel_id"));
                    long created = c.getLong(c.getColumnIndex("created"));
                    long updated = c.getLong(c.getColumnIndex("updated"));
                    // A stored null uri stays null. An interval key that fromKey does not know
                    // throws IllegalArgumentException, and the SQLiteException handler does not
                    // catch it, so it reaches the caller.
                    info = new LocalNotificationScheduler.ScheduleInfo(title, subTitle, body,
                            uri != null ? Uri.parse(uri) : null, fireDate, LocalNotificationScheduler.RepeatInterval.fromKey(intervalKey),
                            channelId);
                }
                c.close();
            }
        } catch (SQLiteException e) {
            // not process
        } finally {
            db.close();
        }
        return info;

    }

    /**
     * The file name, version and table name used by the helper and the queries;
     * LocalNotificationScheduler checks for the same file name as a literal.
     */
    private static final class Constants {

        /** データベースファイル名. */
        private static final String DATABASE_NAME = "api_local_notification.db";

        /** データベースバージョン. */
        private static final int DATABASE_VERSION = 1;

        /** アラームスケジュールテーブル名. */
        private static final String TABLE_SCHEDULE = "Schedule";

        private Constants() {
            // not process
        }
    }

    public final class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            // For a new database the start is taken as version 0 and the table below as version 1,
            // so validateUpgrade(0, 1) passes.
            int newVersion = -1;
            int oldVersion = 0;
            // テーブル作成
            {
                // ver1
                newVersion = 1;
            }
            sql.append("CREATE TABLE IF NOT EXISTS " + Constants.TABLE_SCHEDULE + " (");
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
            // UNIQUE on alert_id is what lets lookups by id return at most one row.
            sql.append(", alert_id TEXT NOT NULL UNIQUE");
            sql.append(", alert_title TEXT");
            sql.append(", alert_subtitle TEXT");
            sql.append(", alert_body TEXT NOT NULL");
            sql.append(", alert_action TEXT");
            sql.append(", uri TEXT");
            sql.append(", fire_date INTEGER NOT NULL");
            sql.append(", badge INTEGER");
            sql.append(", interval TEXT");
            sql.append(", channel_id TEXT NOT NULL");
            sql.append(", created INTEGER NOT NULL");
            sql.append(", updated INTEGER NOT NULL");
            sql.append(");");
            db.execSQL(sql.toString());
            validateUpgrade(oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // With DATABASE_VERSION at 1, any call that targets another version throws.
            validateUpgrade(oldVersion, newVersion);
        }

        /**
         * バージョンの更新チェックを行う.
         *
         * @param oldVersion "旧"バージョン
         * @param newVersion "新"バージョン
         */
        public void validateUpgrade(int oldVersion, int newVersion) {
            // 最新バージョン = 1
            if (Constants.DATABASE_VERSION != newVersion) {
                // Example: a request to go to version 2 throws here, because only version 1 is
                // accepted.
                throw new IllegalArgumentException(
                        String.format("Illegal upgrade request. got %d, expected %d",
                                newVersion, Constants.DATABASE_VERSION));
            }
            if (oldVersion > newVersion) {
                // ダウングレードは不許可
                throw new IllegalArgumentException(
                        String.format("Illegal upgrade request. cannot downgrade from %d to %d.",
                                oldVersion, newVersion));
            }
        }
    }
}
