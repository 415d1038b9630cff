// Stand-in for the Google Mobile Ads SDK's AdListener: ad events, to be overridden. Not the real library.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Only onAdClosed exists here; the real AdListener also has onAdLoaded, onAdFailedToLoad and
     * other callbacks.
     */
    public void onAdClosed() {
    }
}
