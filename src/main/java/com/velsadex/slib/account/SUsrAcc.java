package com.velsadex.slib.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;

/**
 * Read side of the stored account (written by info.SUserAcc.save()). With no stored account,
 * current() gives an empty one. VIP comes only from a stored "vip" value; nothing here sets it.
 */
public class SUsrAcc {
    private static final String TAG = "SUsrAcc";

    public String type;
    public String siid;
    public String siname;
    public String email;
    public String siavatar;
    private boolean vip;

    public static SUsrAcc current() {
        SUsrAcc acc = null;
        SharedPreferences sp = SAppInfo.getContext().getSharedPreferences(SUserAcc.PREFS, Context.MODE_PRIVATE);
        String json = sp.getString(SUserAcc.KEY_ACC, null);
        if (json != null) {
            try {
                acc = new Gson().fromJson(json, SUsrAcc.class);
            } catch (Exception e) {
                Log.w(TAG, "bad stored account: " + e.getMessage());
            }
        }
        return acc != null ? acc : new SUsrAcc();
    }

    public boolean isVip() {
        return vip;
    }
}
