// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here). Called members only.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

/**
 * A rewarded ad. Loading succeeds for any non-empty ad unit id. Showing reports shown, the
 * reward and dismissed, in that order, on the main thread; an ad can be shown once.
 */
public class RewardedAd {
    /** The invalid-request error code, given for an empty ad unit id. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** The show error code for an ad that was already shown. */
    private static final int ERROR_CODE_AD_REUSED = 1;
    /** The reward when the show carries no custom data naming one. */
    private static final String DEFAULT_REWARD_TYPE = "reward";
    private static final int DEFAULT_REWARD_AMOUNT = 1;

    private final String adUnitId;
    private final AdManagerAdRequest request;
    private FullScreenContentCallback fullScreenContentCallback;
    private ServerSideVerificationOptions verificationOptions;
    private boolean shown;

    private RewardedAd(String adUnitId, AdManagerAdRequest request) {
        this.adUnitId = adUnitId;
        this.request = request;
    }

    public static void load(Context context, final String adUnitId, final AdManagerAdRequest request,
                            final RewardedAdLoadCallback callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException("context and callback must not be null");
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Fails only for an empty or null id, never for network or fill; the SDK asks the
                // ad server.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                            "Invalid request: the ad unit id is empty."));
                } else {
                    callback.onAdLoaded(new RewardedAd(adUnitId, request));
                }
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        verificationOptions = options;
    }

    /** The reward this ad grants: the verification options' custom data names it, else "reward"; 1 of it. */
    public RewardItem getRewardItem() {
        // The SDK instead sends custom data to the server-side verification callback and takes the
        // reward from the ad unit's settings.
        String custom = verificationOptions == null ? null : verificationOptions.getCustomData();
        final String type = custom == null || custom.isEmpty() ? DEFAULT_REWARD_TYPE : custom;
        return new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return DEFAULT_REWARD_AMOUNT;
            }
        };
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        final boolean reused = shown;
        shown = true;
        final FullScreenContentCallback callback = fullScreenContentCallback;
        final RewardItem reward = getRewardItem();
        // Fires all three in one main-thread task and ignores the activity; the SDK waits for the
        // user to watch and close the ad, and gives no reward if it is closed early.
        post(new Runnable() {
            @Override
            public void run() {
                if (reused) {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(
                                new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown."));
                    }
                    return;
                }
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                }
                if (listener != null) {
                    listener.onUserEarnedReward(reward);
                }
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
