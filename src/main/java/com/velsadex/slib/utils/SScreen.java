/*
 * Small display helpers: dp to pixel conversion, RTL detection from the default locale, and
 * status-bar icon contrast.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;

import java.util.Locale;

public class SScreen {
    public static float dpToPx(float dp) {
        // Uses the system display density, not a context's; at density 2.75, 16 dp gives 44 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp2Px(float dp) {
        return Math.round(dpToPx(dp));
    }

    public static boolean isRTL() {
        // Direction comes from the default locale, not from any view's layout direction.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * light: dark status-bar icons for a light background.
     */
    public static void setStatusBarLightTheme(Activity activity, boolean light) {
        Window window = activity.getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }
}
