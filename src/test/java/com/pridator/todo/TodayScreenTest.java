package com.pridator.todo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.calendar.STimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TodayScreenTest {
    private MainActivity act;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.waitFor(() -> DataController.major(act).categoriesReady());
        frames();
    }

    @Test
    public void todayListGroupsByCategory() throws Exception {
        add("Run", 1, 1);
        add("Report", 0, 0);
        frames();
        for (String s : texts(act.findViewById(R.id.slv_today_list))) System.out.println("T: " + s);
    }

    private void frames() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            TestUtil.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Category cat(int pattern) {
        for (Category c : DataController.major(act).getCategories(true)) if (c.pattern == pattern) return c;
        return null;
    }

    private QPlan add(String title, int pattern, int repeat) throws Exception {
        QPlan p = new QPlan();
        p.title = title;
        p.category = cat(pattern);
        p.icon = 3;
        p.setColor(2);
        p.begin = STimestamp.getDepoch();
        p.end = p.begin;
        p.repeat = repeat;
        p.repeatVal = repeat;
        p.remind = false;
        boolean[] done = {false};
        DataController.major(act).addPlan(p, () -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
        return p;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
