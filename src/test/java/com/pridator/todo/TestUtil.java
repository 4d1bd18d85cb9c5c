package com.pridator.todo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared test plumbing: fresh singletons per test, and waiting for work posted from DataController's thread. */
final class TestUtil {
    private static final Object[][] STATICS = {
            {"com.velsadex.slib.activity.SActivityBase", "sStartedCount", 0},
            {"com.velsadex.slib.activity.SActivityBase", "sInternalPopOut", false},
            {"com.velsadex.slib.activity.SActivityBase", "sResumeCheckDue", true},
    };
    private static final String[][] SINGLETONS = {
            {"com.velsadex.slib.ad.core.SMain", "sInstance"},
            {"com.velsadex.slib.ad.business.SGoogleBilling", "sInstance"},
            {"com.pridator.todo.DataController", "sInstance"},
            {"com.pridator.todo.Params", "sInstance"},
            {"com.velsadex.slib.calendar.SStatusController", "sMajor"},
            {"com.velsadex.slib.core.SNotifyController", "sInstance"},
            {"com.velsadex.slib.platform.SDataController", "sMajor"},
            {"com.velsadex.slib.activity.SMsgDlgManager", "sMsgDlgManager"},
            {"com.velsadex.slib.business.SPayController", "sInstance"},
            {"com.velsadex.slib.business.SAdController", "sInstance"},
            {"com.velsadex.slib.android.SNotifySounds", "sInstance"},
    };

    private TestUtil() {
    }

    /** Drops the singletons of the previous test (each test has a new application and database). */
    static void reset() throws Exception {
        for (String[] s : SINGLETONS) set(s[0], s[1], null);
        for (Object[] s : STATICS) set((String) s[0], (String) s[1], s[2]);
    }

    private static void set(String cls, String field, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds (5 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Lets queued background work and its posted results finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
