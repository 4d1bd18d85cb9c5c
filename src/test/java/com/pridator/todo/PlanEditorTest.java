/*
 * Drives the plan editor and the dialogs around it through MainActivity, with Robolectric's clock
 * fixed at T0 and the static helpers imported from TodayScreenTest. setUp waits for categories to
 * load before any test acts. today holds the day number that begin and end are checked against.
 * Tests open dialogs by tapping real views and drive the nested pickers through
 * ShadowDialog.getLatestDialog. They then press done and read the stored plans back.
 */
package com.pridator.todo;

import static com.pridator.todo.TodayScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.calendar.STimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.LocalDate;
import java.util.List;

/** The plan editor and its neighbours through the real screens: JOBS.md jobs 10-14. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velsadex.slib.calendar") // STimestamp follows Robolectric's clock
public class PlanEditorTest {
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    /**
     * The day number under the fixed clock, used for expected begin and end values.
     */
    private int today;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        // The clock is set before the activity starts so that today and the stored dates agree.
        SystemClock.setCurrentTimeMillis(T0);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        today = STimestamp.getDepoch();
        // Categories load asynchronously, and the editor tests pick from them.
        TestUtil.waitFor(() -> DataController.major(act).categoriesReady());
        frames();
    }

    @Test
    public void topButtonCreatesPlanOnceTitled() throws Exception {
        act.findViewById(R.id.sib_main_top_btn).performClick();
        frames();
        View d = dialogView(act, "EditPlanDialog");
        assertEquals(act.getString(R.string.new_plan), text(d, R.id.epl_dlg_tv_title));
        assertEquals(View.GONE, d.findViewById(R.id.epl_dlg_stb_del).getVisibility());
        View done = d.findViewById(R.id.epl_dlg_stb_done);
        // Done is enabled only while the title is non-empty; this is checked in both directions.
        assertFalse(done.isEnabled());
        TextView title = d.findViewById(R.id.epl_dlg_ste_input);
        title.setText("Read");
        assertTrue(done.isEnabled());
        title.setText("");
        assertFalse(done.isEnabled());
        title.setText("Read");
        done.performClick();
        frames();
        assertNull(dialog(act, "EditPlanDialog"));
        List<QPlan> stored = plans(act, false, "Read");
        assertEquals(1, stored.size());
        // A new plan defaults to today for both begin and end.
        assertEquals(List.of(today, today), List.of(stored.get(0).begin, stored.get(0).end));
        assertNotNull(rowOf(act, "Read"));
    }

    @Test
    public void iconAndColourPickerReturnsToEditor() throws Exception {
        act.findViewById(R.id.sib_main_top_btn).performClick();
        frames();
        ((TextView) dialogView(act, "EditPlanDialog").findViewById(R.id.epl_dlg_ste_input)).setText("Read");
        // Tapping the demo swaps the editor for the icon dialog; done there brings the editor back
        // with the typed title kept.
        dialogView(act, "EditPlanDialog").findViewById(R.id.epl_dlg_lay_demo).performClick();
        frames();
        assertNull(dialog(act, "EditPlanDialog"));
        View d = dialogView(act, "PlanIconDialog");
        // pick returns position plus one, which matches the stored icon and colour ids.
        int icon = pick(d.findViewById(R.id.pli_dlg_slv_icons));
        int color = pick(d.findViewById(R.id.pli_dlg_slv_colors));
        d.findViewById(R.id.pli_dlg_stb_done).performClick();
        frames();
        assertNull(dialog(act, "PlanIconDialog"));
        View e = dialogView(act, "EditPlanDialog");
        assertEquals("Read", text(e, R.id.epl_dlg_ste_input));
        e.findViewById(R.id.epl_dlg_stb_done).performClick();
        frames();
        QPlan p = plans(act, false, "Read").get(0);
        assertEquals(icon, p.icon);
        assertEquals(color, p.getColorId());
    }

    @Test
    public void editorChangesCategoryRepeatDatesReminderToneAndNote() throws Exception {
        QPlan p = add(act, "Report", 0, 0, today);
        View d = openEditor("Report");
        assertEquals(act.getString(R.string.edit_plan), text(d, R.id.epl_dlg_tv_title));
        // The category at index 1; its pattern is expected to be stored as 1.
        String chkIns = cat(act, 1).getName();
        d.findViewById(R.id.epl_dlg_tv_category).performClick();
        frames();
        View bubble = d.findViewById(R.id.epl_dlg_cat_bub);
        // row climbs from the name text to its list row; picking a row closes the bubble.
        row(findText(bubble, chkIns)).performClick();
        assertFalse(bubble.isShown());
        assertEquals(chkIns, text(d, R.id.epl_dlg_tv_category));
        assertEquals(act.getString(R.string.everyday), text(d, R.id.epl_dlg_tv_repeat));
        d.findViewById(R.id.epl_dlg_lay_repeat).performClick();
        // Repeat option v2 stores repeat type 1 with value 2.
        d.findViewById(R.id.lay_rpb_v2).performClick();
        assertEquals(QPlan.getRepeatString(act, 1, 2), text(d, R.id.epl_dlg_tv_repeat));

        // Turning the range on shows the end field.
        d.findViewById(R.id.epl_dlg_lay_range).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.epl_dlg_lay_end).getVisibility());
        d.findViewById(R.id.epl_dlg_lay_begin).performClick();
        // Moving begin to today+2 pushes end to today+3, one day after it.
        setDate(today + 2);
        assertEquals(STimestamp.getDepochDateString(today + 2, false), text(d, R.id.epl_dlg_tv_begin));
        assertEquals(STimestamp.getDepochDateString(today + 3, false), text(d, R.id.epl_dlg_tv_end));
        d.findViewById(R.id.epl_dlg_lay_end).performClick();
        setDate(today + 6);

        assertEquals(View.GONE, d.findViewById(R.id.epl_dlg_lay_time).getVisibility());
        // The reminder switch reveals the time row.
        d.findViewById(R.id.epl_dlg_sis_reminder).performClick();
        d.findViewById(R.id.epl_dlg_lay_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 8:30 is stored as minutes of the day: 8 × 60 + 30 = 510.
        assertEquals(STimestamp.getClockString(510), text(d, R.id.epl_dlg_tv_time));
        int tones = ShadowToneGenerator.getPlayedTones().size();
        d.findViewById(R.id.epl_dlg_lay_ringtone).performClick();
        AlertDialog toneDlg = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker np = toneDlg.findViewById(R.id.slib_npd_np_picker);
        // Calls the listener directly to choose tone 2, which plays exactly one preview tone.
        shadowOf(np).getOnValueChangeListener().onValueChange(np, np.getValue(), 2);
        toneDlg.dismiss();
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(act.getString(Configs.getToneName(2)), text(d, R.id.epl_dlg_tv_ringtone));

        d.findViewById(R.id.epl_dlg_stb_note).performClick();
        ShadowActivity.IntentForResult input = shadowOf(act).getNextStartedActivityForResult();
        // Result code 1 with EXTRA_TEXT_INPUT_RESULT fills the note.
        shadowOf(act).receiveResult(input.intent, 1, new Intent().putExtra("EXTRA_TEXT_INPUT_RESULT", "bring water"));
        assertEquals("bring water", text(d, R.id.epl_dlg_stb_note));

        d.findViewById(R.id.epl_dlg_stb_done).performClick();
        frames();
        QPlan s = plans(act, false, "Report").get(0);
        assertEquals(p.id, s.id);
        assertEquals(List.of(1, 1, 2, today + 2, today + 6, 510, 2), List.of(s.category.pattern, s.repeat,
                s.repeatVal, s.begin, s.end, s.remindClock, s.remindTone));
        assertTrue(s.remind);
        assertEquals("bring water", s.note);
        // The chosen tone also becomes the default reminder tone.
        assertEquals(2, Configs.getDefReminderRingtone());
    }

    @Test
    public void archivedPlanIsCopiedIntoNewPlan() throws Exception {
        QPlan p = add(act, "Old", 0, 0, today - 5);
        boolean[] done = {false};
        // setArchived reports completion through a callback; the one-element array lets the lambda
        // set a flag that waitFor polls.
        DataController.major(act).setArchived(p, true, () -> done[0] = true);
        TestUtil.waitFor(() -> done[0]);
        ViewTaskDialog.showDialog(act, p, null);
        frames();
        View v = dialogView(act, "ViewTaskDialog");
        assertEquals(act.getString(R.string.archived), text(v, R.id.vtl_dlg_tv_status));
        assertEquals(act.getString(R.string.copy_a_new_plan), text(v, R.id.vtl_dlg_tv_check));
        // For an archived plan the check row offers a copy and opens a new-plan editor with the
        // old title.
        v.findViewById(R.id.vtl_dlg_lay_check).performClick();
        frames();
        View e = dialogView(act, "EditPlanDialog");
        assertEquals(act.getString(R.string.new_plan), text(e, R.id.epl_dlg_tv_title));
        assertEquals("Old", text(e, R.id.epl_dlg_ste_input));
        e.findViewById(R.id.epl_dlg_stb_done).performClick();
        frames();
        QPlan copy = plans(act, false, "Old").get(0);
        // The copy gets a new id and today's dates, while the archived original stays stored.
        assertNotEquals(p.id, copy.id);
        assertEquals(List.of(today, today), List.of(copy.begin, copy.end));
        assertEquals(1, plans(act, true, "Old").size());
    }

    @Test
    public void deleteAsksFirstThenRemovesPlan() throws Exception {
        add(act, "Report", 0, 0, today);
        View d = openEditor("Report");
        d.findViewById(R.id.epl_dlg_stb_del).performClick();
        // btn2 dismisses the confirmation, removing its views, and nothing is deleted.
        d.findViewById(R.id.slib_pw_tv_btn2).performClick();
        assertNull(d.findViewById(R.id.slib_pw_tv_btn2));
        assertEquals(1, plans(act, false, "Report").size());
        d.findViewById(R.id.epl_dlg_stb_del).performClick();
        assertEquals(act.getString(R.string.del_confirm_question), text(d, R.id.slib_pw_tv_message));
        // btn1 confirms: the editor closes and the plan leaves both storage and the today list.
        d.findViewById(R.id.slib_pw_tv_btn1).performClick();
        frames();
        assertNull(dialog(act, "EditPlanDialog"));
        assertEquals(0, plans(act, false, "Report").size());
        assertNull(findText(act.findViewById(R.id.slv_today_list), "Report"));
    }

    /** Today row → task details → icon: the editor of a stored plan. */
    private View openEditor(String title) throws Exception {
        // A pause and resume refreshes the today list so that a plan added directly shows as a
        // row.
        ctl.pause().resume();
        frames();
        rowOf(act, title).performClick();
        frames();
        dialogView(act, "ViewTaskDialog").findViewById(R.id.vtl_dlg_lay_icon).performClick();
        frames();
        return dialogView(act, "EditPlanDialog");
    }

    private void setDate(int depoch) {
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the minus one; day 0 is 1970-01-01 and gives
        // updateDate(1970, 0, 1).
        LocalDate date = LocalDate.ofEpochDay(depoch);
        dlg.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the second shown cell of a grid; returns its id (position + 1). */
    private static int pick(View grid) {
        // The grid's first child is its RecyclerView; the second shown cell is tapped.
        RecyclerView rv = (RecyclerView) ((android.view.ViewGroup) grid).getChildAt(0);
        View cell = rv.getChildAt(1);
        cell.performClick();
        return rv.getChildAdapterPosition(cell) + 1;
    }

    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Returns the direct child of the RecyclerView, the whole row that holds the given text.
        return v;
    }
}
