// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here). Called members only.
package com.google.android.gms.ads.initialization;

/** What initializing reported; the callers read nothing from it. */
public interface InitializationStatus {
}
