/*
 * Checks that CrashReportHelper hands the user id, typed custom keys and log lines to
 * FirebaseCrashlytics, whose instance here exposes them as the fields userId, customKeys and logs.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportHelperTest {
    @Test
    public void reportCarriesUserKeysWithTheirTypesAndLogs() {
        CrashReportHelper.setUserId("user-1");
        CrashReportHelper.setCustomKey("level", 12);
        CrashReportHelper.setCustomKey("vip", true);
        CrashReportHelper.setCustomKey("ratio", 0.5f);
        CrashReportHelper.setCustomKey("gold", 2.25);
        CrashReportHelper.setCustomKey("server", "s1");
        CrashReportHelper.log("entered battle");

        FirebaseCrashlytics report = FirebaseCrashlytics.getInstance();
        assertEquals("user-1", report.userId);
        // assertEquals compares boxed objects, so each key must keep its own type: 12 an Integer,
        // 0.5f a Float, 2.25 a Double. A widened value would not be equal.
        assertEquals(12, report.customKeys.get("level"));
        assertEquals(true, report.customKeys.get("vip"));
        assertEquals(0.5f, report.customKeys.get("ratio"));
        assertEquals(2.25, report.customKeys.get("gold"));
        assertEquals("s1", report.customKeys.get("server"));
        assertEquals(List.of("entered battle"), report.logs);
    }
}
