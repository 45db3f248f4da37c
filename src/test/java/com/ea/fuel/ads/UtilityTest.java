/*
 * Tests call the static Utility ads API and read the native calls from EngineCalls in the order
 * they were made. Each test starts a fresh activity with a fixed ANDROID_ID and an empty call log.
 * After each test, Utility.teardown runs before the activity is destroyed. Helpers use reflection
 * to reach the held RewardedAd, its request and its full-screen callbacks, which Utility does not
 * expose.
 */
package com.ea.fuel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.Settings;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.ea.game.nba.NBAMainActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowAdsUtility;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Rewarded ads for the engine, their consent settings and the one held ad. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowAdsUtility.class })
public class UtilityTest {
    private ActivityController<NBAMainActivity> controller;

    @Before
    public void launch() {
        GameHost.arm64();
        controller = GameHost.launch(GameHost.launchIntent());
        // Set before any ads call, so every test runs with the same device identifier.
        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        // Launch may record engine calls of its own; clearing them lets each test assert from an
        // empty log.
        EngineCalls.calls.clear();
    }

    @After
    public void destroy() {
        Utility.teardown();
        controller.pause().stop().destroy();
    }

    private static List<String> calls() {
        // Idling first lets queued load and show callbacks fire. take then drains the log, so the
        // next check sees only new calls.
        GameHost.idle();
        return EngineCalls.take();
    }

    private static RewardedAd heldAd() {
        // s_rewardedAd holds a wrapper whose mRewardedAd field is the ad itself; null at either
        // level means no ad is held.
        Object impl = ReflectionHelpers.getStaticField(Utility.class, "s_rewardedAd");
        return impl == null ? null : ReflectionHelpers.getField(impl, "mRewardedAd");
    }

    private static AdManagerAdRequest request() {
        return ReflectionHelpers.getField(heldAd(), "request");
    }

    @Test
    public void initializedAdLoadsShowsAndReportsTheRewardOnDismissal() {
        // Arguments are the unit id, the user id, then four flags. Initialization on its own
        // requests and loads one ad.
        Utility.initializeAds("unit-1", "user-1", false, true, false, true);
        assertEquals(List.of("NativeOnVideoAdRequested()", "NativeOnVideoAdLoaded()"), calls());
        assertTrue(Utility.getAdsAvailable());

        Utility.showMovie("coins");
        // Showing uses up the held ad. Started and Closed(true) are followed by Rewarded with
        // amount 1 and the showMovie argument, then a new request and load, so ads stay available.
        assertEquals(List.of("NativeOnVideoAdStarted()", "NativeOnVideoAdClosed(true)", "NativeOnVideoAdRewarded(1,coins)",
                "NativeOnVideoAdRequested()", "NativeOnVideoAdLoaded()"), calls());
        assertTrue(Utility.getAdsAvailable());
    }

