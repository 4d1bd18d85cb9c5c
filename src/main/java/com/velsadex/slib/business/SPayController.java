package com.velsadex.slib.business;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/**
 * Buys one item at a time through the store SMain hands in, and records completed payments with
 * the service center ("payments/add").
 */
public class SPayController {
    private static final String TAG = "SPayController";
    static final boolean DEBUG = false;

    /** Outcome of a purchase: msgNo 0 = paid (data set), anything else = not paid, msg says why. */
    public interface OnPaidListener {
        void onComplete(int msgNo, String msg, SPayment data);
    }

    /** A store: buys the current item (getItemId) or settles purchases left unconsumed. */
    public interface Store {
        void start(SActivityBase activity, OnPaidListener listener);
        void onResume(SActivityBase activity, OnPaidListener listener);
    }

    public interface CheckPurchasedCallback {
        void onResult(boolean isPurchased);
    }

    private static SPayController sInstance;

    public static SPayController getInstance() {
        if (sInstance == null) {
            sInstance = new SPayController();
        }
        return sInstance;
    }

    private Store mStore;
    private int mItemId;
    /** The ids of the items this app sells (resource slib_me_donate_ids). */
    private int[] mItemIds = new int[0];

    private SPayController() {
        Context context = SAppInfo.getContext();
        if (context != null) {
            mItemIds = context.getResources().getIntArray(R.array.slib_me_donate_ids);
        }
    }

    public void setStore(Store store) {
        mStore = store;
    }

    public boolean hasStore() {
        return mStore != null;
    }

    public int getItemId() {
        return mItemId;
    }

    public void pay(SActivityBase activity, int itemId, OnPaidListener listener) {
        if (mStore == null) {
            listener.onComplete(2, "no store", null);
            return;
        }
        mItemId = itemId;
        mStore.start(activity, (msgNo, msg, data) -> {
            if (msgNo == 0 && data != null) {
                record(data);
            }
            listener.onComplete(msgNo, msg, data);
        });
    }

    /** Settles purchases the store still holds (bought but not consumed). */
    public void onResume(SActivityBase activity) {
        if (mStore == null || mItemIds.length == 0) return;
        mStore.onResume(activity, (msgNo, msg, data) -> {
            log("settle " + msgNo + " " + msg);
            if (msgNo == 0 && data != null) {
                record(data);
            }
        });
    }

    /** A purchased id counts when it is one of the items this app sells. */
    public void checkPurchasedId(int id, CheckPurchasedCallback callback) {
        boolean known = false;
        for (int one : mItemIds) {
            if (one == id) {
                known = true;
                break;
            }
        }
        callback.onResult(known);
    }

    private void record(SPayment payment) {
        Context context = SAppInfo.getContext();
        if (context == null) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", context.getPackageName());
        params.put("payment", new Gson().toJson(payment));
        new SHttpApi(context).post("payments/add", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return SHttpApi.Resp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("payment recorded " + payment.paymentNo);
            }

            @Override
            public void onError(int code, String msg) {
                log("payment not recorded: " + code + " " + msg);
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
