package com.pridator.todo;

import android.app.Application;

import com.velsadex.slib.info.SAppInfo;

/**
 * The process start: gives the library its context, configures the home-screen widget and schedules the
 * reminder job, so that the widget and the reminders work when no screen runs.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SAppInfo.init(this);
        WidgetConfigures.init();
        NotifyJobService.schedule(this, DataController::checkForNotification);
    }
}
