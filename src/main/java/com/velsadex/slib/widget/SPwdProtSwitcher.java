/*
 * Turns a two-sided image switch into the on/off control for an app password kept in a private
 * preferences file. A tap never flips the side directly: it opens the set dialog or the clear
 * dialog depending on whether a hash is stored. update() then sets the side from storage after a
 * save, a clear or any dismissal. savePassword() stores a fresh random salt plus the SHA-256 of
 * salt, colon and password, and checkPassword() recomputes that hash with the stored salt. The
 * static protect() uses checkPassword() to cover a screen layout until the right password is
 * typed.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The password-protection switch (side B = a password is set). Turning it on asks for a new
 * password twice; turning it off asks for the current one. protect() covers a screen with a
 * password entry while a password is set. The password is kept only as a salted SHA-256 hash.
 */
public class SPwdProtSwitcher extends SImageSwitcher {
    /**
     * Preferences file name and keys. A stored hash is the only sign that a password is set.
     */
    private static final String SP_NAME = "slib_me";
    private static final String SP_PWD_HASH = "pwd_hash";
    private static final String SP_PWD_SALT = "pwd_salt";

    /**
     * Builds the dialogs and toasts; taps are ignored until setHost() has set it.
     */
    private Activity mHost;

    public SPwdProtSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPwdProtSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The side follows the stored password, not the tap itself.
        setOnClickListener(v -> {
            if (mHost == null) return;
            if (isPasswordSet(mHost)) {
                showClearDlg();
            } else {
                showSetDlg();
            }
        });
    }

    public void setHost(Activity host, Object param) {
        mHost = host;
    }

    public void update() {
        // Reads the side from storage, so calling this after any change keeps the switch in step
        // with the stored password.
        if (isPasswordSet(getContext())) {
            setToSideB();
        } else {
            setToSideA();
        }
    }

    /** Shows the password entry in the screen's layout layResId while a password is set. */
    public static void protect(SActivityBase act, int layResId) {
        // Returns without effect when the id is missing or is not a ViewGroup, and hides the
        // layout when no password is set.
        View container = act.findViewById(layResId);
        if (!(container instanceof ViewGroup)) return;
        ViewGroup lay = (ViewGroup) container;
        if (!isPasswordSet(act)) {
            lay.setVisibility(View.GONE);
            return;
        }
        // The entry view is inflated only once and reused on later calls. Its field and error
        // message are reset on every call.
        View entry = lay.findViewById(R.id.slib_me_lay_pwd_protect);
        if (entry == null) {
            entry = LayoutInflater.from(act).inflate(R.layout.slib_me_pwd_protect, lay, false);
            lay.addView(entry);
        }
        EditText et = entry.findViewById(R.id.slib_me_et_pwd_protect);
        TextView tvErr = entry.findViewById(R.id.slib_me_tv_pwd_protect_err);
        et.setText("");
        tvErr.setVisibility(View.INVISIBLE);
        // Clickable so that the cover consumes taps instead of letting them fall through to the
        // views below.
        entry.setClickable(true);
        entry.findViewById(R.id.slib_me_tv_pwd_protect_ok).setOnClickListener(v -> {
            // On success the keyboard and the whole layout are hidden. On failure the field is
            // cleared and the error is shown.
            if (checkPassword(act, et.getText().toString())) {
                hideKeyboard(act, et);
                et.setText("");
                lay.setVisibility(View.GONE);
            } else {
                et.setText("");
                tvErr.setVisibility(View.VISIBLE);
            }
        });
        lay.setVisibility(View.VISIBLE);
        // Keeps the cover above the other children of its parent.
        lay.bringToFront();
    }

    private void showSetDlg() {
        // Inflated without a parent because the dialog hosts it through setView.
        View view = LayoutInflater.from(mHost).inflate(R.layout.slib_me_pwd_set, null);
        EditText et1 = view.findViewById(R.id.slib_me_et_pwd_new);
        EditText et2 = view.findViewById(R.id.slib_me_et_pwd_repeat);
        TextView tvErr = view.findViewById(R.id.slib_me_tv_pwd_err);
        AlertDialog dlg = new AlertDialog.Builder(mHost)
                .setTitle(R.string.slib_me_pwd_set_title)
                .setView(view)
                .setPositiveButton(R.string.slib_me_ok, null)
                .setNegativeButton(R.string.slib_me_cancel, null)
                .create();
        // Replacing the positive button's listener after show stops the dialog from
        // auto-dismissing, so a validation failure can return and leave the error on screen.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pwd = et1.getText().toString();
            // The empty check runs before the match check, so two empty fields give the
            // empty-password message.
            if (pwd.isEmpty()) {
                tvErr.setText(R.string.slib_me_pwd_empty);
                tvErr.setVisibility(View.VISIBLE);
                return;
            }
            if (!pwd.equals(et2.getText().toString())) {
                tvErr.setText(R.string.slib_me_pwd_mismatch);
                tvErr.setVisibility(View.VISIBLE);
                return;
            }
            savePassword(mHost, pwd);
            dlg.dismiss();
            update();
            Toast.makeText(mHost, R.string.slib_me_pwd_set_done, Toast.LENGTH_SHORT).show();
        }));
        // Any dismissal, cancel included, resets the side from storage. The success path also
        // calls update() itself.
        dlg.setOnDismissListener(d -> update());
        dlg.show();
    }

    private void showClearDlg() {
        View view = LayoutInflater.from(mHost).inflate(R.layout.slib_me_pwd_clear, null);
        EditText et = view.findViewById(R.id.slib_me_et_pwd_cur);
        TextView tvErr = view.findViewById(R.id.slib_me_tv_pwd_err);
        AlertDialog dlg = new AlertDialog.Builder(mHost)
                .setTitle(R.string.slib_me_pwd_clear_title)
                .setView(view)
                .setPositiveButton(R.string.slib_me_ok, null)
                .setNegativeButton(R.string.slib_me_cancel, null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A wrong password clears the field and keeps the dialog open for another try.
            if (!checkPassword(mHost, et.getText().toString())) {
                et.setText("");
                tvErr.setText(R.string.slib_me_pwd_wrong);
                tvErr.setVisibility(View.VISIBLE);
                return;
            }
            clearPassword(mHost);
            dlg.dismiss();
            update();
            Toast.makeText(mHost, R.string.slib_me_pwd_clear_done, Toast.LENGTH_SHORT).show();
        }));
        dlg.setOnDismissListener(d -> update());
        dlg.show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isPasswordSet(Context context) {
        // Only the presence of the hash is tested; the salt is not read.
        return prefs(context).getString(SP_PWD_HASH, null) != null;
    }

    private static void savePassword(Context context, String pwd) {
        // Sixteen random bytes become a 32-character lowercase hex salt, written together with the
        // hash in one apply().
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = toHex(saltBytes);
        prefs(context).edit().putString(SP_PWD_SALT, salt).putString(SP_PWD_HASH, hash(salt, pwd)).apply();
    }

    private static void clearPassword(Context context) {
        // Removes both keys in a single edit.
        prefs(context).edit().remove(SP_PWD_SALT).remove(SP_PWD_HASH).apply();
    }

    private static boolean checkPassword(Context context, String pwd) {
        SharedPreferences sp = prefs(context);
        String stored = sp.getString(SP_PWD_HASH, null);
        // Returns false whenever no hash is stored, whatever was typed.
        return stored != null && stored.equals(hash(sp.getString(SP_PWD_SALT, ""), pwd));
    }

    private static String hash(String salt, String pwd) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes of salt + ":" + pwd. The 32-byte digest is stored as 64 hex
            // characters.
            return toHex(md.digest((salt + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this unchecked rethrow is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps a negative byte into 0..255, so byte -1 prints as "ff" rather
            // than a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void hideKeyboard(Activity act, View view) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null manager is skipped; otherwise the keyboard tied to the field's window is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
