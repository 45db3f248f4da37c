// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here). Called members only.
package com.google.android.gms.ads;

/** Receives the events of a full-screen ad being shown; every event is ignored unless overridden. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
