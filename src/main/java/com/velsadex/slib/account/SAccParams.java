package com.velsadex.slib.account;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/**
 * Settings that follow the signed-in account. load() reads them from the local settings, save()
 * writes them there; upload() sends them to the service center ("account/params/upload") and
 * onUpdated() fetches the account's copy after a sign-in ("account/params").
 */
public abstract class SAccParams {
    private static final String TAG = "SAccParams";
    static final boolean DEBUG = false;

    public boolean notification;

    protected SAccParams() {
    }

    protected abstract SAccParams decode(String params);

    protected void load() {
        Context context = SAppInfo.getContext();
        if (context != null) {
            notification = SNotification.isEnabled(context);
        }
    }

    protected void save() {
        Context context = SAppInfo.getContext();
        if (context != null) {
            SNotification.setEnabled(context, notification);
        }
    }

    /** Uploads the current local settings of the signed-in account; nothing without one. */
    public void upload() {
        Context context = SAppInfo.getContext();
        String uid = SLogin.currentUid();
        if (context == null || uid == null) return;
        load();
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("pkg", context.getPackageName());
        params.put("params", new Gson().toJson(this));
        new SHttpApi(context).post("account/params/upload", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return SHttpApi.Resp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("uploaded");
            }

            @Override
            public void onError(int code, String msg) {
                log("upload failed: " + code + " " + msg);
            }
        });
    }

    /**
     * After a sign-in, the account's stored settings replace the local ones; an account with none
     * yet gets the local ones uploaded.
     */
    public void onUpdated(Activity activity, boolean updated) {
        String uid = SLogin.currentUid();
        if (!updated || activity == null || uid == null) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("pkg", activity.getPackageName());
        new SHttpApi(activity).post("account/params", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ParamsResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                String body = resp == null ? null : ((ParamsResp) resp).body;
                SAccParams remote = (body == null || body.isEmpty()) ? null : decode(body);
                if (remote == null) {
                    upload();
                    return;
                }
                remote.save();
                load();
            }

            @Override
            public void onError(int code, String msg) {
                log("params not fetched: " + code + " " + msg);
            }
        });
    }

    /** The account's settings as the JSON text upload() sent. */
    private static class ParamsResp extends SHttpApi.Resp {
        String body;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
