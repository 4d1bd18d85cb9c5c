/*
 * Puts a subclass layout inside a shared frame that has close, share and info views. After
 * creation it runs load, update and updateInfo as a chain of callbacks, and the last one writes
 * the info text and shows the share button. Sharing draws the capture view into a bitmap, with
 * hideBeforeShare and showAfterShare around the draw. It writes the bitmap as a PNG in the cache
 * directory, offers it through a FileProvider URI in the system chooser, and finishes with
 * RESULT_OK. Close finishes with RESULT_CANCELED.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velsadex.slib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen that shows a subclass's content with an info line and shares both as a PNG picture.
 * Subclasses fill their views in load, update and updateInfo, which run in that order.
 */
public abstract class SShareActivityBase extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SShareActivityBase";

    // Must match the FileProvider authority in the manifest: <package>.slib.fileprovider
    private static final String AUTHORITY_SUFFIX = ".slib.fileprovider";
    private static final String SHARE_DIR = "slib_share";
    private static final String SHARE_FILE = "share.png";

    public interface LoadCallback {
        void loadDone();
    }

    public interface UpdateCallback {
        void updateDone();
    }

    public interface UpdateInfoCallback {
        void doUpdate(String info);
    }

    private View mShareBtn;

    protected abstract int getLayoutRes();

    protected abstract void hideBeforeShare();

    protected abstract void showAfterShare();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_share_activity, R.id.slib_share_lay_main);

        ViewGroup content = findViewById(R.id.slib_share_lay_content);
        // The subclass layout is attached into the content container, so its views can be found
        // with findViewById from onCreate on.
        getLayoutInflater().inflate(getLayoutRes(), content, true);

        findViewById(R.id.slib_share_tv_close).setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        // The share button shows only once loading has ended.
        mShareBtn = findViewById(R.id.slib_share_tv_share);
        mShareBtn.setVisibility(View.INVISIBLE);
        mShareBtn.setOnClickListener(v -> share());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Started after the subclass's onCreate, which may still read its intent extras.
        load(() -> update(() -> updateInfo(info -> {
            TextView tv = findViewById(R.id.slib_share_tv_info);
            tv.setText(info);
            mShareBtn.setVisibility(View.VISIBLE);
        })));
    }

    protected void load(LoadCallback callback) {
        if (callback != null) {
            callback.loadDone();
        }
    }

    protected void update(UpdateCallback callback) {
        if (callback != null) {
            callback.updateDone();
        }
    }

    protected void updateInfo(UpdateInfoCallback callback) {
        if (callback != null) {
            callback.doUpdate("");
        }
    }

    private void share() {
        View v = findViewById(R.id.slib_share_lay_capture);

        // The hide and show calls surround only the draw, so views the subclass hides are missing
        // from the picture but are back before the file is written.
        hideBeforeShare();
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        showAfterShare();

        File dir = new File(getCacheDir(), SHARE_DIR);
        dir.mkdirs();
        // The file name is fixed, so each share overwrites the previous picture.
        File file = new File(dir, SHARE_FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "share: " + e);
            return;
        } finally {
            // The bitmap is recycled on success and on failure; after an IOException the method
            // returns without opening the chooser or finishing.
            bmp.recycle();
        }
        log("share: " + file.length() + " bytes");

        Uri uri = FileProvider.getUriForFile(this, getPackageName() + AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The URI also goes into the clip data so that FLAG_GRANT_READ_URI_PERMISSION gives the
        // receiving app read access to it.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.slib_share_to)));

        // RESULT_OK is set as soon as the chooser opens, whether or not the user picks a target.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public static void startActivityForResult(SActivityBase activity, Intent intent) {
        activity.startActivityForResult(intent, null);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
