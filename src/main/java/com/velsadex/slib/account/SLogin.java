/*
 * Builds and refreshes the account header on the Me page from the account that SUsrAcc reads from
 * storage. init keeps the default avatar and the listener in static fields, wires the header click
 * and paints the header; onResume repaints it. A click on a signed-in header asks before signing
 * out, and otherwise starts an SGoogle sign-in; both paths repaint the header and then tell the
 * listener. The header is looked up in the fragment's view, or inflated at its top, so both calls
 * need that view to exist.
 */
package com.velsadex.slib.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;

import java.io.InputStream;
import java.net.URL;

/**
 * The account header of the Me page (layout slib_me_login, id slib_me_lay_login): signed out it
 * offers sign-in through SGoogle; signed in it shows name, email and avatar and offers sign-out.
 */
public class SLogin {
    private static final String TAG = "SLogin";
    /**
     * Kept false, so log() writes nothing.
     */
    static final boolean DEBUG = false;

    /** updated: true after a sign-in, false after a sign-out. */
    public interface OnUpdatedListener {
        void onUpdated(boolean updated);
    }

    /**
     * Static, so the last init call sets these for every page that uses this header.
     */
    private static int sDefaultAvatar;
    private static OnUpdatedListener sListener;

    /** "type:id" of the signed-in account, or null when nobody is signed in. */
    static String currentUid() {
        // An empty account from SUsrAcc.current() has no siid, so it counts as signed out; type
        // "t" with siid "42" gives "t:42".
        SUsrAcc acc = SUsrAcc.current();
        if (acc.siid == null || acc.siid.isEmpty()) return null;
        return acc.type + ":" + acc.siid;
    }

    public static void init(Fragment fragment, int defaultAvatar, OnUpdatedListener listener) {
        sDefaultAvatar = defaultAvatar;
        sListener = listener;
        View header = findHeader(fragment);
        // If the fragment has no view yet, or there is nowhere to add the header, nothing is
        // wired.
        if (header == null) return;
        // The click reads the sign-in state when it happens, so one listener serves both sign-in
        // and sign-out.
        header.setOnClickListener(v -> onHeaderClick(fragment));
        update(fragment);
    }

    public static void onResume(Fragment fragment) {
        update(fragment);
    }

    /** The header placed by the page; when the page has none, it is added at the top. */
    private static View findHeader(Fragment fragment) {
        View root = fragment.getView();
        if (root == null) return null;
        View header = root.findViewById(R.id.slib_me_lay_login);
        if (header != null) return header;
        // A ScrollView holds a single child, so the header goes into that child; any other
        // ViewGroup takes it directly; a plain View root gets no header.
        ViewGroup parent = root instanceof ScrollView ? (ViewGroup) ((ScrollView) root).getChildAt(0)
                : (root instanceof ViewGroup ? (ViewGroup) root : null);
        if (parent == null) return null;
        // The parent only supplies layout params here; addView at index 0 then puts the header
        // first.
        header = LayoutInflater.from(root.getContext()).inflate(R.layout.slib_me_login, parent, false);
        parent.addView(header, 0);
        return header;
    }

    private static void update(Fragment fragment) {
        View header = findHeader(fragment);
        if (header == null) return;
        ImageView iv = header.findViewById(R.id.slib_me_iv_avatar);
        TextView tvName = header.findViewById(R.id.slib_me_tv_name);
        TextView tvInfo = header.findViewById(R.id.slib_me_tv_info);
        TextView tvBtn = header.findViewById(R.id.slib_me_tv_login_btn);
        SUsrAcc acc = SUsrAcc.current();
        // Reset on every update, so a signed-out header shows the default, and a signed-in one
        // shows it until the download replaces it.
        iv.setImageResource(sDefaultAvatar);
        if (currentUid() == null) {
            tvName.setText(R.string.slib_me_not_signed_in);
            tvInfo.setText(R.string.slib_me_sign_in_hint);
            tvBtn.setText(R.string.slib_me_sign_in);
            return;
        }
        // The name falls back to the account id when the display name is null or empty.
        tvName.setText(acc.siname == null || acc.siname.isEmpty() ? acc.siid : acc.siname);
        tvInfo.setText(acc.email == null ? "" : acc.email);
        tvBtn.setText(R.string.slib_me_sign_out);
        if (acc.siavatar != null && !acc.siavatar.isEmpty()) {
            loadAvatar(iv, acc.siavatar);
        }
    }

    private static void onHeaderClick(Fragment fragment) {
        Activity activity = fragment.getActivity();
        // Sign-in needs the library's activity base; from any other host the click does nothing.
        if (!(activity instanceof SActivityBase)) return;
        SActivityBase act = (SActivityBase) activity;
        if (currentUid() != null) {
            // Signed in: only the positive button of this dialog signs out.
            new AlertDialog.Builder(act)
                    .setMessage(R.string.slib_me_sign_out_ask)
                    .setPositiveButton(R.string.slib_me_sign_out, (d, w) -> signOut(fragment, act))
                    .setNegativeButton(R.string.slib_me_cancel, null)
                    .show();
            return;
        }
        // Signed out: SGoogle runs the sign-in and reports the result through these callbacks.
        SGoogle.signIn(act, new SGoogle.EventHandler() {
            @Override
            public void onLoggedIn() {
                // The header is repainted first, then the listener hears true.
                update(fragment);
                if (sListener != null) sListener.onUpdated(true);
            }

            @Override
            public void onError(String code, String msg) {
                log("sign-in failed: " + code + " " + msg);
                // No dialog is built for an activity that is finishing; the error then only goes
                // to the log.
                if (act.isFinishing()) return;
                new AlertDialog.Builder(act)
                        .setTitle(R.string.slib_me_sign_in_failed)
                        .setMessage(act.getString(R.string.slib_me_sign_in_failed_msg) + " (" + code + " " + msg + ")")
                        .setPositiveButton(R.string.slib_me_ok, null)
                        .show();
            }
        });
    }

    private static void signOut(Fragment fragment, SActivityBase act) {
        SGoogle.logout(act);
        // Removing the stored account makes SUsrAcc.current() return an empty one, so the update()
        // below paints the signed-out state.
        SAppInfo.getContext().getSharedPreferences(SUserAcc.PREFS, Context.MODE_PRIVATE)
                .edit().remove(SUserAcc.KEY_ACC).apply();
        update(fragment);
        if (sListener != null) sListener.onUpdated(false);
    }

    private static void loadAvatar(ImageView iv, String url) {
        // The bitmap has to be set on the UI thread, so the result is posted to the main looper.
        Handler main = new Handler(Looper.getMainLooper());
        // Each call starts a new thread for the download and decoding; network access is not
        // allowed on the main thread.
        new Thread(() -> {
            try (InputStream is = new URL(url).openStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(is);
                // decodeStream returns null for data that is not an image; the default avatar then
                // stays.
                if (bmp != null) {
                    main.post(() -> iv.setImageBitmap(bmp));
                }
            } catch (Exception e) {
                log("avatar not loaded: " + e.getMessage());
            }
        }).start();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
