// Stand-in for the unserved HMS Ads SDK (only the members this app calls); no ad ever fills.
package com.huawei.hms.ads;

public class BiddingParam {
    public BiddingParam() {
    }
}
