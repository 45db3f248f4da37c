/*
 * Checks how SupersonicUtility turns rewarded-video events into engine callbacks, with
 * ShadowSupersonicUtility installed. The utility is driven only through static methods and reports
 * to the engine by calls that EngineCalls records. calls() first flushes the main looper so posted
 * callbacks land, then takes the record. Setup clears what the launch recorded, so each assertion
 * sees only the calls made since the previous take.
 */
package com.ea.game.nba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;
import shadows.ShadowSupersonicUtility;

import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Supersonic rewarded video for the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowSupersonicUtility.class })
public class SupersonicUtilityTest {
    private ActivityController<NBAMainActivity> controller;

    @Before
    public void launch() {
        GameHost.arm64();
        controller = GameHost.launch(GameHost.launchIntent());
        EngineCalls.calls.clear();
    }

    @After
    public void destroy() {
        // SupersonicUtility keeps static state such as its listener, and that state outlives the
        // activity, so it is ended here explicitly before the activity is torn down.
        SupersonicUtility.onDestroy();
        controller.pause().stop().destroy();
    }

    // Returning take() rather than the live list relies on take emptying the record, so each
    // exact-list check below sees only the new calls.
    private static List<String> calls() {
        GameHost.idle();
        return EngineCalls.take();
    }

    @Test
    public void initializedVideoShowsAndReportsTheReward() {
        SupersonicUtility.initializeSupersonic("app-1", "user-1");
        assertEquals(List.of("NativeOnSupersonicHasAds()"), calls());
        assertTrue(SupersonicUtility.getAdsAvailable());

        SupersonicUtility.onPause();
        SupersonicUtility.onResume();
        SupersonicUtility.showMovie();
        // One show runs the whole video cycle in this order: availability drops, the reward is
        // reported as true, and availability comes back.
        assertEquals(List.of("NativeOnSupersonicNoMoreAds()", "NativeOnSupersonicAdComplete(true)", "NativeOnSupersonicHasAds()"), calls());
        assertTrue(SupersonicUtility.getAdsAvailable());
    }

    @Test
    public void disabledIdUserChangeRewardFlagAndAvailability() {
        // Neither this key nor a null key produces any engine call, and showMovie before a usable
        // init is silent too, so no ads are reported as available.
        SupersonicUtility.initializeSupersonic("ffffffff", "user-1");
        SupersonicUtility.initializeSupersonic(null, "user-1");
        SupersonicUtility.showMovie();
        assertEquals(List.of(), calls());
        assertFalse(SupersonicUtility.getAdsAvailable());

        SupersonicUtility.initializeSupersonic("app-1", "user-1");
        // Repeating the same key and user is ignored: the engine gets one HasAds, not two.
        SupersonicUtility.initializeSupersonic("app-1", "user-1");
        assertEquals(List.of("NativeOnSupersonicHasAds()"), calls());
        // The agent is fetched before the user changes, and after the change that same instance
        // carries the new user id.
        Supersonic agent = SupersonicFactory.getInstance();
        SupersonicUtility.initializeSupersonic("app-1", "user-2");
        assertEquals(List.of("NativeOnSupersonicHasAds()"), calls());
        assertEquals("user-2", ReflectionHelpers.getField(agent, "userId"));
        assertTrue(SupersonicUtility.getAdsAvailable());

        // The listener is read from the private static field so that SDK events can be fired
        // directly. A reward followed by a close reports true. The second close finds the reward
        // already used and reports false.
        RewardedVideoListener listener = ReflectionHelpers.getStaticField(SupersonicUtility.class, "s_videoListener");
        listener.onRewardedVideoAdRewarded(new Placement("p", "coins", 5));
        listener.onRewardedVideoAdClosed();
        listener.onRewardedVideoAdClosed();
        listener.onVideoAvailabilityChanged(false);
        assertEquals(List.of("NativeOnSupersonicAdComplete(true)", "NativeOnSupersonicAdComplete(false)",
                "NativeOnSupersonicNoMoreAds()"), calls());

        // A second show while the first is still playing is reported to the engine as show failure
        // 509, in one formatted error string.
        SupersonicUtility.showMovie();
        SupersonicUtility.showMovie();
        assertTrue(calls().contains("NativeOnSupersonicError(Supersonic::onRewardedVideoShowFail (ErrorCode=509): "
                + "Show failed - a video is already showing)"));
        // A blank key, unlike null, reaches init, fails with error 501, and is reported as an
        // error.
        SupersonicUtility.initializeSupersonic(" ", "user-3");
        assertEquals(List.of("NativeOnSupersonicError(Supersonic::onRewardedVideoInitFail (ErrorCode=501): "
                + "Init failed - appKey is missing)"), calls());
    }
}
