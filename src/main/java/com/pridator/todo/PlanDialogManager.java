/*
 * Runs the dialog flow for creating and editing a plan, keeping a working copy in mPlan while
 * EditPlanDialog is shown. When the user asks for an icon, it switches to PlanIconDialog and then
 * reopens the editor, either with the picked values or unchanged. New plans from newPlan or
 * copyNewPlan are saved through addPlan. Existing plans are saved through editPlan, together with
 * the category id the plan had before the edit. The caller's handlers are kept in fields and
 * called only after the save callback runs, so starting another flow replaces mPlan and the
 * handlers of the one before.
 */
package com.pridator.todo;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;

class PlanDialogManager {
    private static final String TAG = "PlanDialogManager";
    private static final boolean DEBUG = false;

    interface EventHandler {
        void onDone(QPlan plan);
    }

    interface DelEventHandler {
        void onDeleted();
    }

    private final SActivityBase mHost;

    private QPlan mPlan;
    private EventHandler mEventHandler;
    private DelEventHandler mDelEventHandler;
    /**
     * Category id the plan had before the current edit, passed to the save call; it is refreshed
     * after each save so that a second save in the same session compares against the saved
     * category.
     */
    private int mOldCatId;

    PlanDialogManager(SActivityBase host) {
        mHost = host;
    }

    /**
     * Builds a fresh plan with a random icon and color, begin date today, reminder clock at the
     * current time and the default ringtone, then opens the editor.
     */
    void newPlan(Category category, EventHandler eventHandler) {
        mEventHandler = eventHandler;
        mPlan = new QPlan();
        mPlan.icon = QPlan.getRandomIcon();
        int color = QPlan.getRandomColor();
        mPlan.setColor(color);

        long epoch = STimestamp.getCurEpoch();
        mPlan.begin = STimestamp.getDepoch(epoch);
        mPlan.remindClock = STimestamp.getClock(epoch);
        mPlan.remindTone = Configs.getDefReminderRingtone();
        if (category != null) {
            mPlan.category = new Category(category);
            // In a check-in category a plan still set to one-time is switched to repeat by day
            // with repeatVal 1.
            if (mPlan.category.pattern == Category.PATTERN_CHECK_INS && mPlan.repeat == QPlan.REPEAT_TYPE_ONE_TIME) {
                mPlan.repeat = QPlan.REPEAT_TYPE_BY_DAY;
                mPlan.repeatVal = 1;
            }
        }
        openNewPlanEditor();
    }

    void copyNewPlan(QPlan src, EventHandler eventHandler) {
        mEventHandler = eventHandler;
        mPlan = new QPlan(src);
        // Id reset to 0 and archived cleared, so the copy is added as a new plan rather than
        // edited.
        mPlan.id = 0;
        mPlan.archived = false;
        int today = STimestamp.getDepoch();
        // Moves past dates up to today. With today 100, begin 90 and end 95, the span is 5, giving
        // begin 100 and end 105. With begin 90 and end 110, only begin becomes 100. A begin after
        // today is left as is.
        if (mPlan.begin <= today) {
            if (mPlan.end <= today) {
                int span = mPlan.end - mPlan.begin;
                mPlan.begin = today;
                mPlan.end = today + span;
            } else {
                mPlan.begin = today;
            }
        }

        openNewPlanEditor();
    }

    private void openNewPlanEditor() {
        EditPlanDialog.showDialog(mHost, mPlan, new EditPlanDialog.EventHandler() {
            @Override
            public void onDone(QPlan plan) {
                log("Done.");
                if (mHost == null) {
                    return;
                }

                // Saves mPlan, not the dialog's plan argument; the caller is notified only inside
                // the save callback.
                DataController.major(mHost).addPlan(mPlan, () -> {
                    if (mEventHandler != null) {
                        mEventHandler.onDone(mPlan);
                    }
                });
            }

            @Override
            public void onSetIcon(QPlan plan) {
                // Copies the dialog's current values into mPlan, so edits made before opening the
                // picker survive the round trip back to the editor.
                mPlan = new QPlan(plan);
                openNewPlanIconPicker();
            }

            @Override
            public void onDeleted() {
                log("Deleted.");
            }

            @Override
            public void onCancel() {
                log("Canceled.");
            }
        });
    }

    private void openNewPlanIconPicker() {
        // Done and cancel both reopen the new-plan editor; only done writes the picked icon and
        // color into mPlan first.
        PlanIconDialog.showDialog(mHost, mPlan.icon, mPlan.getColorId(), new PlanIconDialog.EventHandler() {
            @Override
            public void onDone(int iconId, int colorId) {
                mPlan.icon = iconId;
                mPlan.setColor(colorId);
                openNewPlanEditor();
            }

            @Override
            public void onCancel() {
                openNewPlanEditor();
            }
        });
    }

    void editPlan(QPlan src, EventHandler eventHandler, DelEventHandler delEventHandler) {
        // With no host or no source plan nothing is shown and no handlers are stored.
        if (mHost == null || src == null) {
            return;
        }

        mPlan = new QPlan(src);
        mEventHandler = eventHandler;
        mDelEventHandler = delEventHandler;
        // The category id is recorded when the edit starts (not when the dialog reopens after the
        // icon picker), and again after a save. editPlan receives the category before this edit.
        if (mPlan != null && mPlan.category != null) {
            mOldCatId = mPlan.category.id;
        }

        openPlanEditor();
    }

    private void openPlanEditor() {
        EditPlanDialog.showDialog(mHost, mPlan, new EditPlanDialog.EventHandler() {
            @Override
            public void onDone(QPlan plan) {
                log("Done.");
                if (mHost == null) {
                    return;
                }

                // The category id from before this edit goes along with the plan, so the data
                // layer sees both the old and the new category.
                DataController.major(mHost).editPlan(mPlan, mOldCatId, () -> {
                    if (mPlan != null && mPlan.category != null) {
                        mOldCatId = mPlan.category.id;
                    }
                    if (mEventHandler != null) {
                        mEventHandler.onDone(mPlan);
                    }
                });
            }

            @Override
            public void onSetIcon(QPlan plan) {
                mPlan = new QPlan(plan);
                openPlanIconPicker();
            }

            @Override
            public void onDeleted() {
                log("Deleted.");

                // Deletion from the editor is forwarded only in the edit flow; the new-plan editor
                // just logs it.
                if (mDelEventHandler != null) {
                    mDelEventHandler.onDeleted();
                }
            }

            @Override
            public void onCancel() {
                log("Canceled.");
            }
        });
    }

    private void openPlanIconPicker() {
        // Same round trip as the new-plan picker, but it returns to the edit editor.
        PlanIconDialog.showDialog(mHost, mPlan.icon, mPlan.getColorId(), new PlanIconDialog.EventHandler() {
            @Override
            public void onDone(int iconId, int colorId) {
                mPlan.icon = iconId;
                mPlan.setColor(colorId);
                openPlanEditor();
            }

            @Override
            public void onCancel() {
                openPlanEditor();
            }
        });
    }

    private static void log(String msg) {
        // DEBUG is a compile-time false, so nothing is logged.
        if (DEBUG) {
            LogUtils.log(TAG, msg);
        }
    }
}
