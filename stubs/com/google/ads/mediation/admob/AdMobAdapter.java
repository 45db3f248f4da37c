// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here). Called members only.
package com.google.ads.mediation.admob;

/** The AdMob mediation adapter; callers use its class as the key of network extras. */
public class AdMobAdapter {
}
