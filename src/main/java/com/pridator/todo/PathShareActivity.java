/*
 * A share screen for one day's path, started through startActivity with the day in the intent
 * extras. update, an SShareActivityBase override, sets the date title and queries that day's
 * tasks. It then fills the list as the path page does, with a header followed by one row per
 * non-null task, and calls updateDone once the items are set. updateInfo builds a short line from
 * the number of days reported by DataController.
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

public class PathShareActivity extends SShareActivityBase {
    private static final String TAG = PathShareActivity.class.getSimpleName();
    private static final boolean DEBUG = Dbg.DEBUG && false;

    private static final String EXTRA_DEPOCH = "EXTRA_DEPOCH";

    /**
     * Stays depNull if the activity was started without the extra.
     */
    private int mDepoch = STimestamp.depNull();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SScreen.setStatusBarLightTheme(this, true);

        parseIntentExtra();
    }

    private void parseIntentExtra() {
        Bundle b = getIntent().getExtras();
        // Without extras mDepoch keeps its depNull value.
        if (b != null) {
            mDepoch = b.getInt(EXTRA_DEPOCH, STimestamp.depNull());
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_path_share;
    }

    @Override
    protected void update(UpdateCallback callback) {
        ((TextView) findViewById(R.id.tv_psh_title)).setText(STimestamp.getDepochDateString(mDepoch, false));

        DataController.major(this).queryPathTasks(mDepoch, tasks -> {
            PathListView.sToday = STimestamp.getDepoch();
            List<SListView.Item> items = new ArrayList<>();
            items.add(PathListView.newItem(mDepoch));

            if (tasks == null) {
                log("noPlansYet");
            } else {
                log("tasks size: " + tasks.size());
                log("mDepoch: " + mDepoch);

                for (QTask tsk : tasks) {
                    if (tsk == null)
                        continue;
                    items.add(PathListView.newItem(tsk, mDepoch));
                }
            }

            PathListView listPath = findViewById(R.id.slv_psh_list);
            listPath.setItems(items);

            // updateDone is signalled only after the list holds its items.
            if (callback != null) {
                callback.updateDone();
            }
        });
    }

    @Override
    protected void updateInfo(UpdateInfoCallback callback) {
        DataController.major(this).getWithYouDays(days -> {
            String info;

            // One day or fewer shows the logo text; otherwise XX in the template is replaced with
            // the count, so 5 days gives "5" in its place.
            if (days <= 1) {
                info = getString(R.string.text_logo);
            } else {
                info = getString(R.string.slib_with_you_info).replace("XX", days + "");
            }

            if (callback != null) {
                callback.doUpdate(info);
            }
        });
    }

    @Override
    protected void hideBeforeShare() {
    }

    @Override
    protected void showAfterShare() {
    }

    /**
     * Puts the day under EXTRA_DEPOCH, which parseIntentExtra reads back in onCreate.
     */
    public static void startActivity(SActivityBase activity, int depoch) {
        Intent intent = new Intent(activity, PathShareActivity.class);
        intent.putExtra(EXTRA_DEPOCH, depoch);
        startActivityForResult(activity, intent);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Dbg.log(TAG, msg);
        }
    }
}
