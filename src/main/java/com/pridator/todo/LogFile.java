/*
 * Writes each debug line to logcat and, once the application context is known, appends it with a
 * local time stamp to a text file under the app's files directory.
 */
package com.pridator.todo;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.info.SAppInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log that also appends each line to log.txt in the app's files dir.
 */
class LogFile {
    private static final String FILE_NAME = "log.txt";

    /**
     * Synchronized on the class, so lines written from several threads never interleave in the
     * file.
     */
    static synchronized void Logd(String tag, String msg) {
        Log.d(tag, msg);
        Context context = SAppInfo.getContext();
        // Before the context is set, the line goes to logcat only.
        if (context == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The second argument opens the file in append mode; try-with-resources closes it after
        // each line.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failed write is only reported to logcat; the caller never sees it.
            Log.e(tag, "LogFile: " + e.getMessage());
        }
    }
}
