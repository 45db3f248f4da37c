// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here). Called members only.
package com.google.android.gms.ads;

/** Why an ad request did not load. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
