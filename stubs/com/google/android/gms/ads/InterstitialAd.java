// Stand-in for the Google Mobile Ads SDK's InterstitialAd: an interstitial that never loads. Not the real library.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    /**
     * The context is ignored.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        // The listener is stored but never called, so onAdClosed never fires here; the real SDK
        // calls it when a shown interstitial is dismissed.
        this.adListener = adListener;
    }

    /** No ad service here: the request is dropped and nothing loads. */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        // Always false, so code that checks isLoaded before calling show never shows anything.
        return false;
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
