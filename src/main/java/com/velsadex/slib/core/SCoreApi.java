/*
 * Lazily made singleton whose shopLog writes a message to the debug log and posts it, with the
 * app's package name, to the service center through SHttpApi; a failed send is only logged.
 */
package com.velsadex.slib.core;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/** Library calls to the service center that need no screen. */
public class SCoreApi {
    private static final String TAG = "SCoreApi";
    static final boolean DEBUG = false;

    private static SCoreApi sInstance;

    public static SCoreApi getInstance() {
        if (sInstance == null) {
            sInstance = new SCoreApi();
        }
        return sInstance;
    }

    private SCoreApi() {
    }

    /** Sends one line of the shop (billing) trail to the service center's "logs/shop". */
    public void shopLog(String msg) {
        log(msg);
        Context context = SAppInfo.getContext();
        // Without a context nothing is sent, although the message has already been logged.
        if (context == null) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", context.getPackageName());
        params.put("msg", msg);
        new SHttpApi(context).post("logs/shop", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return SHttpApi.Resp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
            }

            @Override
            public void onError(int code, String msg) {
                // There is no retry, so the message is dropped.
                log("shopLog not sent: " + code + " " + msg);
            }
        });
    }

    private static void log(String msg) {
        // DEBUG is a compile-time false, so log() prints nothing as the code stands.
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
