/*
 * Lists the authors' other apps fetched from the service center, and a tap opens the store page of
 * the chosen app. startActivity clears the red dot before launching. onCreate sets the lock view
 * before setContentView, builds the page and starts the load, whose callback fills the list or
 * shows an empty or failed state.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The authors' other apps, as the service center lists them ("products/works"); a tap opens the
 * store page. Opening the screen clears its red dot.
 */
public class SAuthorsWorksActivity extends SActivityBase {
    /** Red-dot bit of the authors' works entry. */
    public static final int RED_DOT_BIT = 131072;

    public static void startActivity(Activity activity) {
        if (activity == null) return;
        // Marked seen before the screen opens: with nothing seen yet, the stored value becomes
        // 131072, which is bit 17.
        markRedDotSeen(activity, RED_DOT_BIT);
        activity.startActivity(new Intent(activity, SAuthorsWorksActivity.class));
    }

    private final List<Work> mWorks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setContentView's setup; the lock itself appears from onResume.
        passwordProtectLayResId = R.id.slib_me_lay_page_pwd_protect;
        setContentView(R.layout.slib_me_list_page, R.id.slib_me_lay_page_main);
        ((TextView) findViewById(R.id.slib_me_tv_page_title)).setText(R.string.slib_me_works_title);
        findViewById(R.id.slib_me_iv_page_back).setOnClickListener(v -> finish());
        ListView lv = findViewById(R.id.slib_me_lv_page_list);
        // position indexes mWorks directly, because show() builds exactly one row per work in the
        // same order.
        lv.setOnItemClickListener((parent, view, position, id) ->
                SNet.visitMarketDetail(this, mWorks.get(position).pkg));
        load();
    }

    private void load() {
        TextView tvState = findViewById(R.id.slib_me_tv_page_state);
        tvState.setText(R.string.slib_me_loading);
        tvState.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getPackageName());
        params.put("lang", SAppInfo.getLang());
        params.put("platform", SAppInfo.getPlatform(this));
        httpApi.post("products/works", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return WorksResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                // Results that arrive after the screen starts closing are dropped.
                if (isFinishing()) return;
                // Cleared first, so a reload never duplicates entries.
                mWorks.clear();
                List<Work> works = resp == null ? null : ((WorksResp) resp).body;
                if (works != null) {
                    for (Work w : works) {
                        // Entries without a package, and the running app itself, are left out, so
                        // a tap always has a package to open.
                        if (w.pkg != null && !w.pkg.isEmpty() && !w.pkg.equals(getPackageName())) {
                            mWorks.add(w);
                        }
                    }
                }
                show();
            }

            @Override
            public void onError(int code, String msg) {
                if (isFinishing()) return;
                // Only the loading text changes; an existing list stays as it was.
                tvState.setText(R.string.slib_me_load_failed);
            }
        });
    }

    private void show() {
        List<String> rows = new ArrayList<>();
        for (Work w : mWorks) {
            // The name falls back to the package, and a description adds a second line, so name
            // "A" with description "B" gives "A\nB".
            String name = w.name == null || w.name.isEmpty() ? w.pkg : w.name;
            rows.add(w.desc == null || w.desc.isEmpty() ? name : name + "\n" + w.desc);
        }
        ListView lv = findViewById(R.id.slib_me_lv_page_list);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        TextView tvState = findViewById(R.id.slib_me_tv_page_state);
        // With no rows, the state line stays visible and shows the empty message.
        if (rows.isEmpty()) {
            tvState.setText(R.string.slib_me_works_empty);
        } else {
            tvState.setVisibility(View.GONE);
        }
    }

    static class Work {
        String pkg;
        String name;
        String desc;
    }

    /**
     * getParseClass() hands this class to SHttpApi, which parses the response body into it.
     */
    private static class WorksResp extends SHttpApi.Resp {
        List<Work> body;
    }
}
