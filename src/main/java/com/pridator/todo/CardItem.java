/*
 * Binds one card to a list row from item_card_unit: the image, the phr text, a reason string and a
 * formatted date, with taps on the row passed to an EventHandler as the card itself.
 */
package com.pridator.todo;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

class CardItem extends SListViewItem {
    private static final String TAG = "CardItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;

    private final Card mCard;
    private EventHandler mEventHandler;

    CardItem(Card card) {
        super();

        ViewType = ITEM_TYPE_NORMAL;
        mCard = card;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray result = new SparseIntArray();
        result.put(ITEM_TYPE_NORMAL, R.layout.item_card_unit);
        return result;
    }

    @Override
    protected void setupView(final View view) {
        if (view == null) return;

        View v = view.findViewById(R.id.item_lay_item);
        // Set before the null check on mCard, so a row with no card still reports taps, passing a
        // null card.
        if (v != null) v.setOnClickListener(v1 -> {
            if (mEventHandler != null) mEventHandler.onClick(mCard);
        });

        log("type: " + ViewType);

        if (mCard == null) return;

        ImageView iv = view.findViewById(R.id.item_iv_img);
        mCard.showImage(iv);

        TextView tv = view.findViewById(R.id.item_tv_phr);
        if (tv != null) {
            tv.setText(mCard.phr);
        }

        tv = view.findViewById(R.id.item_tv_reason);
        if (tv != null) {
            tv.setText(mCard.getReasonString(view.getContext()));
        }

        tv = view.findViewById(R.id.item_tv_date);
        if (tv != null) {
            // The date comes from the card's depoch, formatted by QTask with the flag false.
            tv.setText(QTask.getDepochString(view.getContext(), mCard.depoch, false));
        }
    }

    private static void log(String s) {
    }

    interface EventHandler {
        void onClick(Card card);
    }

    /**
     * Stored only; the listener reads it on each tap, so the handler may be set before or after
     * binding.
     */
    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }
}
