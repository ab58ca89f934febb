// Plain stand-in for the (not served) Google Mobile Ads SDK class AdapterResponseInfo.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adapterClassName;
    private final AdError adError;

    public AdapterResponseInfo(String adapterClassName, AdError adError) {
        this.adapterClassName = adapterClassName;
        this.adError = adError;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    /** Null when the adapter reported no error. */
    public AdError getAdError() {
        return adError;
    }
}
