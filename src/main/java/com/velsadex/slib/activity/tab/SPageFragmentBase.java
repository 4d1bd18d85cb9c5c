/*
 * Passes each page's layout resource on to SFragment.
 */
package com.velsadex.slib.activity.tab;

import com.velsadex.slib.core.SFragment;

/**
 * A page of SGuideActivityBase.
 */
public abstract class SPageFragmentBase extends SFragment {
    public SPageFragmentBase(int layoutId) {
        super(layoutId);
    }
}
