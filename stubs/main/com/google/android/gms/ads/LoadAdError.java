// Plain stand-in for the (not served) Google Mobile Ads SDK class LoadAdError.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.responseInfo = responseInfo;
    }

    /** What every load gets here: no ad network is served, so no adapter ran. */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No ad is available.", "com.google.android.gms.ads", new ResponseInfo(java.util.Collections.emptyList()));
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
