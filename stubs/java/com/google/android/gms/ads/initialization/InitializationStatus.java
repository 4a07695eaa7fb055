// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus:
// the status MobileAds.initialize hands to its listener (no adapters here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
