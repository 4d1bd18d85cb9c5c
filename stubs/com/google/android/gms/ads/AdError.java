// Stand-in for the unserved Google Mobile Ads SDK (only the members this app calls); no ad ever fills.
package com.google.android.gms.ads;

public class AdError {
    private final String mMessage;

    public AdError(int code, String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
