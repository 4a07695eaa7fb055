// Stand-in for Google Mobile Ads' com.google.android.gms.ads.FullScreenContentCallback: the
// full-screen ad callbacks, empty until the app overrides them.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
