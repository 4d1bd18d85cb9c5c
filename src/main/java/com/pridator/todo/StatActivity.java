/*
 * Shows a statistics screen with one card per category from DataController.major(this), plus a
 * final card for all categories, in the layout's StatListView. onCreate sets the base-class
 * options (password layout, interstitial ads, open transition) before setContentView, then wires
 * the back button and fills the list. onPause sets the close transition.
 */
package com.pridator.todo;

import android.content.Intent;
import android.os.Bundle;

import com.velsadex.slib.activity.SActivityBase;

import java.util.ArrayList;
import java.util.List;

public class StatActivity extends SActivityBase {
    private static final String TAG = "StatActivity";
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.lay_stat_password_protect;

        containInterstitialAds = true;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_out_to_left);
        setContentView(R.layout.activity_stat, R.id.stat_main_view);

        findViewById(R.id.sib_stat_back).setOnClickListener(v -> {
            finish();
        });

        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds one ItemData per category in the order returned, and each starts on the week view.
     * The extra Category with id 0 and an empty name goes last, and StatListView shows an empty
     * name as the category_all string.
     */
    private void setupList() {
        DataController dataController = DataController.major(this);
        List<Category> catList = dataController.getCategories(false);
        List<StatListView.ItemData> dataList = new ArrayList<>();

        for (Category cat : catList) {
            dataList.add(new StatListView.ItemData(cat));
        }
        Category allCat = new Category();
        allCat.id = 0;
        allCat.name = "";
        dataList.add(new StatListView.ItemData(allCat));

        StatListView slv = findViewById(R.id.slv_stat_list);
        slv.setData(dataList);
    }

    public static void startActivity(SActivityBase activity) {
        if (activity != null)
            activity.startActivity(new Intent(activity, StatActivity.class));
    }

    private static void log(String msg) {
    }
}
