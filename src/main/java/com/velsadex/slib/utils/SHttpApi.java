/*
 * Sends form-encoded POST requests to the configured service center on a shared cached thread pool
 * and turns every outcome into exactly one callback on the main thread. A transport exception
 * reports -1, an HTTP status other than 200 reports that status with the body text, an answer Gson
 * cannot parse reports -2, and a nonzero code inside the answer reports that code and msg. Only an
 * HTTP 200 whose envelope code is 0 reaches onDone.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form parameters to the service center and parses its JSON answer with Gson. The base
 * address is the string resource slib_me_service_center (this machine in runs and tests).
 */
public class SHttpApi {
    private static final String TAG = "SHttpApi";
    static final boolean DEBUG = false;

    private static final int TIMEOUT_MS = 10_000;
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /** Answer envelope: code 0 means success; subclasses add a body field. */
    public static class Resp {
        public int code;
        public String msg;
    }

    public interface Callback {
        Class<?> getParseClass();
        void onDone(Resp resp);
        void onError(int code, String msg);
    }

    private final String mBaseUrl;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public SHttpApi(Context context) {
        String base = context.getString(R.string.slib_me_service_center);
        // Guarantees one slash between base and path when the path has none of its own.
        mBaseUrl = base.endsWith("/") ? base : base + "/";
    }

    /** Runs off the main thread; the callback is called on the main thread. */
    public void post(String path, HashMap<String, String> params, Callback callback) {
        final String url = mBaseUrl + path;
        // Parameters are encoded on the caller's thread, before the task is queued.
        final String form = encode(params);
        sExecutor.execute(() -> {
            int code;
            String text;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.getBytes(StandardCharsets.UTF_8));
                }
                code = conn.getResponseCode();
                // Statuses of 400 and above carry their body on the error stream, which may be
                // null, hence the empty-text fallback.
                InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                text = is == null ? "" : readAll(is);
                conn.disconnect();
            } catch (Exception e) {
                log("post " + url + " failed: " + e);
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null on.
                deliverError(callback, -1, String.valueOf(e.getMessage()));
                return;
            }
            // Any other success status such as 204 is still reported as an error, with the body as
            // the message.
            if (code != HttpURLConnection.HTTP_OK) {
                deliverError(callback, code, text);
                return;
            }
            Resp resp;
            try {
                // getParseClass must name Resp or a subclass; otherwise the cast throws and is
                // reported as -2.
                resp = (Resp) new Gson().fromJson(text, callback.getParseClass());
            } catch (Exception e) {
                deliverError(callback, -2, "bad answer: " + e.getMessage());
                return;
            }
            // Gson returns null for an empty body, so a null resp goes on to onDone rather than
            // onError.
            if (resp != null && resp.code != 0) {
                deliverError(callback, resp.code, resp.msg);
                return;
            }
            mMainHandler.post(() -> callback.onDone(resp));
        });
    }

    private void deliverError(Callback callback, int code, String msg) {
        mMainHandler.post(() -> callback.onError(code, msg));
    }

    private static String encode(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        try {
            // HashMap order is unspecified, so parameter order in the body may vary; {"a": "x y"}
            // encodes as a=x+y.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException ignored) {
            // UTF-8 is always supported
        }
        return sb.toString();
    }

    private static String readAll(InputStream is) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = is.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        is.close();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
