// Stand-in for the unserved HMS Ads SDK (only the members this app calls); no ad ever fills.
package com.huawei.hms.ads;

public class BiddingInfo {
    public Float getPrice() {
        return null;
    }

    public String getCur() {
        return null;
    }

    public String getNurl() {
        return null;
    }

    public String getLurl() {
        return null;
    }
}
