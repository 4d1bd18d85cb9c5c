/*
 * Shows one card's phrase, with back and share buttons. The card is looked up asynchronously by
 * the id in the intent. update runs both from onResume and from the query callback, so the phrase
 * appears whichever of the two happens later. Share opens CardShareActivity for the same id.
 */
package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;

public class CardViewActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "CardViewActivity";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    private static final String EXTRA_CARD_ID = "EXTRA_CARD_ID";

    private Card mCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_cdvw_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_out_to_left);
        setContentView(R.layout.activity_card_view, 0);
        // Called after setContentView so the callback's update can find tv_cdvw_phr.
        parseIntentExtra();
        findViewById(R.id.sib_cdvw_back).setOnClickListener(v -> finish());
        findViewById(R.id.lay_cdvw_share).setOnClickListener(v -> share());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_cdvw_status_bar, R.id.lay_cdvw_navigation_bar);
        // Does nothing until the card has arrived; the query callback then calls update itself.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        if (extra != null) {
            int id = extra.getInt(EXTRA_CARD_ID, 0);
            // An id <= 0 or a missing extra starts no query, so mCard stays null.
            if (id > 0) {
                DataController.major(this).queryCard(id, card -> {
                    mCard = card;
                    update();
                });
            }
        }
    }

    private void update() {
        if (mCard != null) {
            TextView textView = findViewById(R.id.tv_cdvw_phr);
            textView.setText(mCard.phr);
        }
    }

    private void save() {

    }

    private void share() {
        // Ignored until the card has loaded, since its id is needed.
        if (mCard == null) return;
        CardShareActivity.startActivity(this, mCard.id);
    }

    /**
     * A null activity is ignored. This screen is started without a result, unlike the share
     * screen.
     */
    public static void startActivity(SActivityBase activity, int id) {
        if (activity == null) return;
        Intent intent = new Intent(activity, CardViewActivity.class);
        intent.putExtra(EXTRA_CARD_ID, id);
        activity.startActivity(intent);
    }
}
