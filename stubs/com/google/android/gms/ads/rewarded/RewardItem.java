// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here). Called members only.
package com.google.android.gms.ads.rewarded;

/** The reward a user earned by watching a rewarded ad. */
public interface RewardItem {
    String getType();

    int getAmount();
}
