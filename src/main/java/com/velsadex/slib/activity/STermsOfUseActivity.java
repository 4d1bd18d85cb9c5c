/*
 * Shows a title and a text taken from string resources named in intent extras, with the
 * terms-of-use strings as defaults, and closes on the back icon. startActivity fills both extras
 * so that this one screen can show other pages.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.R;

/** A page of text: the terms of use by default; SFaq opens it with the FAQ text. */
public class STermsOfUseActivity extends SActivityBase {
    /**
     * Package-private keys: the static starter writes them and onCreate reads them back as
     * resource ids.
     */
    static final String EXTRA_TITLE_RES = "EXTRA_TITLE_RES";
    static final String EXTRA_TEXT_RES = "EXTRA_TEXT_RES";

    /** Opens the page with another title and text. */
    public static void startActivity(Activity activity, int titleRes, int textRes) {
        Intent intent = new Intent(activity, STermsOfUseActivity.class);
        intent.putExtra(EXTRA_TITLE_RES, titleRes);
        intent.putExtra(EXTRA_TEXT_RES, textRes);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_me_lay_page_pwd_protect;
        setContentView(R.layout.slib_me_text_page, R.id.slib_me_lay_page_main);
        // Without the extras, for example when the screen is opened by a plain intent, the
        // terms-of-use title and text are shown.
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE_RES, R.string.slib_me_terms_title);
        int textRes = getIntent().getIntExtra(EXTRA_TEXT_RES, R.string.slib_me_terms_text);
        ((TextView) findViewById(R.id.slib_me_tv_page_title)).setText(titleRes);
        ((TextView) findViewById(R.id.slib_me_tv_page_text)).setText(textRes);
        findViewById(R.id.slib_me_iv_page_back).setOnClickListener(v -> finish());
    }
}
