// Stand-in for the Google Mobile Ads SDK's AdRequest: an ad request that carries nothing. Not the real library.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * Unlike the real Builder, this one offers no setters such as addKeyword; it can only build.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
