// Plain stand-in for the (not served) Google Mobile Ads SDK interface InitializationStatus.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
