// Stand-in for the unserved HMS Ads SDK (only the members this app calls); no ad ever fills.
package com.huawei.hms.ads;

import android.content.Context;

public class HwAds {
    private HwAds() {
    }

    public static void init(Context context) {
    }
}
