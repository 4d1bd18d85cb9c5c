/*
 * Lets the user pick a plan icon and color from two grids while a preview shows the current pair.
 * showDialog passes the starting icon, color and handler to the created instance. setupViews then
 * replaces non-positive values with random ones, fills both grids with the current choice
 * selected, and draws the preview. The cancel button and back call onCancel, the done button calls
 * onDone with the current pair, and the dialog dismisses itself in each case; touching outside
 * does not close it.
 */
package com.pridator.todo;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.ImageView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.list.SListView;

import java.util.ArrayList;
import java.util.List;

public class PlanIconDialog extends SDialogBase {
    private static final String TAG = "PlanIconDialog";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onDone(int iconId, int colorId);
        void onCancel();
    }

    private EventHandler mEventHandler;
    /**
     * Icon and color ids start at 1; a value of 0 or below is treated as unset in setupViews.
     */
    private int mIcon;
    private int mColor;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_plan_icon;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.pli_dlg_stb_cancel).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onCancel();
            }
            dismiss();
        });

        dialog.findViewById(R.id.pli_dlg_stb_done).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onDone(mIcon, mColor);
            }
            dismiss();
        });

        if (mIcon <= 0) {
            mIcon = QPlan.getRandomIcon();
        }
        if (mColor <= 0) {
            mColor = QPlan.getRandomColor();
        }

        setupIcons(dialog);
        setupColors(dialog);
        updateDemo(dialog);
    }

    @Override
    protected boolean onBackPressed() {
        if (mEventHandler != null) {
            mEventHandler.onCancel();
        }
        dismiss();
        return true;
    }

    /**
     * Offers ids 1 to getIconTotal() - 1. index always equals i, so grid position is id minus 1:
     * icon 5 selects position 4. An id outside that range leaves position 0 selected.
     */
    private void setupIcons(Dialog dialog) {
        List<IconsGridView.ItemData> items = new ArrayList<>();
        int selIndex = 0;
        int index = 1;
        for (int i = 1; i < QPlan.getIconTotal(); i++) {
            IconsGridView.ItemData data = new IconsGridView.ItemData(i);
            items.add(data);
            if (mIcon == i) {
                selIndex = index - 1;
            }
            ++index;
        }
        IconsGridView ig = dialog.findViewById(R.id.pli_dlg_slv_icons);
        ig.setItemClickCallback((position, item) -> {
            IconsGridView.ItemData data = IconsGridView.getData(item);
            if (data != null) {
                mIcon = data.icon;
                updateDemo(dialog);
            }
        });
        // Icons are drawn in the current color, so the grid matches the preview.
        ig.setColor(mColor);
        ig.setData(items);
        ig.setSelected(selIndex);
        ig.scrollToPosition(selIndex);
    }

    private void setupColors(Dialog dialog) {
        List<ColorsGridView.ItemData> items = new ArrayList<>();
        int selIndex = 0;
        int index = 1;
        for (int i = 1; i < QPlan.getColorTotal(); i++) {
            ColorsGridView.ItemData data = new ColorsGridView.ItemData(i);
            items.add(data);
            if (mColor == i) {
                selIndex = index - 1;
            }
            ++index;
        }
        ColorsGridView cg = dialog.findViewById(R.id.pli_dlg_slv_colors);
        // Picking a color also recolors the icon grid, not only the preview.
        cg.setItemClickCallback((position, item) -> {
            ColorsGridView.ItemData data = ColorsGridView.getData(item);
            if (data != null) {
                mColor = data.color;
                IconsGridView ig = dialog.findViewById(R.id.pli_dlg_slv_icons);
                ig.setColor(mColor);
                updateDemo(dialog);
            }
        });
        cg.setData(items);
        cg.setSelected(selIndex);
        cg.scrollToPosition(selIndex);
    }

    /**
     * The preview draws the icon over a round view filled with the chosen color, with a
     * transparent zero-width stroke.
     */
    private void updateDemo(Dialog dialog) {
        ImageView iv = dialog.findViewById(R.id.pli_dlg_iv_demo);
        QPlan.showIcon(iv, mIcon);
        RoundView rv = dialog.findViewById(R.id.pli_dlg_rv_demo);
        rv.setColor(QPlan.getColor(mColor));
        rv.setStroke(Color.TRANSPARENT, 0.0f);
    }

    private void setIcon(int icon) {
        mIcon = icon;
    }

    private void setColor(int color) {
        mColor = color;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Values reach the dialog through the listener's onShowDialog on the created instance, under
     * the tag TAG.
     */
    public static void showDialog(SActivityBase host, int icon, int color, EventHandler eventHandler) {
        showDialog(host, new OnShowDialogListener() {
            @Override
            public PlanIconDialog newInstance() {
                return new PlanIconDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                PlanIconDialog piDlg = (PlanIconDialog)dlg;
                piDlg.setIcon(icon);
                piDlg.setColor(color);
                piDlg.setEventHandler(eventHandler);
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
