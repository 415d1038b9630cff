// Stand-in for the Google Mobile Ads SDK's AdView: a plain banner that shows the word "Ad" once an ad
// is requested; fetches nothing. Not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The real AdView is a ViewGroup, not a TextView; here it is a TextView so that the home screen
 * shows the text "Ad".
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The request is ignored and no AdListener is ever called, whereas the real AdView loads
     * asynchronously and reports to its listener.
     */
    public void loadAd(AdRequest adRequest) {
        setGravity(Gravity.CENTER);
        setText("Ad");
    }
}
