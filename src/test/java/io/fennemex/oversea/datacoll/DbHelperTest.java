/*
 * Robolectric tests of DbHelper. Logs go into two separate stores chosen by the boolean argument
 * and are kept encrypted. They are read back in pages ordered by key, and can be flagged,
 * unflagged and removed; raw SQL can also be run. Each test first clears the singleton so
 * getInstance builds a new helper.
 */
package io.fennemex.oversea.datacoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import io.fennemex.oversea.datacoll.data.LogTo;
import io.fennemex.oversea.datacoll.db.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private DbHelper db;

    /** The singleton is per process: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        // INSTANCE is private and static, so only reflection can clear it between tests.
        Field f = DbHelper.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static LogTo log(long key, String text) {
        LogTo log = new LogTo();
        log.key = key;
        // time is derived from the key, so key 1 must read back with time 1001.
        log.time = 1000 + key;
        log.log = text;
        return log;
    }

    private static List<LogTo> logs(long... keys) {
        List<LogTo> list = new ArrayList<>();
        for (long key : keys) list.add(log(key, "event " + key));
        return list;
    }

    private static List<Long> keys(List<LogTo> logs) {
        List<Long> keys = new ArrayList<>();
        for (LogTo log : logs) keys.add(log.key);
        return keys;
    }

    @Test
    public void savesEncryptedOneAndBatchSkippingDuplicates() {
        db.saveLog(false, log(1, "登录成功 login ok"));
        // The batch repeats key 1; the count of 3 and the text read back show the duplicate is
        // dropped and the first row kept.
        db.saveLog(false, List.of(log(2, "two"), log(1, "duplicate"), log(3, "three")));
        db.saveLog(true, log(9, "sensitive"));

        assertEquals(3, db.getLogCount(false));
        assertEquals(1, db.getLogCount(true));
        // Reads the stored column directly: it must not hold the plain text, while getLogs returns
        // it decoded.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT logs FROM cacheLogs WHERE logkey=?", new String[]{"1"})) {
            c.moveToFirst();
            assertNotEquals("登录成功 login ok", c.getString(0));
        }
        List<LogTo> read = db.getLogs(false, 1, 10);
        assertEquals(List.of(1L, 2L, 3L), keys(read));
        assertEquals("登录成功 login ok", read.get(0).log);
        assertEquals(1001, read.get(0).time);
        assertEquals("sensitive", db.getLogs(true, 1, 10).get(0).log);
    }

    @Test
    public void pagesOverUnflaggedRowsAndFlagsReset() {
        db.saveLog(false, logs(1, 2, 3, 4, 5));
        db.saveLog(true, logs(7, 8));

        // Page 2 of size 2 over keys 1 to 5 holds keys 3 and 4; page 0 gives null.
        assertEquals(List.of(3L, 4L), keys(db.getLogs(false, 2, 2)));
        assertNull(db.getLogs(false, 0, 2));

        // Flag 1 hides rows from getLogs, yet getLogCount still counts all five.
        db.updateLogFlag(false, logs(1, 2), 1);
        db.updateLogFlag(true, logs(7), 1);
        assertEquals(List.of(3L, 4L, 5L), keys(db.getLogs(false, 1, 10)));
        assertEquals(5, db.getLogCount(false));

        // Flag 2 on key 3 does not hide it.
        db.updateLogFlag(false, logs(3), 2);
        assertEquals(List.of(3L, 4L, 5L), keys(db.getLogs(false, 1, 10)));

        // resetFlag clears flags in both stores: all five rows return, and key 7 is back beside
        // key 8.
        db.resetFlag();
        assertEquals(5, db.getLogs(false, 1, 10).size());
        assertEquals(List.of(7L, 8L), keys(db.getLogs(true, 1, 10)));
    }

    @Test
    public void removesGivenKeysOnly() {
        db.saveLog(false, logs(1, 2, 3));
        // The same key may exist in both stores; removing it from one leaves the other.
        db.saveLog(true, logs(1));
        db.removeLog(false, logs(1, 3));
        assertEquals(List.of(2L), keys(db.getLogs(false, 1, 10)));
        assertEquals(1, db.getLogCount(true));
    }

    @Test
    public void runsSql() {
        db.saveLog(false, logs(1, 2));
        db.exeSql("DELETE FROM cacheLogs WHERE logkey = 1");
        // An empty statement must run without throwing.
        db.exeSql("");
        assertEquals(List.of(2L), keys(db.getLogs(false, 1, 10)));
    }
}
