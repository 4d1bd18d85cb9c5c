/*
 * Account fields filled from a sign-in result and saved as one Gson JSON string under KEY_ACC in
 * their own preferences file.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The signed-in account as reported by a sign-in provider; save() stores it for
 * account.SUsrAcc.current().
 */
public class SUserAcc {
    public static final String PREFS = "slib_user_acc";
    public static final String KEY_ACC = "acc";

    public String type;
    public String siid;
    public String sitoken;
    public String siname;
    public String email;
    public String siavatar;

    public SUserAcc() {
    }

    public void save() {
        // Needs SAppInfo.init first, since the context comes from there.
        SharedPreferences sp = SAppInfo.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Every public field is written, sitoken included.
        sp.edit().putString(KEY_ACC, new Gson().toJson(this)).apply();
    }
}
