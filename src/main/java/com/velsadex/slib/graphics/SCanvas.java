/*
 * Static pass-through to Canvas.saveLayer with explicit bounds and paint, returning the save count
 * for restoreToCount.
 */
package com.velsadex.slib.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

public class SCanvas {
    public static int saveLayer(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        return canvas.saveLayer(left, top, right, bottom, paint);
    }
}
