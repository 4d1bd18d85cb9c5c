/*
 * Lets the user edit a text, with an optional length limit, and returns it to the caller. The
 * fragment-side starter packs title, initial text, hint and limit into extras and starts the
 * screen through SActivityBase with a result callback. onCreate reads the extras back, shows the
 * keyboard, puts the cursor after the initial text and keeps a count label in step with every
 * edit. Done returns the text; cancel returns RESULT_CANCELED.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsadex.slib.R;

/**
 * Full-screen text input. Done returns RESULT_DONE with the text in EXTRA_TEXT_INPUT_RESULT;
 * cancel or back returns RESULT_CANCELED.
 */
public class STextInputActivity extends SActivityBase {
    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";
    /**
     * Its value of 1 equals Activity.RESULT_FIRST_USER and differs from RESULT_OK (-1), so callers
     * must compare the result code with RESULT_DONE.
     */
    public static final int RESULT_DONE = 1;

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LENGTH = "EXTRA_MAX_LENGTH";

    private int mMaxLength;

    /**
     * Opens the input from a fragment of an SActivityBase. maxLength 0 means no limit.
     */
    public static void startActivityForResult(Fragment fragment, String title, String text, String hint,
                                              int maxLength, SActivityBase.ActivityResultCallback callback) {
        // requireActivity throws if the fragment is not attached, and the cast throws if the host
        // is not an SActivityBase.
        SActivityBase activity = (SActivityBase) fragment.requireActivity();
        Intent intent = new Intent(activity, STextInputActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
        activity.startActivityForResult(intent, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_text_input, R.id.slib_ati_main_view);
        // Shows the keyboard on entry and resizes the window to the space left above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getIntent();
        // A missing extra reads as 0, and only values above 0 turn the limit on, so a negative
        // limit also means no limit.
        mMaxLength = intent.getIntExtra(EXTRA_MAX_LENGTH, 0);

        TextView tvTitle = findViewById(R.id.slib_ati_tv_title);
        tvTitle.setText(intent.getStringExtra(EXTRA_TITLE));

        EditText et = findViewById(R.id.slib_ati_et_text);
        et.setHint(intent.getStringExtra(EXTRA_HINT));
        if (mMaxLength > 0) {
            // TextView runs its filters on setText as well, so a longer initial text is cut: with
            // a limit of 5, "abcdefg" shows as "abcde".
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
        }
        String text = intent.getStringExtra(EXTRA_TEXT);
        if (text != null) {
            et.setText(text);
            // The cursor goes to the end of the text that was actually kept, after any filtering.
            et.setSelection(et.getText().length());
        }
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCount(s.length());
            }
        });
        // The watcher reports only later changes, so the label is set once here: a limit of 20
        // with "hello" shows "5/20".
        updateCount(et.getText().length());
        et.requestFocus();

        findViewById(R.id.slib_ati_tv_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.slib_ati_tv_done).setOnClickListener(v -> {
            Intent data = new Intent();
            // The text is returned exactly as typed, so it may be empty and is not trimmed.
            data.putExtra(EXTRA_TEXT_INPUT_RESULT, et.getText().toString());
            setResult(RESULT_DONE, data);
            finish();
        });
    }

    private void updateCount(int length) {
        TextView tvCount = findViewById(R.id.slib_ati_tv_count);
        if (mMaxLength > 0) {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(length + "/" + mMaxLength);
        } else {
            tvCount.setVisibility(View.GONE);
        }
    }
}
