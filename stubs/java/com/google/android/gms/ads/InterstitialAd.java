/*
 * Stand-in for the ad service's full-screen ad (the ad SDK is not rebuilt here). No ad network is
 * reachable: nothing ever loads, so isLoaded() answers false and the listener is never called.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false here; the SDK reports whether an ad loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
