/*
 * A two-column SListView of cards using item_card_unit rows. Each item carries an ItemData
 * wrapping a Card. itemViewOnUpdate fills a row with the card's image, phrase, reason label and
 * formatted date. An empty list shows the no_card hint in colorSubText.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;

public class CardGridView extends SListView {
    private static final boolean DEBUG = false;
    private static final String TAG = "CardGridView";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    /**
     * The wrapper the activity puts into each SListView.Item. getData reads it back for drawing
     * and for click handling.
     */
    public static class ItemData {
        final Card card;

        ItemData(Card card) {
            this.card = card;
        }
    }

    public CardGridView(Context context) {
        this(context, null);
    }

    public CardGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int gridNum() {
        return 2;
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_card_unit);
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        String hint = getContext().getString(R.string.no_card);
        EmptyUIConfig config = new EmptyUIConfig(0, hint);
        int color = ContextCompat.getColor(getContext(), R.color.colorSubText);
        config.setup(color, 0);
        return config;
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String tag) {
        log("itemViewOnUpdate");
        ItemData data = getData(item);
        Card card = data != null ? data.card : null;
        // With no view or no card data, the row is left as it is.
        if (v == null || card == null) return;
        ImageView imageView = v.findViewById(R.id.item_iv_img);
        // showImage itself returns early when the ImageView is missing from the layout.
        card.showImage(imageView);

        TextView textView = v.findViewById(R.id.item_tv_phr);
        if (textView != null) textView.setText(card.phr);

        textView = v.findViewById(R.id.item_tv_reason);
        if (textView != null) textView.setText(card.getReasonString(v.getContext()));

        textView = v.findViewById(R.id.item_tv_date);
        if (textView != null) textView.setText(STimestamp.getDepochDateString(card.depoch, false));
    }

    /**
     * A null item gives null. Otherwise the item's data is looked up by the ItemData class.
     */
    static ItemData getData(Item item) {
        if (item == null) return null;
        return item.getData(ItemData.class);
    }
}
