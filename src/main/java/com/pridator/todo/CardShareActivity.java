/*
 * Share screen for one card. load fetches the card by the id in the intent and reports loadDone
 * only when DataController's callback arrives. update and updateInfo then put the phrase and the
 * reason label on screen. While mCard is null the phrase view is left alone and the info is "".
 */
package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.utils.SScreen;

public class CardShareActivity extends SShareActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "CardShareActivity";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    private static final String EXTRA_CARD_ID = "EXTRA_CARD_ID";
    private Card mCard;

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_card_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SScreen.setStatusBarLightTheme(this, true);
    }

    @Override
    protected void load(LoadCallback callback) {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // A missing extra reads as 0. Any id <= 0 falls through to the base class's load.
            int id = extra.getInt(EXTRA_CARD_ID, 0);
            if (id > 0) {
                DataController.major(this).queryCard(id, card -> {
                    mCard = card;
                    if (callback != null) callback.loadDone();
                });
                // Returning here skips super.load. Completion is signalled from the query callback
                // instead.
                return;
            }
        }
        super.load(callback);
    }

    @Override
    protected void update(UpdateCallback callback) {
        if (mCard != null) {
            TextView textView = findViewById(R.id.tv_csh_phr);
            textView.setText(mCard.phr);
        }
        // The base update runs whether or not a card was found.
        super.update(callback);
    }

    @Override
    protected void updateInfo(UpdateInfoCallback callback) {
        String info = "";
        if (mCard != null) {
            info = mCard.getReasonString(this);
        }
        if (callback != null) {
            callback.doUpdate(info);
        }
    }

    /**
     * No views are hidden before sharing or restored afterwards.
     */
    @Override
    protected void hideBeforeShare() {
    }

    @Override
    protected void showAfterShare() {
    }

    /**
     * The screen is opened through the base class's startActivityForResult helper.
     */
    public static void startActivity(SActivityBase activity, int id) {
        Intent intent = new Intent(activity, CardShareActivity.class);
        intent.putExtra(EXTRA_CARD_ID, id);
        startActivityForResult(activity, intent);
    }
}
