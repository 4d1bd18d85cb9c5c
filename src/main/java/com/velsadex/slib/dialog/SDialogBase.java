package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Dialog built from a layout: setupViews once the dialog exists, then update. The window spans
 * the width and sits where windowAt() says (a Gravity; 0 = centred).
 */
public abstract class SDialogBase extends DialogFragment {
    public interface OnShowDialogListener<T extends SDialogBase> {
        T newInstance();

        String tag();

        /** The new dialog, before it shows. */
        void onShowDialog(SDialogBase dialog);
    }

    /**
     * Shows a new dialog unless one with the same tag is already shown.
     */
    public static void showDialog(SActivityBase activity, OnShowDialogListener<? extends SDialogBase> listener) {
        if (activity == null || listener == null) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        String tag = listener.tag();
        if (fm.findFragmentByTag(tag) != null) return;
        SDialogBase dialog = listener.newInstance();
        if (dialog == null) return;
        listener.onShowDialog(dialog);
        dialog.show(fm, tag);
    }

    protected abstract int layoutResId();

    protected int windowAt() {
        return Gravity.BOTTOM;
    }

    protected abstract void setupViews(Dialog dialog);

    protected void update(Dialog dialog) {
    }

    /** Returns true when the dialog handled the back key itself; otherwise it is cancelled. */
    protected boolean onBackPressed() {
        return false;
    }

    /** The dialog was dismissed. */
    public void onDismiss(SDialogBase dialog) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(windowAt());
        }
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && onBackPressed());
        setupViews(dialog);
        update(dialog);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss(this);
    }
}
