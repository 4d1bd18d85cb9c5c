/*
 * Drives a check button for one task. update maps the task's state to an icon, a label, a color
 * and a scale, and binds clicks to toggle. toggle flips the task between done and not done, saves
 * it through DataController, then refreshes widgets and notifies the EventHandler. Marking done
 * plays a short tone and enters a highlighting state that mRunnableDone ends 150 ms later, so the
 * button shows the highlighted icon at 1.1 scale before the plain done look. mState is recomputed
 * on each update, and lazily by the is* queries while it is still na.
 */
package com.pridator.todo;

import android.media.ToneGenerator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;

class ChkBtnController {
    private static final String TAG = "ChkBtnController";
    private static final boolean DEBUG = false;

    interface EventHandler {
        void onUpdate();
        void onDoneChanged();
    }

    /**
     * na means not yet computed or no task. ready and delayed both mean not done; delayed means
     * the task's day or reminder time has passed. highlighting is the brief state right after
     * marking done.
     */
    private enum State {
        na,
        ready,
        delayed,
        highlighting,
        done
    }

    /**
     * Posts, and on undo cancels, the delayed end of highlighting.
     */
    private final SHandler mHandler = new SHandler();
    private EventHandler mEventHandler;

    private QTask mTask;
    private State mState;

    /**
     * Set by toggle when the task becomes done and cleared by mRunnableDone or by undoing. For a
     * done task it decides between highlighting and done.
     */
    private boolean mHighlighting;

    static final float HIGHLIGHT_SCALE = 1.1f;

    ChkBtnController() {
        log("a mHighlighting = false");
        mHighlighting = false;
        mState = State.na;
    }

    void update(View btnView, ImageView icon, TextView text, QTask task, EventHandler eventHandler) {
        // A null task leaves the views, the handler and the previous state untouched.
        if (task == null) return;
        mTask = task;
        mEventHandler = eventHandler;
        mState = getState();
        log("update");
        if (btnView != null) {
            btnView.setOnClickListener(v -> toggle(btnView));
        }
        // A task without a plan counts as one-time, which picks the labels without the today
        // wording.
        boolean isOnce = mTask.plan == null || mTask.plan.repeat == QPlan.REPEAT_TYPE_ONE_TIME;
        // The label color stays primary except in the done state, which switches it to sub text.
        int iconId, textId, textColor = R.color.colorDlgPrimaryText;
        log("state: " + mState);
        switch (mState) {
            case highlighting:
                iconId = mTask.isCheckIn() ? R.drawable.img_chkin_done_b : R.drawable.img_task_done_h;
                textId = mTask.isCheckIn() ?
                        (isOnce ? R.string.checked_in : R.string.checked_in_today) :
                        (isOnce ? R.string.finished : R.string.completed_today);
                break;
            case done:
                iconId = mTask.isCheckIn() ? R.drawable.img_chkin_done_g : R.drawable.img_task_done_g;
                textId = mTask.isCheckIn() ?
                        (isOnce ? R.string.checked_in : R.string.checked_in_today) :
                        (isOnce ? R.string.finished : R.string.completed_today);
                textColor = R.color.colorSubText;
                break;
            case na:
            case ready:
            case delayed:
            default:
                iconId = mTask.isCheckIn() ? R.drawable.img_chkin_chkbox : R.drawable.img_task_chkbox;
                textId = mTask.isCheckIn() ?
                        (isOnce ? R.string.not_checked_in : R.string.not_checked_in_today) :
                        (isOnce ? R.string.unfinished : R.string.not_completed_today);
                break;
        }
        if (icon != null) {
            icon.setImageResource(iconId);
            // Scale is set on every call, so a view leaving the highlighting state returns to 1.
            if (mState == State.highlighting) {
                icon.setScaleX(HIGHLIGHT_SCALE);
                icon.setScaleY(HIGHLIGHT_SCALE);
            } else {
                icon.setScaleX(1f);
                icon.setScaleY(1f);
            }
        }
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(text.getContext(), textColor));
            text.setText(text.getContext().getString(textId));
            if (mState == State.highlighting) {
                text.setScaleX(HIGHLIGHT_SCALE);
                text.setScaleY(HIGHLIGHT_SCALE);
            } else {
                text.setScaleX(1f);
                text.setScaleY(1f);
            }
        }
    }

    private void toggle(View view) {
        if (mTask == null || view == null) return;
        // A null doneAt means not done; marking done stores the current epoch in it.
        if (STimestamp.ISNULL(mTask.doneAt)) {
            mTask.doneAt = STimestamp.getCurEpoch();
            mHighlighting = true;
        } else {
            mTask.doneAt = STimestamp.NULL();
            mHighlighting = false;
            log("b mHighlighting = false");
        }
        // Everything after the toggle runs in the save callback, so widgets and the handler see
        // the saved state.
        DataController.major(view.getContext()).saveTask(mTask, () -> {
            DataController.updateWidgets(view.getContext());
            if (mEventHandler != null) {
                mEventHandler.onUpdate();
            }
            // Undoing cancels a pending highlight end, so that runnable cannot later clear the
            // flag or fire onDoneChanged a second time.
            if (STimestamp.ISNULL(mTask.doneAt)) {
                mHandler.removeCallbacks(mRunnableDone);
                if (mEventHandler != null) {
                    mEventHandler.onDoneChanged();
                }
            } else {
                SNotifySounds.getInstance().play(ToneGenerator.TONE_DTMF_4, 0.1f);
                // For a newly done task, onDoneChanged is sent only when the runnable fires, 150
                // ms after the tone starts.
                mHandler.postDelayed(mRunnableDone, 150);
            }
        });
    }

    private final Runnable mRunnableDone = () -> {
        log("c mHighlighting = false");
        mHighlighting = false;
        if (mEventHandler != null) {
            mEventHandler.onUpdate();
            mEventHandler.onDoneChanged();
        }
    };

    /**
     * Derived from doneAt, the current time and mHighlighting; with no task the result is na.
     */
    private State getState() {
        if (mTask != null) {
            if (STimestamp.ISNULL(mTask.doneAt)) {
                if (isTaskDelayed(mTask)) {
                    return State.delayed;
                } else {
                    return State.ready;
                }
            } else {
                if (mHighlighting) {
                    return State.highlighting;
                } else {
                    return State.done;
                }
            }
        }
        return State.na;
    }

    /**
     * True when the task is not done and either the current day index is past the task's day (for
     * example depoch 101 against 100), or it is the same day, the plan has a reminder, and its
     * clock value is below the current clock.
     */
    static boolean isTaskDelayed(QTask task) {
        if (task != null && STimestamp.ISNULL(task.doneAt)) {
            long myEpoch = STimestamp.getCurEpoch();
            int myDepoch = STimestamp.getDepoch(myEpoch);
            int myClock = STimestamp.getClock(myEpoch);
            return (myDepoch > task.depoch ||
                    (myDepoch == task.depoch && task.plan != null &&
                            task.plan.remind &&
                            task.plan.remindClock < myClock));
        }
        return false;
    }

    /**
     * The cached mState can be stale until the next update, because these queries recompute it
     * only while it is na.
     */
    boolean isDone() {
        if (mState == State.na) {
            mState = getState();
        }
        return mState == State.done;
    }

    boolean isDelayed() {
        if (mState == State.na) {
            mState = getState();
        }
        return mState == State.delayed;
    }

    boolean isHighlighting() {
        if (mState == State.na) {
            mState = getState();
        }
        return mState == State.highlighting;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

}