    private static void assertRequest(String npa, String coppa, String optout, String underage) {
        AdManagerAdRequest r = request();
        Bundle t = r.getCustomTargeting();
        assertEquals("user-1", r.getPublisherProvidedId());
        assertEquals(npa, r.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals(Arrays.asList(coppa, optout, underage),
                Arrays.asList(t.getString("coppa"), t.getString("optout"), t.getString("underage")));
    }

    private static void assertTags(int childDirected, int underAge) {
        RequestConfiguration c = MobileAds.getRequestConfiguration();
        assertEquals(childDirected, c.getTagForChildDirectedTreatment());
        assertEquals(underAge, c.getTagForUnderAgeOfConsent());
    }

    private static void assertConsent(boolean appLovin, boolean ageRestricted, boolean ironSource, Object unity) {
        // Each network's consent is read back from its SDK, so the test checks what each network
        // received rather than what Utility stored.
        assertEquals(appLovin, AppLovinPrivacySettings.hasUserConsent(null));
        assertEquals(ageRestricted, AppLovinPrivacySettings.isAgeRestrictedUser(null));
        assertEquals(ironSource, ReflectionHelpers.getStaticField(IronSource.class, "consent"));
        assertEquals(unity, new MetaData(null).get("gdpr.consent"));
    }

    @Test
    public void consentSettingsReachTheNetworksAndEveryRequest() {
        Utility.initializeAds("unit-1", "user-1", true, false, true, true);
        calls();
        // The first flag is true only in this call, and the test device list holds one id; the
        // next call, with it false, empties the list.
        assertEquals(List.of("07689AC0E746669037795B0CBBCED52C"), MobileAds.getRequestConfiguration().getTestDeviceIds());
        // The fourth flag picks the tag. True sets under-age-of-consent and leaves child-directed
        // at -1, the unspecified value; false does the reverse. The second flag chooses the tag's
        // value, FALSE when true and TRUE when false.
        assertTags(-1, RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
        assertConsent(true, true, false, false);
        // With the second flag false, npa is 1 and coppa and underage are yes. The third flag is
        // true, so optout is no.
        assertRequest("1", "yes", "no", "yes");
        // Turning tracking off reloads the ad at once. The new request carries optout yes and
        // keeps the other values.
        Utility.enableTracking(false);
        assertEquals(List.of("NativeOnVideoAdRequested()", "NativeOnVideoAdLoaded()"), calls());
        assertRequest("1", "yes", "yes", "yes");

        Utility.initializeAds("unit-1", "user-1", false, true, true, true);
        calls();
        assertTrue(MobileAds.getRequestConfiguration().getTestDeviceIds().isEmpty());
        assertTags(-1, RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
        assertConsent(true, false, true, true);
        // Second flag true: npa 0, and coppa and underage both no.
        assertRequest("0", "no", "no", "no");

        Utility.initializeAds("unit-1", "user-1", false, false, false, false);
        calls();
        assertTags(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, -1);
        assertConsent(false, true, false, true);
        // The fourth flag is false, so the underage key is absent; the third flag is false, so
        // optout is yes and AppLovin consent is false.
        assertRequest("1", "yes", "yes", null);
        Utility.initializeAds("unit-1", "user-1", false, true, false, false);
        calls();
        assertTags(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, -1);
    }

    @Test
    public void oneAdIsHeldPerUnitAndTheRewardComesOnlyWithAnEarnedDismissal() {
        List<String> loaded = List.of("NativeOnVideoAdRequested()", "NativeOnVideoAdLoaded()");
        Utility.initializeAds("unit-1", "user-1", false, true, false, true);
        assertEquals(loaded, calls());
        // A second load or initialization for the same unit while an ad is held makes no calls and
        // keeps the same object.
        RewardedAd first = heldAd();
        Utility.loadAd("unit-1");
        Utility.initializeAds("unit-1", "user-1", false, true, false, true);
        assertEquals(List.of(), calls());
        assertSame(first, heldAd());

        // A different unit replaces the held ad with a new request and load.
        Utility.loadAd("unit-2");
        assertEquals(loaded, calls());
        assertEquals("unit-2", heldAd().getAdUnitId());
        // Neither ffffffff nor a null unit starts a request, whatever the flags or user, and
        // unit-2 stays held.
        Utility.initializeAds("ffffffff", "user-2", true, false, true, false);
        Utility.initializeAds(null, "user-2", true, false, true, false);
        assertEquals(List.of(), calls());
        assertEquals("unit-2", heldAd().getAdUnitId());

        // The full-screen callbacks are driven by hand here. A dismissal with no reward earned
        // reports Closed(false), sends no Rewarded, then reloads.
        heldAd().getFullScreenContentCallback().onAdShowedFullScreenContent();
        heldAd().getFullScreenContentCallback().onAdDismissedFullScreenContent();
        assertEquals(List.of("NativeOnVideoAdStarted()", "NativeOnVideoAdClosed(false)", "NativeOnVideoAdRequested()",
                "NativeOnVideoAdLoaded()"), calls());
        // A failed show reports the AdError message, then reloads as a dismissal does.
        heldAd().getFullScreenContentCallback().onAdFailedToShowFullScreenContent(new AdError(3, "no fill"));
        assertEquals(List.of("NativeOnVideoAdError(no fill)", "NativeOnVideoAdRequested()", "NativeOnVideoAdLoaded()"), calls());

        // An empty unit id still reports Requested, then the error, and leaves no ad, so the
        // showMovie that follows makes no calls.
        Utility.loadAd("");
        assertEquals(List.of("NativeOnVideoAdRequested()", "NativeOnVideoAdError(Invalid request: the ad unit id is empty.)"), calls());
        assertFalse(Utility.getAdsAvailable());
        Utility.showMovie("coins");
        assertEquals(List.of(), calls());
        // Unlike null or ffffffff, an empty id passed to initializeAds still starts a request;
        // only the first call is checked.
        Utility.initializeAds("", "user-1", false, true, false, true);
        assertEquals("NativeOnVideoAdRequested()", calls().get(0));
    }
}
