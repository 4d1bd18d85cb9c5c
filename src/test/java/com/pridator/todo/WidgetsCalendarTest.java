package com.pridator.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.calendar.SCalendarView;
import com.velsadex.slib.calendar.STimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsCalendarTest {
    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
    }

    private static void setToday(int month, int day) {
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, month, day, 12, 0).getTimeInMillis());
    }

    private MainActivity startMain() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.waitFor(() -> DataController.major(act).categoriesReady());
        TestUtil.settle();
        return act;
    }

    /** What a calendar draws: each text and dot with the origin of the cell it lies in. */
    private static class Drawn extends Canvas {
        final List<Object[]> texts = new ArrayList<>();
        final List<Object[]> dots = new ArrayList<>();
        private float mX, mY;
        private final ArrayList<float[]> mStack = new ArrayList<>();

        Drawn() {
            super(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        }

        @Override public int save() { mStack.add(new float[]{mX, mY}); return super.save(); }
        @Override public void restore() { float[] p = mStack.remove(mStack.size() - 1); mX = p[0]; mY = p[1]; super.restore(); }
        @Override public void translate(float dx, float dy) { mX += dx; mY += dy; super.translate(dx, dy); }
        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Object[]{text, mX, mY, x, y});
        }
        @Override public void drawCircle(float cx, float cy, float r, Paint paint) {
            dots.add(new Object[]{mX, mY, paint.getColor()});
        }
    }

    private static Drawn draw(View v) {
        Drawn c = new Drawn();
        v.draw(c);
        return c;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void explore() throws Exception {
        setToday(Calendar.DECEMBER, 15);
        System.out.println("today " + STimestamp.getDepoch() + " " + STimestamp.getDepochDateString(STimestamp.getDepoch(), true));
        MainActivity act = startMain();
        CalendarBar bar = act.findViewById(R.id.ctb_today_bar);
        SCalendarView cal = bar.findViewById(R.id.cal_cbv_calendar);
        System.out.println("cal " + cal.getWidth() + "x" + cal.getHeight());
        Drawn d = draw(cal);
        for (Object[] t : d.texts) System.out.println(java.util.Arrays.toString(t));
        for (Object[] t : d.dots) System.out.println(java.util.Arrays.toString(t));
        List<String> out = new ArrayList<>();
        texts(bar, out);
        System.out.println(out);
    }
}
