package com.velsadex.slib.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.utils.SScreen;

/**
 * Base of the stored records; subclasses encode and decode themselves as JSON with Gson, which
 * takes these fields along.
 */
public abstract class SRecord {
    public int id;
    public int usrId;
    public String flag;
    public long createdAt;
    public long updatedAt;

    public SRecord() {
        id = 0;
        usrId = 0;
        flag = "";
        createdAt = STimestamp.NULL();
        updatedAt = STimestamp.NULL();
    }

    public SRecord(SRecord src) {
        copy(src);
    }

    protected void copy(SRecord src) {
        id = src.id;
        usrId = src.usrId;
        flag = src.flag;
        createdAt = src.createdAt;
        updatedAt = src.updatedAt;
    }

    public abstract SRecord decode(String cs);

    public abstract String encode();

    /**
     * Shows the image file at path with rounded corners; a file that cannot be decoded shows
     * defResId instead (0 clears the view).
     */
    protected static void showImage(ImageView view, String path, int cornerDp, int defResId) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            showImage(view, defResId, cornerDp);
            return;
        }
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
        d.setCornerRadius(SScreen.dpToPx(cornerDp));
        view.setImageDrawable(d);
    }

    /**
     * Shows a drawable resource with rounded corners; 0 clears the view.
     */
    protected static void showImage(ImageView view, int resId, int cornerDp) {
        if (resId == 0) {
            view.setImageDrawable(null);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), resId);
        if (bitmap == null) {
            // not a bitmap (e.g. a shape drawable): shown as it is
            Drawable d = ContextCompat.getDrawable(view.getContext(), resId);
            view.setImageDrawable(d);
            return;
        }
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
        d.setCornerRadius(SScreen.dpToPx(cornerDp));
        view.setImageDrawable(d);
    }
}
