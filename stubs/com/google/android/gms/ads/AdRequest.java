// Stand-in for the unserved Google Mobile Ads SDK (only the members this app calls); no ad ever fills.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
