/*
 * Stand-in for the ad SDK's ad event callbacks, which are not served here. The stand-in
 * InterstitialAd never loads an ad, so none of these is called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
