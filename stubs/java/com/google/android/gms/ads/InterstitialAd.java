package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's full-screen ad. No ad network is reachable here, so it never
 * loads and show() does nothing; the app then falls back to its own no-ad dialog.
 */
public class InterstitialAd {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
