/*
 * Stores pending log records in a local SQLite database through one helper instance per process.
 * Two tables share the same columns; each method uses the backup table when isSensitive is true
 * and the cache table otherwise. Records are encrypted on save and decrypted in getLogs, which
 * pages only rows whose flag is 0. updateLogFlag can set the flag to 1 to hide rows from later
 * pages, removeLog deletes rows by key, and resetFlag sets every row in both tables back to 0. All
 * access goes through one cached writable connection.
 */
package io.fennemex.oversea.datacoll.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import io.fennemex.oversea.datacoll.data.LogTo;
import io.fennemex.oversea.datacoll.util.LogUtil;
import io.fennemex.oversea.security.FennemexCodecUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DbHelper extends SQLiteOpenHelper {
    public static final String CACHE_LOG_TAB_NAME = "cacheLogs";
    public static final String BACKUP_LOG_TAB_NAME = "backupLogs";

    private SQLiteDatabase db;
    private Context context;

    private static final String DB_NAME = "DataColl.db";
    private static final int VERSION = 1;
    private static volatile DbHelper INSTANCE = null;

    /**
     * Synchronized lazy creation; holding the application context keeps no short-lived Context
     * alive.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DbHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // logkey is the primary key, so a second record with the same key cannot be added; flag 0
        // marks a row that getLogs may return.
        String cacheLogsSql = "CREATE TABLE IF NOT EXISTS" + " " + CACHE_LOG_TAB_NAME + "(logkey INTEGER PRIMARY KEY, arcT INTEGER, logs TEXT, flag INTEGER)";
        db.execSQL(cacheLogsSql);
        String backupLogsSql = "CREATE TABLE IF NOT EXISTS" + " " + BACKUP_LOG_TAB_NAME + "(logkey INTEGER PRIMARY KEY, arcT INTEGER, logs TEXT, flag INTEGER)";
        db.execSQL(backupLogsSql);

        LogUtil.d("onCreate", "创建表");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    /**
     * Reuses the cached connection and only reopens it once it has been closed.
     */
    private SQLiteDatabase getDb() {
        if (db == null || !db.isOpen()){
            db = getWritableDatabase();
        }
        return db;
    }

    public void exeSql(String sql) {
        if (TextUtils.isEmpty(sql)) {
            LogUtil.e("DbHelper", "执行sql失败，sql为空");
            return;
        }

        getDb().execSQL(sql);
    }

    //获取当前排队的日志条数
    public int getLogCount(boolean isSensitive) {
        // Counts every row of the table whatever its flag; any query failure yields 0.
        String tab = isSensitive ? BACKUP_LOG_TAB_NAME : CACHE_LOG_TAB_NAME;
        String query = String.format("SELECT rowid FROM %s", tab);
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getDb().rawQuery(query, null);
            count = cursor.getCount();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    public void saveLog(boolean isSensitive, LogTo log) {
        // Encryption mode 2 here must match the decrypt call in getLogs, or stored rows cannot be
        // read back.
        String logs = FennemexCodecUtil.encrypt(2, log.log);
        ContentValues values = new ContentValues();
        values.put("logkey", log.key);
        values.put("logs", logs);
        values.put("arcT", log.time);
        values.put("flag", 0);

        String tab = isSensitive ? BACKUP_LOG_TAB_NAME : CACHE_LOG_TAB_NAME;
        // insert does not throw on a duplicate logkey; it returns -1 and the existing row stays.
        getDb().insert(tab, null, values);
    }

    /**
     * All inserts share one transaction, so an exception from encryption or the database rolls
     * back the whole batch, while a duplicate key only skips that row.
     */
    public void saveLog(boolean isSensitive, List<LogTo> logs) {
        try {
            getDb().beginTransaction();
            String tab = isSensitive ? BACKUP_LOG_TAB_NAME : CACHE_LOG_TAB_NAME;

            for (LogTo log : logs) {
                String data = FennemexCodecUtil.encrypt(2, log.log);

                ContentValues values = new ContentValues();
                values.put("logkey", log.key);
                values.put("logs", data);
                values.put("arcT", log.time);
                values.put("flag", 0);

                getDb().insert(tab, null, values);
            }
            getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getDb().endTransaction();
        }
    }

    //修改发送标识
    public void updateLogFlag(boolean isSensitive, List<LogTo> logs, int flag) {
        // Only 0 and 1 are accepted; any other value leaves the table untouched.
        if (flag != 0 && flag != 1) {
            Log.d("updateLogFlag", "更新标志失败，flag错误");
            return;
        }

        try {
            getDb().beginTransaction();
            String tab = isSensitive ? BACKUP_LOG_TAB_NAME : CACHE_LOG_TAB_NAME;

            for (LogTo log : logs) {
                ContentValues values = new ContentValues();
                values.put("flag", flag);

                // Rows are matched by key one at a time; a key that is not present changes
                // nothing.
                getDb().update(tab, values, "logkey=?", new String[]{String.valueOf(log.key)});
            }
            getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getDb().endTransaction();
        }
    }

    //重置发送标识
    public void resetFlag() {
        try {
            getDb().beginTransaction();
            // Both tables are reset in one transaction, so either both updates apply or neither
            // does.
            getDb().execSQL("UPDATE" + " " + BACKUP_LOG_TAB_NAME + " " + "SET flag=0");
            getDb().execSQL("UPDATE" + " " + CACHE_LOG_TAB_NAME + " " + "SET flag=0");

            getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getDb().endTransaction();
        }
    }

    public void removeLog(boolean isSensitive, List<LogTo> logs) {
        try {
            getDb().beginTransaction();
            String tab = isSensitive ? BACKUP_LOG_TAB_NAME : CACHE_LOG_TAB_NAME;

            // The set drops duplicate keys; each key is quoted and joined into an IN list, so keys
            // 5 and 7 give IN ('5','7').
            Set<String> keys = new LinkedHashSet<>();
            for (LogTo log : logs) {
                keys.add("'" + log.key + "'");
            }
            // logKey matches the logkey column because SQLite column names ignore case.
            String sql = "DELETE FROM" + " " + tab + " " + "WHERE logKey" + " " + "IN" + " " + "(" + TextUtils.join(",", keys) + ")";

            getDb().execSQL(sql);
            getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getDb().endTransaction();
        }
    }

    public List<LogTo> getLogs(boolean isSensitive, int page, int pageRows) {
        // Pages start at 1; invalid input returns null rather than an empty list.
        if (page < 1 || pageRows < 1) {
            LogUtil.d("getLogs", "页码或数量小于1");
            return null;
        }

        Cursor cursor = null;
        List<LogTo> logs = null;
        String tab = isSensitive ? BACKUP_LOG_TAB_NAME : CACHE_LOG_TAB_NAME;
        // The offset is (page - 1) * pageRows counted among flag-0 rows; page 3 with 20 rows gives
        // LIMIT 40, 20, which is rows 41 to 60.
        String sql = "SELECT * FROM" + " " + tab + " " + "WHERE flag" + "=" + 0 + " " + "LIMIT" + " " + (page - 1) * pageRows + ", " + pageRows;

        try {
            cursor = getDb().rawQuery(sql, null);
            // The list is created only after rawQuery succeeds, so a failed query returns null,
            // while a failure during reading returns the rows read so far.
            logs = new ArrayList<>();
            int logkeyId = cursor.getColumnIndex("logkey");
            int timeId = cursor.getColumnIndex("arcT");
            int logsId = cursor.getColumnIndex("logs");

            while (cursor.moveToNext()) {
                LogTo log = new LogTo();
                log.key = cursor.getLong(logkeyId);
                log.time = cursor.getLong(timeId);

                String data = cursor.getString(logsId);
                log.log = FennemexCodecUtil.decrypt(2,data);
                logs.add(log);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return logs;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
