/*
 * Stand-in for the ad service's banner view (the ad SDK is not rebuilt here): a plain View that
 * the layout inflates. No ad network is reachable, so it never shows an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here, unlike the SDK's, which requests an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
