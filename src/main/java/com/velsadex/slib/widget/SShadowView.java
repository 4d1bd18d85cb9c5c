package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;

/**
 * A soft shadow strip: dark at the top edge, fading out downwards. It is placed under a sliding
 * panel and moved with it.
 */
public class SShadowView extends View {
    private final Paint mPaint = new Paint();
    private int mShaderHeight = -1;

    public SShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        if (h != mShaderHeight) {
            mShaderHeight = h;
            int dark = ContextCompat.getColor(getContext(), R.color.slib_widget_shadow);
            mPaint.setShader(new LinearGradient(0, 0, 0, h, dark, dark & 0x00FFFFFF, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, getWidth(), h, mPaint);
    }
}
