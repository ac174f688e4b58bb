package com.google.android.gms.ads;

/** Stand-in for AdMob's AdListener: the callbacks an ad view reports to. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
