/*
 * Shows every card in a CardGridView and opens CardViewActivity when one is tapped. On each resume
 * it first fetches the day count, then gives the grid cardListLoad, which queries cards page by
 * page. mDays and mCardsTotal fill the hint text shown once a page comes back empty.
 */
package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.list.SListView;

import java.util.ArrayList;
import java.util.List;

public class CardsActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "CardsActivity";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    private int mDays;
    /**
     * Running number of cards loaded so far: reset by the page at start 0 and increased by each
     * later page.
     */
    private int mCardsTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_card_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_out_to_left);
        setContentView(R.layout.activity_cards, R.id.cards_main_view);
        findViewById(R.id.sib_card_back).setOnClickListener(v -> finish());

        CardGridView gridView = findViewById(R.id.slv_card_list);
        // The tap gives back the ItemData stored by cardListLoad, which carries the card to open.
        gridView.setItemClickCallback((i, item) -> {
            CardGridView.ItemData data = CardGridView.getData(item);
            if (data != null) openCardViewActivity(data.card);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    private void update() {
        DataController.major(this).getWithYouDays(days -> {
            mDays = days;
            CardGridView gridView = findViewById(R.id.slv_card_list);
            // The loader is registered again on every resume, only after mDays is set, so the hint
            // never uses a stale day count.
            gridView.setDataCallback(8, 4, this::cardListLoad, null);
        });
    }

    private void cardListLoad(int start, int num, final SListView.DataCallback dataCallback) {
        DataController.major(this).queryCards(start, num, cards -> {
            if (cards != null) {
                Log.i(TAG, "[xxqq] here " + cards.size());
                // For example, a first page of 8 and a second of 5 make mCardsTotal 13.
                if (start == 0) mCardsTotal = cards.size();
                else mCardsTotal += cards.size();
            } else return;

            // An empty page, whether the list is empty or the end is reached, fills the hint. "X"
            // becomes the day count and "Y" the total, so 30 days and 13 cards give those numbers.
            if (cards.size() <= 0) {
                TextView textView = findViewById(R.id.tv_card_hint);
                String tips = getString(R.string.cards_hint).replace("X", "" + mDays);
                tips = tips.replace("Y", "" + mCardsTotal);
                textView.setText(tips);
            }

            if (dataCallback != null) {
                List<SListView.Item> items = new ArrayList<>();
                // Each Card is wrapped in ItemData and then in an Item, so CardGridView.getData
                // can read it back.
                for (Card card : cards) {
                    CardGridView.ItemData data = new CardGridView.ItemData(card);
                    SListView.Item item = new SListView.Item(data);
                    items.add(item);
                }
                dataCallback.onDataLoad(items);
            }
        });
    }

    private void openCardViewActivity(Card card) {
        if (card == null) return;
        CardViewActivity.startActivity(this, card.id);
    }

    public static void startActivity(SActivityBase activity) {
        if (activity == null) return;
        activity.startActivity(new Intent(activity, CardsActivity.class));
    }
}
