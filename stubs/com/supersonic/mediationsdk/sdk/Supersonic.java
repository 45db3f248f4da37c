// Stand-in for the Supersonic mediation SDK (ads are not rebuilt here). Called members only.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

/** The mediation agent; SupersonicFactory.getInstance() gives the one instance. */
public interface Supersonic {
    void setRewardedVideoListener(RewardedVideoListener listener);

    void removeRewardedVideoListener();

    void initRewardedVideo(Activity activity, String appKey, String userId);

    boolean isRewardedVideoAvailable();

    void showRewardedVideo();

    void onResume(Activity activity);

    void onPause(Activity activity);
}
