/*
 * Stand-in for the ad service's AdListener (the ad SDK is not rebuilt here). No ad network is
 * reachable, so none of its callbacks is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
