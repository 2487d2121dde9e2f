package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's listener: every callback is empty by default.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
