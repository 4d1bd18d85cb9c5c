package com.pridator.todo;

import android.os.SystemClock;
import android.text.format.DateFormat;
import org.robolectric.RuntimeEnvironment;
import com.velsadex.slib.calendar.STimestamp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FoundationsTest {
    @Test
    public void probe() {
        System.out.println("PROBE now=" + System.currentTimeMillis());
        System.out.println("PROBE set=" + SystemClock.setCurrentTimeMillis(1710000000000L) + " now=" + System.currentTimeMillis());
        System.out.println("PROBE cur=" + STimestamp.getCurEpoch() + " dep=" + STimestamp.getDepoch());
        System.out.println("PROBE set back=" + SystemClock.setCurrentTimeMillis(1000000000000L) + " now=" + System.currentTimeMillis());
        Locale.setDefault(Locale.US);
        System.out.println("PROBE 24h=" + DateFormat.is24HourFormat(RuntimeEnvironment.getApplication()));
        String p = DateFormat.getBestDateTimePattern(Locale.US, "hma");
        StringBuilder sb = new StringBuilder();
        for (char c : p.toCharArray()) sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        System.out.println("PROBE pat=" + sb + " clock=[" + STimestamp.getClockString(785, false) + "] [" + STimestamp.getClockString(785) + "]");
        System.out.println("PROBE short=" + STimestamp.getDepochShortString(19792, false) + " tz=" + TimeZone.getDefault().getID());
    }
}
