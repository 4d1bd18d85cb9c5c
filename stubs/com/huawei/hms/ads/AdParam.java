// Stand-in for the unserved HMS Ads SDK (only the members this app calls); no ad ever fills.
package com.huawei.hms.ads;

public class AdParam {
    /** Load error code for "no ad available". */
    public static final int ERROR_CODE_NO_AD = 3;

    private AdParam() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder addBiddingParamMap(String adId, BiddingParam param) {
            return this;
        }

        public Builder setTMax(Integer tMax) {
            return this;
        }

        public AdParam build() {
            return new AdParam();
        }
    }
}
