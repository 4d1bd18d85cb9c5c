package com.pridator.todo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.settle();
        main.findViewById(R.id.lay_main_tab2).performClick();
        TestUtil.settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        String s = indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + " ");
        }
    }
}
