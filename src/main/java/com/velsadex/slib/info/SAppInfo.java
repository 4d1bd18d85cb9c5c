/*
 * Holds the application context set by init, which also initialises SConfigsBase. It reads app
 * facts: a normalised language tag, the package version name, and manifest meta-data strings, each
 * giving "" on failure.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;

/**
 * App facts: the version from the package, the rest from the manifest's application meta-data
 * SLIB_GROUP_ID, SLIB_PLATFORM, SLIB_SPECIAL_REQ and SLIB_APP_ICP ("" when absent).
 */
public class SAppInfo {
    /**
     * An application context, so no activity is kept alive; null until init runs.
     */
    private static Context sContext;

    public static void init(Context context) {
        // Stored before SConfigsBase.init, which receives the same application context.
        sContext = context.getApplicationContext();
        SConfigsBase.init(sContext);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Lower-case "language-country" of the default locale, e.g. "en-us", "zh-cn", "in-id".
     */
    public static String getLang() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Android's legacy codes
        if (lang.equals("id")) {
            lang = "in";
        } else if (lang.equals("he")) {
            lang = "iw";
        } else if (lang.equals("yi")) {
            lang = "ji";
        }
        String country = locale.getCountry();
        // With no country only the language is returned, for example "fr".
        return (country.isEmpty() ? lang : lang + "-" + country).toLowerCase(Locale.US);
    }

    public static String getVer(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the manifest sets none.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getGroupId(Context context) {
        return getMetaData(context, "SLIB_GROUP_ID");
    }

    public static String getPlatform(Context context) {
        return getMetaData(context, "SLIB_PLATFORM");
    }

    public static String getSpecialReq(Context context) {
        return getMetaData(context, "SLIB_SPECIAL_REQ");
    }

    public static String getAppIcp(Context context) {
        return getMetaData(context, "SLIB_APP_ICP");
    }

    /** The meta-data value named name in the manifest's application element, or "". */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // A missing bundle or key gives ""; a non-string value such as an integer comes back
            // as its decimal text through toString.
            Object value = data == null ? null : data.get(name);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
