package com.velsadex.slib.platform;

import android.app.Activity;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;

/** The FAQ page; opening it clears its red dot. */
public class SFaq {
    /** Red-dot bit of the FAQ entry. */
    public static final int RED_DOT_BIT = 65536;

    public static void startActivity(Activity activity) {
        if (activity == null) return;
        SActivityBase.markRedDotSeen(activity, RED_DOT_BIT);
        STermsOfUseActivity.startActivity(activity, R.string.slib_me_faq_title, R.string.slib_me_faq_text);
    }
}
