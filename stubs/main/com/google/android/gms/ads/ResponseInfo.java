// Plain stand-in for the (not served) Google Mobile Ads SDK class ResponseInfo.
package com.google.android.gms.ads;

import java.util.List;

public class ResponseInfo {
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(List<AdapterResponseInfo> adapterResponses) {
        this.adapterResponses = adapterResponses;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }
}
