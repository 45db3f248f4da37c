/*
 * Each test launches the activity, writes JSON to remote_config.json in the app's files directory
 * (the file named server), then calls initRemoteConfig. init clears the engine call log, runs the
 * looper, and expects exactly one of NativeOnInitComplete or NativeOnInitFailed. Getters are then
 * checked against the served values or against the fallbacks: false, 0, 0.0, an empty string and
 * an empty map.
 */
package com.ea.fuel.firebase.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ea.game.nba.NBAMainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;
import shadows.ShadowRemoteConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Remote config fetched for the engine, its getters and fallbacks, metrics and user properties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowRemoteConfigManager.class })
public class RemoteConfigManagerTest {
    private ActivityController<NBAMainActivity> controller;
    // The same path for every test, so each one writes or deletes the file before initializing.
    private final File server = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_config.json");

    @Before
    public void launch() {
        GameHost.arm64();
        controller = GameHost.launch(GameHost.launchIntent());
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    private void serve(String json) throws IOException {
        // Overwrites the whole file; the next init sees only this text.
        Files.writeString(server.toPath(), json);
    }

    private void init(String expected) {
        EngineCalls.calls.clear();
        RemoteConfigManager.initRemoteConfig();
        // The fetch result arrives through the looper, so the call log is complete only after
        // idling.
        GameHost.idle();
        // Exactly one call is expected; any extra or missing engine call fails the check.
        assertEquals(List.of(expected), EngineCalls.calls);
    }

    private static void assertFallbacks() {
        assertFalse(RemoteConfigManager.getBoolean("on"));
        assertEquals(0, RemoteConfigManager.getLong("count"));
        assertEquals(0, RemoteConfigManager.getDouble("ratio"), 0);
        assertEquals("", RemoteConfigManager.getString("name"));
        // When nothing is available getAll gives an empty map, not null.
        assertTrue(RemoteConfigManager.getAll().isEmpty());
    }

    @Test
    public void initFetchesTheConfigForTheEngineAndMetricsReachAnalytics() throws IOException {
        serve("{\"on\":true,\"count\":42,\"ratio\":0.5,\"name\":\"promo\"}");
        init("NativeOnInitComplete()");

        assertTrue(RemoteConfigManager.getBoolean("on"));
        assertEquals(42, RemoteConfigManager.getLong("count"));
        assertEquals(0.5, RemoteConfigManager.getDouble("ratio"), 0);
        assertEquals("promo", RemoteConfigManager.getString("name"));
        // getAll returns every value in string form: 42 as "42", 0.5 as "0.5".
        assertEquals(Map.of("on", "true", "count", "42", "ratio", "0.5", "name", "promo"), RemoteConfigManager.getAll());

        // The metric becomes an analytics event named match_end with score 98 as an int parameter,
        // and the user property lands in userProperties.
        RemoteConfigManager.logCustomMetrics("match_end", Map.of("score", 98));
        RemoteConfigManager.setUserProperty("tier", "gold");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(controller.get());
        assertEquals(List.of("match_end"), ReflectionHelpers.getField(analytics, "eventNames"));
        assertEquals(98, ReflectionHelpers.<List<Bundle>>getField(analytics, "eventParams").get(0).getInt("score"));
        assertEquals(Map.of("tier", "gold"), ReflectionHelpers.getField(analytics, "userProperties"));
    }

    @Test
    public void gettersFallBackBeforeASuccessfulFetchAndAfterAFailedOne() throws IOException {
        // Clearing both statics by reflection discards whatever the launch left in them, so the
        // getters start from the state before any fetch.
        ReflectionHelpers.setStaticField(RemoteConfigManager.class, "mFirebaseRemoteConfig", null);
        ReflectionHelpers.setStaticField(RemoteConfigManager.class, "mIsAvailable", false);
        // With no file the fetch fails, the engine gets NativeOnInitFailed, and the getters stay
        // on their fallbacks.
        server.delete();
        assertFallbacks();
        init("NativeOnInitFailed()");
        assertFallbacks();

        serve("{\"on\":true,\"count\":7,\"ratio\":2,\"name\":\"a\"}");
        init("NativeOnInitComplete()");
        assertEquals(7, RemoteConfigManager.getLong("count"));
        // Unparsable text makes the next fetch fail, and the failure also drops the values from
        // the earlier success: getLong gives 0 again, not 7.
        serve("not json");
        init("NativeOnInitFailed()");
        assertFallbacks();
    }
}
