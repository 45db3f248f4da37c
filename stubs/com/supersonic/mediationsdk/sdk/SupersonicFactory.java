// Stand-in for the Supersonic mediation SDK (ads are not rebuilt here). Called members only.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

/**
 * Gives the one Supersonic agent. Its events reach the listener on the main thread. Initializing
 * with an app key makes a video available; showing it reports opened, unavailable, start, the
 * reward, end and closed, and then the next video becomes available.
 */
public class SupersonicFactory {
    private static Agent instance;

    private SupersonicFactory() {
    }

    public static synchronized Supersonic getInstance() {
        if (instance == null) {
            instance = new Agent();
        }
        return instance;
    }

    private static final class Agent implements Supersonic {
        private static final int ERROR_INIT_FAILED = 501;
        private static final int ERROR_NO_ADS_TO_SHOW = 509;
        /** The server configures placements and rewards; without one, a default placement grants 1 "reward". */
        private static final Placement DEFAULT_PLACEMENT = new Placement("DefaultRewardedVideo", "reward", 1);

        private RewardedVideoListener listener;
        private String appKey;
        private String userId;
        private boolean initialized;
        private boolean available;
        private boolean showing;

        @Override
        public synchronized void setRewardedVideoListener(RewardedVideoListener l) {
            listener = l;
        }

        @Override
        public synchronized void removeRewardedVideoListener() {
            listener = null;
        }

        @Override
        public synchronized void initRewardedVideo(Activity activity, String key, String user) {
            if (activity == null || key == null || key.trim().isEmpty()) {
                final SupersonicError error = new SupersonicError(ERROR_INIT_FAILED,
                        activity == null ? "Init failed - activity is null" : "Init failed - appKey is missing");
                report(new Event() {
                    public void to(RewardedVideoListener l) {
                        l.onRewardedVideoInitFail(error);
                    }
                });
                return;
            }
            appKey = key;
            userId = user;
            initialized = true;
            // A video is available at once with no network request, unlike the real SDK, which
            // loads ads before reporting one available.
            available = true;
            report(new Event() {
                public void to(RewardedVideoListener l) {
                    l.onRewardedVideoInitSuccess();
                    l.onVideoAvailabilityChanged(true);
                }
            });
        }

        @Override
        public synchronized boolean isRewardedVideoAvailable() {
            return initialized && available && !showing;
        }

        @Override
        public synchronized void showRewardedVideo() {
            if (!isRewardedVideoAvailable()) {
                final SupersonicError error = new SupersonicError(ERROR_NO_ADS_TO_SHOW,
                        showing ? "Show failed - a video is already showing" : "Show failed - no ads to show");
                report(new Event() {
                    public void to(RewardedVideoListener l) {
                        l.onRewardedVideoShowFail(error);
                    }
                });
                return;
            }
            // Nothing is displayed: the whole open-to-close sequence arrives in one main-thread
            // callback, whereas the real SDK shows a video screen and reports these events as it
            // plays.
            showing = true;
            available = false;
            report(new Event() {
                public void to(RewardedVideoListener l) {
                    l.onRewardedVideoAdOpened();
                    l.onVideoAvailabilityChanged(false);
                    l.onVideoStart();
                    l.onRewardedVideoAdRewarded(DEFAULT_PLACEMENT);
                    l.onVideoEnd();
                    synchronized (Agent.this) {
                        showing = false;
                    }
                    l.onRewardedVideoAdClosed();
                }
            });
            // The next video has loaded by the time the closed one is gone.
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoListener l;
                    synchronized (Agent.this) {
                        if (!initialized || available) {
                            return;
                        }
                        available = true;
                        l = listener;
                    }
                    if (l != null) {
                        l.onVideoAvailabilityChanged(true);
                    }
                }
            });
        }

        /** Nothing is on screen between shows, so the activity's lifecycle changes nothing here. */
        @Override
        public void onResume(Activity activity) {
        }

        @Override
        public void onPause(Activity activity) {
        }

        private interface Event {
            void to(RewardedVideoListener l);
        }

        /** Hands the event to the listener set when it runs on the main thread. */
        private static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        private void report(final Event event) {
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoListener l;
                    synchronized (Agent.this) {
                        l = listener;
                    }
                    if (l != null) {
                        event.to(l);
                    }
                }
            });
        }
    }
}
