/*
 * Shows a form for creating or editing a QPlan, covering title, category, repeat rule, single date
 * or date range, reminder clock and tone, and note. It writes every change straight into the plan
 * object it was given. The static showDialog builds the instance, and its onShowDialog hook hands
 * over the plan and the EventHandler. setupViews wires the listeners and normalizes the dates, and
 * update copies the plan's fields into the views. The result goes back through EventHandler when
 * the user finishes, opens the icon screen, cancels or deletes. The category and repeat bubbles
 * and the name editor are popups that nearly every tap closes first through closeAllPopups.
 */
package com.pridator.todo;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STextButton;
import com.velsadex.slib.widget.STextEditor;

import java.util.ArrayList;
import java.util.List;

public class EditPlanDialog extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "EditPlanDialog";

    /**
     * Receives the outcome. Every callback is guarded by a null check, so the dialog still works
     * without a handler.
     */
    private EventHandler mEventHandler;
    /**
     * The plan being edited. It is mutated in place, so callers see partial edits on the same
     * object even after a cancel.
     */
    private QPlan mPlan;
    private STextEditor mSteNameEditor;
    private SPromptWindow mPromptWindow;
    private CategoryBubble mCategoryBubble;
    private RepeatBubble mRepeatBubble;
    /**
     * True when the end row is shown. If it is false at Done or Set icon, end is collapsed back
     * onto begin.
     */
    private boolean mIsRange;
    /**
     * True while the category choice may still rewrite the repeat rule. setPlan seeds it, and it
     * becomes false once the user picks a different repeat in the bubble.
     */
    private boolean mRepeatNotEdited = true;

    private static void log(String log) {
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_edit_plan;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // Touching outside the dialog does not close it, so only Done, Cancel, Delete, the icon
        // preview or Back end it, and each of those notifies the handler.
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup dlgBody = dialog.findViewById(R.id.epl_dlg_lay_body);
        mPromptWindow = new SPromptWindow(dlgBody);

        TextView tvTitle = dialog.findViewById(R.id.epl_dlg_tv_title);
        View stbDel = dialog.findViewById(R.id.epl_dlg_stb_del);
        TextView stbDone = dialog.findViewById(R.id.epl_dlg_stb_done);
        String title;
        String done;
        // A positive id marks a stored plan, which gets the edit title, the Save label and a
        // visible Delete button. Anything else is treated as new.
        if(mPlan != null && mPlan.id > 0) {
            title = dialog.getContext().getString(R.string.edit_plan);
            done = dialog.getContext().getString(R.string.slib_save);
            stbDel.setVisibility(View.VISIBLE);
        } else {
            title = dialog.getContext().getString(R.string.new_plan);
            done = dialog.getContext().getString(R.string.create);
            stbDel.setVisibility(View.GONE);
        }
        tvTitle.setText(title);
        stbDel.setOnClickListener(view -> {
            closeAllPopups();
            askDel(dialog);
        });
        stbDone.setText(done);
        stbDone.setOnClickListener(view -> {
            closeAllPopups();
            // The end date may have been pushed past begin only to keep the hidden range picker
            // valid, so a single-date plan is saved with end equal to begin.
            if(mPlan != null && !mIsRange) mPlan.end = mPlan.begin;
            if(mEventHandler != null) mEventHandler.onDone(mPlan);
            dismiss();
        });

        dlgBody.setOnClickListener(view -> closeAllPopups());

        View stbCancel = dialog.findViewById(R.id.epl_dlg_stb_cancel);
        stbCancel.setOnClickListener(view -> {
            closeAllPopups();
            if(mEventHandler != null) mEventHandler.onCancel();
            dismiss();
        });

        View layDemo = dialog.findViewById(R.id.epl_dlg_lay_demo);
        // Tapping the icon preview finishes the dialog the same way Done does, with the same end
        // normalization, but reports through onSetIcon instead.
        layDemo.setOnClickListener(view -> {
            closeAllPopups();
            if(mPlan != null && !mIsRange) mPlan.end = mPlan.begin;
            if(mEventHandler != null) mEventHandler.onSetIcon(mPlan);
            dismiss();
        });

        View layMain = dialog.findViewById(R.id.epl_dlg_lay_main);
        layMain.setOnClickListener(view -> closeAllPopups());
        // Bubbles are placed once from the current scroll offset when opened, so any scroll closes
        // them rather than leaving them misplaced.
        layMain.setOnScrollChangeListener((view, x, y, ox, oy) -> closeAllPopups());
        View tvCat = dialog.findViewById(R.id.epl_dlg_tv_category);
        tvCat.setOnClickListener(view -> openCategoryMenu(dialog));
        View layRepeat = dialog.findViewById(R.id.epl_dlg_lay_repeat);
        layRepeat.setOnClickListener(view -> openRepeatBubble(dialog));
        View layDate = dialog.findViewById(R.id.epl_dlg_lay_begin);
        layDate.setOnClickListener(view -> openBeginDateDialog(dialog));
        View layEnd = dialog.findViewById(R.id.epl_dlg_lay_end);
        layEnd.setOnClickListener(view -> openEndDateDialog(dialog));
        View layClock = dialog.findViewById(R.id.epl_dlg_lay_time);
        layClock.setOnClickListener(view -> openClockDialog(dialog));
        View layRingtone = dialog.findViewById(R.id.epl_dlg_lay_ringtone);
        layRingtone.setOnClickListener(view -> openToneDialog(dialog));
        View stbNote = dialog.findViewById(R.id.epl_dlg_stb_note);
        stbNote.setOnClickListener(view -> editNote(dialog));

        mSteNameEditor = dialog.findViewById(R.id.epl_dlg_ste_input);
        // The bubble fields are only assigned further down, which works because this lambda runs
        // on a later tap, after setupViews has finished.
        mSteNameEditor.setOnClickListener(view -> {
            mCategoryBubble.hide();
            mRepeatBubble.hide();
        });
        mSteNameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // update() calls setText on this editor, which also fires this watcher. That
                // writes the same title back and refreshes the Done button's enabled state.
                if(mPlan == null) return;
                mPlan.title = s.toString();
                updateDoneButton(dialog);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if(mPlan != null) {
            // A plan without a begin date starts from STimestamp's current depoch value.
            if(STimestamp.isDepNull(mPlan.begin)) mPlan.begin = STimestamp.getDepoch();
            if(mPlan.end < mPlan.begin) mPlan.end = mPlan.begin;
            // Range mode is decided before end is bumped below. A plan stored with end == begin
            // therefore opens in single mode, while its end gets a later value ready for a switch
            // to range.
            mIsRange = (mPlan.begin != mPlan.end);
            // The end date is kept at least one day after the begin date
            if(mPlan.end <= mPlan.begin) mPlan.end = mPlan.begin + 1;
        }
        View laySingle = dialog.findViewById(R.id.epl_dlg_lay_single);
        laySingle.setOnClickListener(view -> {
            mIsRange = false;
            setupDates(dialog);
        });
        View layRange = dialog.findViewById(R.id.epl_dlg_lay_range);
        layRange.setOnClickListener(view -> {
            mIsRange = true;
            setupDates(dialog);
        });
        setupDates(dialog);

        SImageSwitcher sisReminder = dialog.findViewById(R.id.epl_dlg_sis_reminder);
        sisReminder.setOnSideChangedListener(isSideA -> {
            closeAllPopups();
            if(mPlan == null) return;

            // Side A of the switcher means no reminder and side B means reminder on. update() uses
            // the same mapping when it sets the switcher's side.
            mPlan.remind = !isSideA;
            setupReminds(dialog);
        });
        setupReminds(dialog);

        mCategoryBubble = dialog.findViewById(R.id.epl_dlg_cat_bub);
        mCategoryBubble.setEventHandler(category -> {
            if(mPlan == null) return;

            // Without a category the plan counts as the tasks pattern, so a first category choice
            // is compared against tasks.
            int pattern = Category.PATTERN_TASKS;
            if(mPlan.category != null) pattern = mPlan.category.pattern;
            mPlan.category = new Category(category);
            // Repeat is only adjusted when the pattern really changes and the user has not chosen
            // a repeat. For example, a one-time plan moved to a check-ins category becomes by-day
            // with value 1, and moving it back to tasks returns it to one-time with value 0.
            if(mPlan.category.pattern != pattern && mRepeatNotEdited) {
                if(mPlan.category.pattern == Category.PATTERN_CHECK_INS && mPlan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
                    mPlan.repeat = QPlan.REPEAT_TYPE_BY_DAY;
                    mPlan.repeatVal = 1;
                } else if(mPlan.category.pattern == Category.PATTERN_TASKS) {
                    mPlan.repeat = QPlan.REPEAT_TYPE_ONE_TIME;
                    mPlan.repeatVal = 0;
                }
                updateRepeat(dialog);
            }
            updateCategory(dialog);
        });
        mRepeatBubble = dialog.findViewById(R.id.epl_dlg_repeat_bub);
        mRepeatBubble.setEventHandler((repeat, repeatVal) -> {
            // Re-picking the current repeat returns early, so it does not clear mRepeatNotEdited
            // and later category changes can still adjust the repeat.
            if(mPlan == null || (mPlan.repeat == repeat && mPlan.repeatVal == repeatVal)) return;

            mRepeatNotEdited = false;
            mPlan.repeat = repeat;
            mPlan.repeatVal = repeatVal;
            updateRepeat(dialog);
        });

        updateDoneButton(dialog);
    }

    @Override
    protected boolean onBackPressed() {
        if(mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
        }
        if(mEventHandler != null) mEventHandler.onCancel();
        dismiss();
        return true;
    }

    @Override
    public void onDismiss(SDialogBase dialogBase) {
        super.onDismiss(dialogBase);

        // Each dismissal, whatever the reason, asks the host activity to show an interstitial ad.
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity != null) activity.showInterstitialAd();
    }

    /**
     * Only switches the tab highlights, the visibility of the end row and the begin label. The
     * dates themselves are left alone, so toggling modes loses nothing.
     */
    private void setupDates(Dialog dialog) {
        View tvSingle = dialog.findViewById(R.id.epl_dlg_tv_single);
        View tvRange = dialog.findViewById(R.id.epl_dlg_tv_range);
        View layEnd = dialog.findViewById(R.id.epl_dlg_lay_end);
        String label;
        if(mIsRange) {
            tvSingle.setBackgroundResource(R.drawable.xml_item_bg_d);
            tvRange.setBackgroundResource(R.drawable.xml_item_bg_h);
            layEnd.setVisibility(View.VISIBLE);
            label = dialog.getContext().getString(R.string.begin);
        } else {
            tvSingle.setBackgroundResource(R.drawable.xml_item_bg_h);
            tvRange.setBackgroundResource(R.drawable.xml_item_bg_d);
            layEnd.setVisibility(View.GONE);
            label = dialog.getContext().getString(R.string.date);
        }
        TextView tvLab = dialog.findViewById(R.id.epl_dlg_tv_begin_lab);
        tvLab.setText(label);
    }

    private void setupReminds(Dialog dialog) {
        if (mPlan == null) return;

        View layTime = dialog.findViewById(R.id.epl_dlg_lay_time);
        View layRingtone = dialog.findViewById(R.id.epl_dlg_lay_ringtone);
        if(mPlan.remind) {
            layTime.setVisibility(View.VISIBLE);
            layRingtone.setVisibility(View.VISIBLE);
        } else {
            layTime.setVisibility(View.GONE);
            layRingtone.setVisibility(View.GONE);
        }
    }

    @Override
    protected void update(Dialog dialog) {
        if (mPlan == null) return;

        ImageView ivDemo = dialog.findViewById(R.id.epl_dlg_iv_demo);
        RoundView rvDemo = dialog.findViewById(R.id.epl_dlg_rv_demo);
        // The stroke is cleared before showIcon draws the plan's icon into the preview.
        rvDemo.setStroke(Color.TRANSPARENT, 0);
        mPlan.showIcon(ivDemo, rvDemo);
        mSteNameEditor.setText(mPlan.title);
        updateCategory(dialog);
        updateBegin(dialog);
        updateEnd(dialog);
        updateRepeat(dialog);
        SImageSwitcher sisReminder = dialog.findViewById(R.id.epl_dlg_sis_reminder);
        if(mPlan.remind) {
            sisReminder.setToSideB();
        } else {
            sisReminder.setToSideA();
        }
        updateRemindTime(dialog);
        updateRemindRingtone(dialog);
        updateNote(dialog);
    }

    private void updateCategory(Dialog dialog) {
        if(mPlan != null) {
            TextView tvCat = dialog.findViewById(R.id.epl_dlg_tv_category);
            String name = "";
            if(mPlan.category != null) name = mPlan.category.getName();
            // An empty or missing category name is shown as the default label.
            if(name.isEmpty()) name = dialog.getContext().getString(R.string.slib_default);
            tvCat.setText(name);
        }
    }

    private void updateBegin(Dialog dialog) {
        if(mPlan != null) {
            TextView tvBegin = dialog.findViewById(R.id.epl_dlg_tv_begin);
            tvBegin.setText(STimestamp.getDepochDateString(mPlan.begin, false));
        }
    }

    private void updateEnd(Dialog dialog) {
        if(mPlan != null) {
            TextView tvEnd = dialog.findViewById(R.id.epl_dlg_tv_end);
            tvEnd.setText(STimestamp.getDepochDateString(mPlan.end, false));
        }
    }

    private void updateRepeat(Dialog dialog) {
        if(mPlan != null) {
            TextView tvRepeat = dialog.findViewById(R.id.epl_dlg_tv_repeat);
            String repeat = mPlan.getRepeatString(dialog.getContext());
            int color = R.color.colorMinorText;
            // Repeating plans show their repeat text in the accent color, and one-time plans in
            // the minor text color.
            if(mPlan.repeat != QPlan.REPEAT_TYPE_ONE_TIME) color = R.color.colorAccent;
            tvRepeat.setTextColor(ContextCompat.getColor(dialog.getContext(), color));
            tvRepeat.setText(repeat);
        }
    }

    private void updateRemindTime(Dialog dialog) {
        if(mPlan != null) {
            TextView tvTime = dialog.findViewById(R.id.epl_dlg_tv_time);
            tvTime.setText(STimestamp.getClockString(mPlan.remindClock));
        }
    }

    private void updateRemindRingtone(Dialog dialog) {
        if(mPlan != null) {
            TextView tvRingtone = dialog.findViewById(R.id.epl_dlg_tv_ringtone);
            tvRingtone.setText(dialog.getContext().getString(Configs.getToneName(mPlan.remindTone)));
        }
    }

    private void updateNote(Dialog dialog) {
        String note = null;
        if(mPlan != null) note = mPlan.note;
        int color;
        // A null or empty note shows the notes placeholder in the dimmer sub-text color instead.
        if(note == null || note.isEmpty()) {
            note = dialog.getContext().getString(R.string.slib_notes);
            color = ContextCompat.getColor(dialog.getContext(), R.color.colorDlgSubText);
        } else {
            color = ContextCompat.getColor(dialog.getContext(), R.color.colorDlgMajorText);
        }
        TextView tvNote = dialog.findViewById(R.id.epl_dlg_stb_note);
        tvNote.setTextColor(color);
        tvNote.setText(note);
    }

    private void closeAllPopups() {
        mCategoryBubble.hide();
        mRepeatBubble.hide();
        mSteNameEditor.dismiss();
    }

    private void openCategoryMenu(Dialog dialog) {
        if(mPlan != null) {
            // The state is read before closeAllPopups hides the bubble, so a second tap on the
            // category row only closes it, which makes the row a toggle.
            boolean isOpening = mCategoryBubble.isShowing();
            closeAllPopups();

            if(!isOpening) {
                View v = dialog.findViewById(R.id.epl_dlg_tv_category);
                float x = v.getX();
                float width = v.getWidth();

                View layBubbles = dialog.findViewById(R.id.epl_dlg_lay_bubbles);
                mCategoryBubble.show(mPlan.category, layBubbles, x, width);
            }
        }
    }

    private void openRepeatBubble(Dialog dialog) {
        if(mPlan != null) {
            boolean isOpening = mRepeatBubble.isShowing();
            closeAllPopups();

            if(!isOpening) {
                ScrollView svMain = dialog.findViewById(R.id.epl_dlg_lay_main);
                View layRepeat = dialog.findViewById(R.id.epl_dlg_lay_repeat);
                // The bubble anchors at the repeat row's right edge. y converts the row offset
                // into the parent's coordinates by removing the scroll: a scroll view at 100, row
                // at 400 and scroll 150 give 350.
                float x = layRepeat.getX() + layRepeat.getWidth();
                float y = svMain.getY() + layRepeat.getY() - svMain.getScrollY();
                View layBubbles = dialog.findViewById(R.id.epl_dlg_lay_bubbles);
                mRepeatBubble.show(mPlan, layBubbles, x, y);
            }
        }
    }

    private void openBeginDateDialog(Dialog dialog) {
        closeAllPopups();
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity == null) return;
        if(mPlan == null) return;
        SDatePicker.showDialog(activity,
                STimestamp.getConfigDateString(STimestamp.getDayBeginEpoch(mPlan.begin)),
                null,
                null,
                (year, month, day) -> {
                    // The picker's month is shifted by one before getDepoch, so month 0 from the
                    // picker is passed as 1.
                    mPlan.begin = STimestamp.getDepoch(year, month + 1, day);
                    updateBegin(dialog);
                    // Moving begin onto or past end pushes end to begin + 1 and refreshes it,
                    // keeping the rule that end follows begin.
                    if(mPlan.end <= mPlan.begin) {
                        mPlan.end = mPlan.begin + 1;
                        updateEnd(dialog);
                    }
                });
    }

    private void openEndDateDialog(Dialog dialog) {
        closeAllPopups();
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity == null) return;
        if(mPlan == null) return;
        SDatePicker.showDialog(activity,
                STimestamp.getConfigDateString(STimestamp.getDayBeginEpoch(mPlan.end)),
                STimestamp.getConfigDateString(STimestamp.getDayBeginEpoch(mPlan.begin + 1)),
                null,
                (year, month, day) -> {
                    mPlan.end = STimestamp.getDepoch(year, month + 1, day);
                    updateEnd(dialog);
                });
    }

    private void openClockDialog(Dialog dialog) {
        closeAllPopups();
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity == null) return;
        if(mPlan == null) return;
        STimePickerDlg.showDialog(activity,
                mPlan.remindClock / 60,
                mPlan.remindClock % 60,
                (hour, minute) -> {
                    mPlan.remindClock = hour * 60 + minute;
                    updateRemindTime(dialog);
                });
    }

    private void openToneDialog(Dialog dialog) {
        closeAllPopups();
        SActivityBase activity = (SActivityBase) getActivity();
        if(activity == null) return;
        if(mPlan == null) return;

        final SActivityBase host = activity;
        List<SNumberPickerDlg.Info> dataList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_tone);
        info.minValue = 0;
        // Picker values are indexes into Configs' tone id array, running from 0 to its length
        // minus one.
        info.maxValue = Configs.getToneIdArray().length - 1;
        info.value = mPlan.remindTone;
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int index) {
                return host.getString(Configs.getToneName(index));
            }

            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int index, int value) {
                // Each step previews the tone, stopping the previous one first so sounds do not
                // overlap. It also saves the choice as the default reminder ringtone, even if the
                // dialog is later cancelled.
                mPlan.remindTone = value;
                SNotifySounds.getInstance().stop();
                SNotifySounds.getInstance().play(Configs.getToneId(value));
                updateRemindRingtone(dialog);
                Configs.setDefReminderRingtone(mPlan.remindTone);
            }

            @Override
            public String getMessage(int index) {
                return null;
            }
        };
        dataList.add(info);
        SNumberPickerDlg.showDialog(host, dataList);
    }

    private void editNote(Dialog dialog) {
        closeAllPopups();
        if(mPlan == null) return;

        String title = getString(R.string.slib_notes);

        // The note is edited in a separate text-input activity. Only a RESULT_DONE result carrying
        // a non-null text replaces the note, and an empty text is accepted and shows the
        // placeholder.
        STextInputActivity.startActivityForResult(this, title, mPlan.note, title, 0, (resultCode, data) -> {
            if(resultCode == STextInputActivity.RESULT_DONE && data != null) {
                String note = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                if(note != null) {
                    mPlan.note = note;
                    updateNote(dialog);
                }
            }
        });
    }

    private void askDel(Dialog dialog) {
        if(mPromptWindow == null) return;

        // Button 1 is OK and button 2 is Cancel. Only a close through button 1 acts, and any other
        // close just leaves the prompt.
        mPromptWindow.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(res -> {
            if(res == SPromptWindow.CLOSED_BUTTON1) {
                if(mPlan != null) {
                    // onDeleted fires from DataController's completion callback. The dismiss below
                    // does not wait for it.
                    DataController.major(dialog.getContext()).delPlan(mPlan, () -> {
                        if(mEventHandler != null) mEventHandler.onDeleted();
                    });
                }
                // Also reached when there is no plan, so confirming still closes the dialog.
                dismiss();
            }
        });
        mPromptWindow.open(0, getString(R.string.del_confirm_question), null);
    }

    private void updateDoneButton(Dialog dialog) {
        STextButton stbDone = dialog.findViewById(R.id.epl_dlg_stb_done);
        int colorRes;
        int backRes;
        boolean enabled;
        // Done stays disabled with the dimmed look until the title is non-empty, and the title
        // watcher re-runs this on every keystroke.
        if(mPlan == null ||  mPlan.title == null || mPlan.title.isEmpty()) {
            colorRes = R.color.colorMinorText;
            backRes = R.drawable.xml_plan_button_dis;
            enabled = false;
        } else {
            colorRes = R.color.colorMajorText;
            backRes = R.drawable.xml_plan_button;
            enabled = true;
        }
        stbDone.setBackgroundResource(backRes);
        stbDone.setEnabled(enabled);
        stbDone.setTextColor(ContextCompat.getColor(dialog.getContext(), colorRes));
    }

    private void setPlan(QPlan plan) {
        mPlan = plan;
        // A plan that already repeats keeps its rule when the category changes. A null or one-time
        // plan may have its repeat rewritten by the category choice.
        mRepeatNotEdited = (mPlan == null || mPlan.repeat == QPlan.REPEAT_TYPE_ONE_TIME);
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * The public entry point. The plan and handler are captured here and injected through
     * onShowDialog.
     */
    public static void showDialog(SActivityBase activity, final QPlan plan, final EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public EditPlanDialog newInstance() {
                return new EditPlanDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((EditPlanDialog) dlg).setPlan(plan);
                ((EditPlanDialog) dlg).setEventHandler(eventHandler);
            }
        });
    }

    /**
     * onDone and onSetIcon receive the same edited plan instance. onCancel is reached from Cancel
     * and Back, and onDeleted after a confirmed deletion completes.
     */
    public interface EventHandler {
        void onCancel();
        void onDone(QPlan plan);
        void onSetIcon(QPlan plan);
        void onDeleted();
    }
}
