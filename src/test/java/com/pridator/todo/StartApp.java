/*
 * Runs the app end to end as a single Robolectric test and prints what MainActivity ends up
 * showing. It builds LaunchActivity from a launcher intent and reads the intent that activity
 * started. It builds MainActivity from that same intent, lets the main looper drain for about two
 * seconds, then walks the decor view tree printing each visible non-empty text. When the
 * robolectric.graphicsMode property is NATIVE, the tree is also measured, laid out and drawn into
 * a bitmap at a fixed 1080 by 1920 size.
 */
package com.pridator.todo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The program's start on this host (README): launches LaunchActivity with the launcher intent, follows it to
 * MainActivity and prints what the screen shows; with -Drobolectric.graphicsMode=NATIVE it also writes
 * target/screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Idling runs any work LaunchActivity posted during setup, so a deferred startActivity is
        // recorded before getNextStartedActivity reads it; with nothing started, next is null and
        // getComponent throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launch).getNextStartedActivity();
        System.out.println("LaunchActivity started: " + next.getComponent().getClassName());
        // MainActivity is built from the captured intent itself, so it receives whatever extras
        // LaunchActivity put into it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Twenty rounds of a 100 ms real sleep followed by an idle give background threads about
        // two seconds to post their results to the main looper before the screen is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = main.getWindow().getDecorView();
        System.out.println("MainActivity shows:");
        print(root, "  ");
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // Exact specs force a full measure and layout pass; without it the views keep zero
            // size and draw nothing into the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The path is relative to the working directory, and FileOutputStream throws if no
            // target directory exists there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        }
    }

    /**
     * Depth-first walk that skips a view and its whole subtree unless it is VISIBLE. The indent is
     * passed down unchanged, so the output is flat, in tree order.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
