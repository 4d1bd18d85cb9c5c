/*
 * Builds the store web URL for this package, renders it with zxing as a QR bitmap, and shows it
 * together with the URL text. A share button is added only when the app label is a string
 * resource.
 */
package com.velsadex.slib.dialog;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SNet;

/** A QR code of the app's store page for a friend to scan, with a share button. */
public class SQrCodeDlg {
    private static final int QR_SIZE_PX = 480;

    public static void showDialog(SActivityBase activity) {
        if (activity == null || activity.isFinishing()) return;
        String url = SNet.marketWebUrl(activity.getPackageName());
        View view = View.inflate(activity, R.layout.slib_me_qr_code, null);
        ImageView iv = view.findViewById(R.id.slib_me_iv_qr_code);
        TextView tv = view.findViewById(R.id.slib_me_tv_qr_url);
        tv.setText(url);
        // On an encoding error the image view gets no bitmap, but the URL text and the dialog
        // still show.
        Bitmap bmp = qrBitmap(url, QR_SIZE_PX);
        if (bmp != null) {
            iv.setImageBitmap(bmp);
        }
        // labelRes is 0 when the manifest label is not a resource, so there is no id to pass to
        // shareApp.
        int appNameResId = activity.getApplicationInfo().labelRes;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_me_qr_title)
                .setView(view)
                .setNegativeButton(R.string.slib_me_close, null);
        if (appNameResId != 0) {
            builder.setPositiveButton(R.string.slib_me_share, (d, w) -> SShare.shareApp(activity, appNameResId));
        }
        builder.show();
    }

    private static Bitmap qrBitmap(String text, int size) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // Pixels are row-major: for size 480, module (x 2, y 1) lands at 1 * 480 + 2 = 482.
            int[] px = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // A set bit is a dark module.
                    px[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // The bitmap is built from the full int array in one call instead of pixel by pixel.
            return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
