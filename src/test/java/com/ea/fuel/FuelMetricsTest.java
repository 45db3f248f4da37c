/*
 * Robolectric tests that call FuelMetrics' static API and read the native calls it makes from
 * EngineCalls. The first checks the error strings returned before Startup, then an asynchronous
 * scan launched from the game activity. The second starts from the application context and checks
 * the scan text, the installer value, and the digest list as signing data changes. PERMS, SPY, D1,
 * D3, installPackages and sign come from the static import of the metrics test class.
 */
package com.ea.fuel;

import static com.ea.fuel.metrics.FuelMetricsTest.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.ea.game.nba.NBAMainActivity;

import java.util.concurrent.TimeUnit;

import host.GameHost;
import shadows.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The older fuel metrics, which the engine starts and queries; the test of the state before startup runs first (names in order). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowOldFuelMetrics.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FuelMetricsTest {

    @Test
    public void engineGetsErrorsBeforeStartupThenThePermissionScanOnItsCallback() throws Exception {
        // Before Startup every getter returns a fixed error string instead of throwing.
        assertFalse(FuelMetrics.isReady());
        assertEquals("er:nlcx", FuelMetrics.getIData());
        assertEquals("er:nlcx", FuelMetrics.getSData("SHA-256"));
        assertEquals("{er:\"nlcx\"}", FuelMetrics.getPData(1, PERMS, "p.good", "/system/"));

        GameHost.arm64();
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        // Startup must come before any scan, and it reaches the engine as NativeStartup.
        FuelMetrics.Startup(controller.get());
        assertTrue(EngineCalls.has("NativeStartup()"));
        int count = installPackages(controller.get());
        // The async form reports through NativeCallback with the id passed in, 42, and a body like
        // getPData's. The semaphore waits up to 10 seconds because the callback does not arrive
        // within this call.
        FuelMetrics.getPDataAsync(4, PERMS, "p.good", "/system/", 42L);
        assertTrue(ShadowOldFuelMetrics.callbacks.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(EngineCalls.has("NativeCallback(42,{pc:" + count + ",sp:[" + SPY + "]})"));
        FuelMetrics.Shutdown();
        assertTrue(EngineCalls.has("NativeShutdown()"));
        controller.pause().stop().destroy();
    }

    @Test
    public void permissionScanSigningDigestsAndInstaller() {
        Context context = RuntimeEnvironment.getApplication();
        // Startup with the application instead of an activity changes the SData and IData results
        // that follow.
        FuelMetrics.Startup(context);
        assertEquals("er:nlsi", FuelMetrics.getSData("SHA-256"));
        assertEquals("-", FuelMetrics.getIData());
        int count = installPackages(context);

        // The third and fourth arguments are semicolon-separated lists. Packages named by the
        // third, or on a path in the fourth, are left out of the result, which the next assertion
        // checks.
        String all = FuelMetrics.getPData(0, PERMS, "p.good;com.ea", "/nowhere/;/system/");
        assertTrue(all, all.startsWith("{pc:" + count + ",sp:[" + SPY + ",{pk:\"p.mic\",vc:7,la:\"p.mic\",sc:\"3:cam\"},"
                + "{pk:\"p.low\",vc:7,la:\"p.low\",sd:\"/sdcard/low.apk\",in:\"-\",sc:\"1:2\"}"));
        assertFalse(all, all.contains("p.good") || all.contains("p.sys") || all.contains("com.ea."));
        // Passing x:high instead of PERMS gives the ex error body.
        assertEquals("{er:\"ex\"}", FuelMetrics.getPData(1, "x:high", "p.good", "/system/"));

        // Each sign call changes the package's signing data. With two signatures the digests come
        // comma-separated in signature order, D3 then D1.
        sign(context, new byte[] { 3 }, (byte) 1);
        assertEquals(D1, FuelMetrics.getSData("SHA-256"));
        sign(context, new byte[] { 3, 1 });
        assertEquals(D3 + "," + D1, FuelMetrics.getSData("SHA-256"));
        // An unknown digest algorithm gives er:ex rather than an exception.
        assertEquals("er:ex", FuelMetrics.getSData("NO-SUCH-DIGEST"));
    }
}
