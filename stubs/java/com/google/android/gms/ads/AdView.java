// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (no ad service here): a view
// taking its ad size whose every load fails with no fill (code 3), or with the code a test's own
// call to failLoadsWith gives, reported to the ad listener on the main looper after loadAd returns.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class AdView extends View {
    private static int failureCode = AdRequest.ERROR_CODE_NO_FILL;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** For tests: the code every later load fails with (AdRequest.ERROR_CODE_NO_FILL restores it). */
    public static void failLoadsWith(int code) {
        failureCode = code;
    }

    /**
     * Size and unit id may be set again here; the real AdView throws IllegalStateException when
     * either is set a second time.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(failureCode, failureCode == AdRequest.ERROR_CODE_NO_FILL
                        ? "No fill." : "Error " + failureCode + ".", "com.google.android.gms.ads"));
            }
        });
    }

    public void pause() {
        // Nothing is ever shown, so there is nothing to pause.
    }

    public void resume() {
        // Nothing is ever shown, so there is nothing to resume.
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
    }
}
