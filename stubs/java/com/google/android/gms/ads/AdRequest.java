/*
 * Stand-in for the ad service's AdRequest (the ad SDK is not rebuilt here). No ad network is
 * reachable, so a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
