/*
 * Shows a shareable summary of one day. The depoch passed through startActivity is read from the
 * intent in onCreate. update then sets the title to that day's date and fills the list with a
 * status header and the day's tasks, and updateInfo supplies the tag line from the with-you day
 * count. Both data calls are asynchronous, and each path reports back through its callback only
 * after the list or text is set.
 */
package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends SShareActivityBase {
    private static final String TAG = "ShareActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_DEPOCH = "EXTRA_DEPOCH";

    /**
     * The day being shared, as read from EXTRA_DEPOCH; it stays 0 when the intent has no extras or
     * no such key.
     */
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
            mDepoch = extras.getInt(EXTRA_DEPOCH, 0);
        }
    }

    @Override
    protected void update(UpdateCallback callback) {
        ((TextView)findViewById(R.id.tv_psh_title)).setText(STimestamp.getDepochDateString(mDepoch, false));

        // PathListView.sToday is static, so it is refreshed here before any item in the list is
        // built.
        PathListView.sToday = STimestamp.getDepoch();

        DataController dc = DataController.major(this);
        List<SListView.Item> list = new ArrayList<>();
        PathListView slvPath = findViewById(R.id.slv_psh_list);
        // With no with-you days, the list holds only the day's header. Otherwise the day's status
        // header is inserted first and the tasks follow.
        dc.getWithYouDays(days -> {
            if (days <= 0) {
                list.add(PathListView.newItem(mDepoch));
                slvPath.setItems(list);
                callback.updateDone();
                return;
            }
            dc.queryPathTasks(mDepoch, tasks -> {
                log("list size: " + (tasks == null ? 0 : tasks.size()));
                log("mDepoch: " + mDepoch);

                list.add(PathListView.newItem(mDepoch));
                // A null task list yields just the header row, and null entries inside the list
                // are skipped.
                if (tasks != null) {
                    for (QTask tsk : tasks) {
                        if (tsk != null) list.add(PathListView.newItem(tsk, mDepoch));
                    }
                }
                slvPath.setItems(list);
                callback.updateDone();
            });
        });
    }

    @Override
    protected void updateInfo(UpdateInfoCallback callback) {
        DataController.major(this).getWithYouDays(days -> {
            // A count of 0 or 1 shows the logo text. From 2 on, the "XX" placeholder in the
            // with-you string is replaced by the count, so 5 days puts 5 in its place.
            if (days <= 1) {
                callback.doUpdate(getString(R.string.text_logo));
            } else {
                callback.doUpdate(getString(R.string.slib_with_you_info).replace("XX", "" + days));
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_path_share;
    }

    /**
     * Opens the share screen for the given day through the base class's startActivityForResult,
     * passing depoch as the extra that onCreate reads back.
     */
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
