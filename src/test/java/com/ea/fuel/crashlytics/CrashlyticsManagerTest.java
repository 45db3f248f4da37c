/*
 * One test launches the game activity with crashlytics switched on through the activity shadow,
 * then calls the static CrashlyticsManager API as the engine would. It reads fields of the
 * Firebase objects by reflection to confirm each value arrived. It also checks that launch left a
 * manager in sCrashlyticsManager and the launched activity in mActivity.
 */
package com.ea.fuel.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.ea.game.nba.NBAMainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import host.GameHost;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Crash reports and analytics from the engine once the game activity made the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class CrashlyticsManagerTest {

    @Test
    public void engineKeysLogsUserScreenAndEventsReachCrashlyticsAndAnalytics() {
        GameHost.arm64();
        // Set before launch so it already holds when the activity is created.
        ShadowNBAMainActivity.crashlyticsEnabled = true;
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());

        assertNotNull(ReflectionHelpers.getStaticField(NBAMainActivity.class, "sCrashlyticsManager"));
        assertSame(controller.get(), ReflectionHelpers.getStaticField(CrashlyticsManager.class, "mActivity"));
        // Each typed setter ends up as a string key: 3 becomes "3", true becomes "true", 29.5f
        // "29.5" and 0.25 "0.25", as the map below checks.
        CrashlyticsManager.setString("mode", "career");
        CrashlyticsManager.setInt("level", 3);
        CrashlyticsManager.setBool("online", true);
        CrashlyticsManager.setFloat("fps", 29.5f);
        CrashlyticsManager.setDouble("ratio", 0.25);
        CrashlyticsManager.setUserId("u1");
        CrashlyticsManager.logCrashlyticsMessage("entered menu");
        // The screen goes to analytics, not crashlytics, and its second argument is read back as
        // screenClassOverride.
        CrashlyticsManager.setScreenName("Menu", "MenuScreen");
        CrashlyticsManager.logEvent("play");
        // Nothing crashed in this fresh run, so the flag reads false.
        assertFalse(CrashlyticsManager.didCrashDuringPreviousExecution());

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Map<String, String> keys = ReflectionHelpers.getField(crashlytics, "customKeys");
        assertEquals(Map.of("mode", "career", "level", "3", "online", "true", "fps", "29.5", "ratio", "0.25"), keys);
        assertEquals("u1", ReflectionHelpers.getField(crashlytics, "userId"));
        assertEquals(List.of("entered menu"), ReflectionHelpers.getField(crashlytics, "logs"));
        // Collection is on once the manager exists.
        assertEquals(true, ReflectionHelpers.getField(crashlytics, "collectionEnabled"));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(controller.get());
        assertEquals("Menu", ReflectionHelpers.getField(analytics, "screenName"));
        assertEquals("MenuScreen", ReflectionHelpers.getField(analytics, "screenClassOverride"));
        assertEquals(List.of("play"), ReflectionHelpers.getField(analytics, "eventNames"));

        controller.pause().stop().destroy();
    }
}
