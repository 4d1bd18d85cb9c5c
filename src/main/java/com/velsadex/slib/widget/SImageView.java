/*
 * ImageView with a switch that desaturates the image through a colour filter.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can show its image in grey scale.
 */
public class SImageView extends ImageView {
    public SImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGrayscaleMode(boolean grayscale) {
        if (grayscale) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 maps every colour to its grey level.
            matrix.setSaturation(0f);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            // Turning the mode off removes any colour filter, including one set by other code.
            clearColorFilter();
        }
    }
}
