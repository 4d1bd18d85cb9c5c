package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Share screen for a single day. The depoch comes from EXTRA_DEPOCH, and the screen lists that
 * day's path tasks under a status header.
 */
public class ShareActivity extends SShareActivityBase {
    private static final String TAG = "ShareActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_DEPOCH = "EXTRA_DEPOCH";

    private int mDepoch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SScreen.setStatusBarLightTheme(this, true);

        parseIntentExtra();
    }

    @Override
    protected void hideBeforeShare() {

    }

    @Override
    protected void showAfterShare() {

    }

    private void parseIntentExtra() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the extra is missing, mDepoch stays 0.
            mDepoch = extras.getInt(EXTRA_DEPOCH, 0);
        }
    }

    @Override
    protected void update() {
        ((TextView)findViewById(R.id.tv_psh_title)).setText(QTask.getDepochString(this, mDepoch, false));

        // PathItem.sToday is static, so it is refreshed here before any PathItem in the list is
        // built.
        PathItem.sToday = SDateTime.getDepoch(0);

        DataController dc = DataController.getInstance(this);
        List<PathItem> list;
        SListView slvPath = findViewById(R.id.slv_psh_list);
        // With no with-you days, the list holds only a header with status 0. Otherwise the day's
        // status header is inserted first and an empty PathItem is appended last.
        if (dc.getWithYouDays() <= 0) {
            list = new ArrayList<>();
            list.add(new PathItem(mDepoch, 0));
        } else {
            list = dc.getPathTasks(mDepoch);
            log("list size: " + list.size());
            log("mDepoch: " + mDepoch);

            StatusController sc = StatusController.getInstance();
            int status = sc.getDayStatus(this, mDepoch);
            list.add(0, new PathItem(mDepoch, status));
            list.add(new PathItem());
        }
        slvPath.init(list, PathItem.getLayoutResMap());
    }

    @Override
    protected String getInfoString() {
        final int ds = DataController.getInstance(this).getWithYouDays();
        // One day or fewer shows the logo text. Otherwise "XX" in the template is replaced by the
        // count, so 12 days gives "12".
        if (ds <= 1) {
            return getString(R.string.text_logo);
        } else {
            return getString(R.string.slib_with_you_info).replace("XX", "" + ds);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_path_share;
    }

    public static void startActivity(SActivityBase activity, int depoch) {
        final Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra(EXTRA_DEPOCH, depoch);
        startActivityForResult(activity, intent);
    }

    private static void log(String msg) {
        if (DEBUG) {
            LogFile.Logd(TAG, msg);
        }
    }
}
