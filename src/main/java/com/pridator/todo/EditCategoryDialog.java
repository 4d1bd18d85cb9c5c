/*
 * Edits a category's name and its check-in or tasks pattern in a dialog. showDialog gives the
 * library a factory and a callback that stores a fresh Category and the handler. That Category is
 * built from the given one, or is blank for null. setupViews binds the views to that object, and
 * typing, clearing and the two pattern buttons write straight into it. Done passes it to the
 * handler before dismissing, while Cancel drops it. setupViews reads mCategory without a null
 * check, so setCategory must have run first.
 */
package com.pridator.todo;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STextView;

public class EditCategoryDialog extends SDialogBase {
    private static final String TAG = "EditCategoryDialog";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onDone(Category category);
    }

    private Category mCategory;
    private EventHandler mEventHandler;

    @Override
    protected void setupViews(Dialog dialog) {
        // Touches outside do not cancel the dialog, so a stray tap does not lose the edits.
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = dialog.findViewById(R.id.ect_dlg_tv_title);
        // An id of zero or below is titled as a new category.
        tvTitle.setText(mCategory.id <= 0 ? dialog.getContext().getString(R.string.new_category) : dialog.getContext().getString(R.string.edit_category));

        dialog.findViewById(R.id.ect_dlg_stb_cancel).setOnClickListener(v -> dismiss());
        dialog.findViewById(R.id.ect_dlg_stb_done).setOnClickListener(v -> {
            if (mEventHandler != null) {
                // The handler gets the dialog's own Category object, not the one the caller passed
                // in.
                mEventHandler.onDone(mCategory);
            }
            dismiss();
        });

        STextEditor ste = dialog.findViewById(R.id.ect_dlg_ste_input);
        // Set before the watcher is added, so this initial text does not trigger it. For that
        // reason setupViews calls updateDoneButton itself at the end.
        ste.setText(mCategory.getName());
        ste.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mCategory != null) {
                    // Each change copies the whole field text into the name, and Done is
                    // re-checked right after.
                    mCategory.name = s.toString();
                }
                updateDoneButton(dialog);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Clearing goes through the watcher, which empties the name and hides Done.
        dialog.findViewById(R.id.ect_dlg_ste_clear).setOnClickListener(v -> ste.setText(""));

        dialog.findViewById(R.id.ect_dlg_lay_ckin).setOnClickListener(v -> {
            if (mCategory == null) {
                return;
            }
            mCategory.pattern = Category.PATTERN_CHECK_INS;
            updatePatterns(dialog);
        });

        dialog.findViewById(R.id.ect_dlg_lay_tasks).setOnClickListener(v -> {
            if (mCategory == null) {
                return;
            }
            mCategory.pattern = Category.PATTERN_TASKS;
            updatePatterns(dialog);
        });

        ste.open(dialog);
        updateDoneButton(dialog);
        updatePatterns(dialog);
    }

    private void updateDoneButton(Dialog dialog) {
        View view = dialog.findViewById(R.id.ect_dlg_stb_done);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
        // the name is null or empty and cannot be confirmed.
        if (mCategory == null || mCategory.name == null || mCategory.name.isEmpty()) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void updatePatterns(Dialog dialog) {
        if (mCategory == null) {
            return;
        }

        // Any pattern other than PATTERN_CHECK_INS is shown as tasks.
        STextView stvCkin = dialog.findViewById(R.id.ect_dlg_stv_ckin);
        TextView tvTsk = dialog.findViewById(R.id.ect_dlg_tv_tasks);
        if (mCategory.pattern == Category.PATTERN_CHECK_INS) {   // check-in pattern selected
            stvCkin.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.colorDlgMajorText));
            stvCkin.setBackgroundResource(R.drawable.xml_item_bg_s);
            stvCkin.setDrawables(R.drawable.img_pattern_chk_ins, 0);
            tvTsk.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.colorDlgMinorText));
            tvTsk.setBackgroundResource(R.drawable.xml_item_bg_d);
        } else {    // tasks pattern selected
            stvCkin.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.colorDlgMinorText));
            stvCkin.setBackgroundResource(R.drawable.xml_item_bg_d);
            stvCkin.setDrawables(R.drawable.img_pattern_chk_ins_d, 0);
            tvTsk.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.colorDlgMajorText));
            tvTsk.setBackgroundResource(R.drawable.xml_item_bg_s);
        }
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_edit_category;
    }

    /**
     * A null argument gives a blank Category. Otherwise a new object is built from the given one,
     * so edits land on it and Cancel leaves the caller's reference as it was.
     */
    private void setCategory(Category category) {
        if (category == null) {
            mCategory = new Category();
        } else {
            mCategory = new Category(category);
        }
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, Category category, EventHandler eventHandler) {
        // The library shows the instance from newInstance under TAG, and onShowDialog fills in the
        // category and handler on that instance.
        SDialogBase.showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public EditCategoryDialog newInstance() {
                return new EditCategoryDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                EditCategoryDialog dlg = (EditCategoryDialog) dialog;
                dlg.setCategory(category);
                dlg.setEventHandler(eventHandler);
            }
        });
    }

    private static void log(String msg) {
    }
}
