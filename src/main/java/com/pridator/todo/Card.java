/*
 * A card record that Gson turns to and from JSON. It holds an image reference, a phrase, a reason
 * code with a count and a day (depoch). It can put its image into an ImageView and build its
 * localized reason label.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SRecord;

class Card extends SRecord {
    private static final boolean DEBUG = false;
    private static final String TAG = "Card";
    private static void log(String s) {
        if (DEBUG) Log.e(TAG, s);
    }

    private static final int IMG_CORNER_DP = 6;
    static final int REASON_TASKS = 0;
    static final int REASON_CHECK_INS = 1;
    /**
     * Indexed by reason, so REASON_TASKS (0) and REASON_CHECK_INS (1) must match these positions.
     */
    private static final int[] REASON_STRING_RES = {
            R.string.task_reason,
            R.string.check_in_reason,
    };

    int depoch = STimestamp.depNull();
    String img = "";
    String phr = "";
    int reason = 0;
    int completeNum = 0;

    Card() {
    }

    /**
     * The base fields are copied through super, then each field of this class.
     */
    Card(Card card) {
        super(card);
        img = card.img;
        phr = card.phr;
        reason = card.reason;
        completeNum = card.completeNum;
        depoch = card.depoch;
    }

    @Override
    public Card decode(String js) {
        // Returns a new instance parsed from js and leaves this one unchanged.
        return new Gson().fromJson(js, Card.class);
    }

    @Override
    public String encode() {
        return new Gson().toJson(this);
    }

    void showImage(ImageView imageView) {
        if (imageView == null) return;
        if (img != null && !img.isEmpty()) {
            showImage(imageView, img, IMG_CORNER_DP, 0);
            return;
        }

        // With no img set, a built-in drawable is picked: tasks with count 1, check-ins with count
        // 1, or tasks with count 10. Any other combination passes resId 0.
        int resId = 0;
        if (reason == REASON_TASKS && completeNum == 1) {
            resId = R.drawable.img_bg1;
        } else if (reason == REASON_CHECK_INS && completeNum == 1) {
            resId = R.drawable.img_bg2;
        } else if (reason == REASON_TASKS && completeNum == 10) {
            resId = R.drawable.img_bg3;
        }
        showImage(imageView, resId, IMG_CORNER_DP);
    }

    String getReasonString(Context context) {
        if (reason < 0 || reason >= REASON_STRING_RES.length) return "";
        // Every "X" in the string becomes the count, so with completeNum 10 "X" reads "10". A
        // reason outside the table yields "".
        return context.getString(REASON_STRING_RES[reason]).replace("X", "" + completeNum);
    }
}
