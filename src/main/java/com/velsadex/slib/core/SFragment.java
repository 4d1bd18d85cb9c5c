package com.velsadex.slib.core;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment built from a layout id. init() runs once the view exists; update() runs on every resume
 * while the page is shown.
 */
public abstract class SFragment extends Fragment {
    public SFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            safeUpdate();
        }
    }

    protected abstract void init();

    public abstract void update();

    /** update() only when the view is there. */
    public void safeUpdate() {
        if (isAdded() && getView() != null) {
            update();
        }
    }

    /** Called by the host when the page goes away: stop what it started. */
    public void onRelease() {
    }

    /** Returns true when the page handled the back key. */
    public boolean onBackPressed() {
        return false;
    }

    public <T extends View> T findViewById(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }
}
