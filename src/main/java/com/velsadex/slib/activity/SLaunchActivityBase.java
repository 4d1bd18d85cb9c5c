/*
 * Starts the subclass's main screen, then finishes so the launcher screen does not stay behind it,
 * and turns off the transition animation.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher screen: hands over to the main screen and finishes.
 */
public abstract class SLaunchActivityBase extends SActivityBase {
    public abstract Class<?> mainActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, mainActivityClass());
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
