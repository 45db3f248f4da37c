/*
 * These tests cover the engine's three fuel-metrics queries: the permission scan (getPData), the
 * installer (getIData) and the signing digests (getSData). Each query is checked before Startup
 * and after it. installPackages and install fill Robolectric's package manager with six packages
 * that differ in source dir, installer and requested permissions. sign writes a SigningInfo into
 * the app's own package record. The engine-facing test starts the game activity and waits on
 * ShadowFuelMetrics.callbacks for the async scan to call back. The other tests call Startup
 * directly on the application.
 */
package com.ea.fuel.metrics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.*;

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

/** Fuel metrics, started by the game activity and queried by the engine; the test of the state before startup runs first (names in order). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class, ShadowFuelMetrics.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FuelMetricsTest {
    static final String CAM = "android.permission.CAMERA", MIC = "android.permission.RECORD_AUDIO";
    // Entries are separated by ';' and fields by ':'. The expectations below show CAM scoring 3
    // with tag "cam" and bare MIC scoring 1 with tag "2", so p.spy, which asks for both, scores
    // "4:cam,2".
    public static final String PERMS = CAM + ":3:cam;" + MIC;
    // The expected record for p.spy. Its label holds a quote and a backslash, and the record
    // expects both of them escaped.
    public static final String SPY = "{pk:\"p.spy\",vc:7,la:\"\\\"Spy\\\\\",sd:\"/sdcard/spy.apk\",in:\"com.other.store\",sc:\"4:cam,2\"}";
    /** Base64 SHA-256 digests of the one-byte certificates 1, 2 and 3. */
    public static final String D1 = "S/USLzRFVMU73i67jNK349FgCtYxw4Wl18ziPHeFRZo=", D2 = "28G0yQD/5I1XW12lxjgEASX2XbD+PiRJS3bqmGRX2YY=",
            D3 = "CE/tCLl4r019GWp0RqhrWACeY2thHbFiEbZamq3/KcU=";

    /** Returns how many packages are installed. */
    public static int installPackages(Context context) {
        // The count includes packages the framework already knows, so tests compare pc against
        // this value rather than a fixed six.
        PackageManager pm = context.getPackageManager();
        // p.spy asks for both permissions plus an unscored one and has a foreign installer. p.mic
        // is installed from /data/app, p.low and p.none have no installer, p.good is named in the
        // allow lists and p.sys lives under /system/.
        install(pm, "p.spy", "/sdcard/spy.apk", "com.other.store", CAM, MIC, "x");
        install(pm, "p.mic", "/data/app/p.mic-1/base.apk", "com.android.vending", CAM);
        install(pm, "p.low", "/sdcard/low.apk", null, MIC);
        install(pm, "p.none", "/sdcard/none.apk", null);
        install(pm, "p.good", "/sdcard/good.apk", null, CAM);
        install(pm, "p.sys", "/system/app/sys.apk", null, CAM);
        return pm.getInstalledPackages(0).size();
    }

    static void install(PackageManager pm, String name, String dir, String installer, String... perms) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.setLongVersionCode(7);
        // With no permissions the field is null rather than empty, so the scan must cope with a
        // null array; p.none then scores "0:".
        p.requestedPermissions = perms.length > 0 ? perms : null;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.sourceDir = dir;
        p.applicationInfo.nonLocalizedLabel = name.equals("p.spy") ? "\"Spy\\" : name;
        shadowOf(pm).installPackage(p);
        // A null installer is allowed; the scan reports it as in:"-".
        pm.setInstallerPackageName(name, installer);
    }

    /** Signers and the certificate history of a single signer, as bytes. */
    public static void sign(Context context, byte[] signers, byte... past) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(certificates(signers));
        shadowOf(info).setPastSigningCertificates(certificates(past));
        // Writing into the package manager's own record of the app lets getSData see the new
        // signers without reinstalling.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = info;
    }

    // Each byte becomes a one-byte certificate. An empty array gives null, so sign with no past
    // leaves no certificate history.
    static Signature[] certificates(byte[] bytes) {
        Signature[] s = new Signature[bytes.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = new Signature(new byte[] { bytes[i] });
        }
        return s.length > 0 ? s : null;
    }

    @Test
    public void engineGetsErrorsBeforeStartupThenThePermissionScanOnItsCallback() throws Exception {
        assertFalse(FuelMetrics.isReady());
        assertEquals("er:nlcx", FuelMetrics.getIData());
        assertEquals("er:nlcx", FuelMetrics.getSData("SHA-256"));
        assertEquals("{er:\"nlcx\"}", FuelMetrics.getPData(1, PERMS, "p.good", "/system/"));

        GameHost.arm64();
        // The launch must happen before the scan, because the NativeStartup assertion shows the
        // activity started the engine.
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        assertTrue(EngineCalls.has("NativeStartup()"));
        int count = installPackages(controller.get());
        // The first argument acts as a minimum score: 4 keeps p.spy (4) and drops p.mic (3). The
        // last argument, 42, comes back as the callback id.
        FuelMetrics.getPDataAsync(4, PERMS, "p.good", "/system/", 42L);
        // The shadow releases this semaphore when the callback fires; the ten-second bound makes a
        // missing callback fail the test instead of hanging it.
        assertTrue(ShadowFuelMetrics.callbacks.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(EngineCalls.has("NativeCallback(42,{pc:" + count + ",sp:[" + SPY + "]})"));

        controller.pause().stop().destroy();
        assertTrue(EngineCalls.has("NativeShutdown()"));
    }

    @Test
    public void permissionScanReportsScoredPackagesOutsideTheAllowLists() {
        Context context = RuntimeEnvironment.getApplication();
        FuelMetrics.Startup(context);
        int count = installPackages(context);

        // At minimum 3 both p.spy and p.mic are reported. p.mic's record has no sd or in fields,
        // unlike p.spy's.
        assertEquals("{pc:" + count + ",sp:[" + SPY + ",{pk:\"p.mic\",vc:7,la:\"p.mic\",sc:\"3:cam\"}]}",
                FuelMetrics.getPData(3, PERMS, "p.good", "/system/"));
        // Both allow lists take ';'-separated entries. "com.ea" excludes packages by prefix, and
        // the second dir entry still excludes p.sys.
        String all = FuelMetrics.getPData(0, PERMS, "p.good;com.ea", "/nowhere/;/system/");
        assertTrue(all, all.contains("{pk:\"p.low\",vc:7,la:\"p.low\",sd:\"/sdcard/low.apk\",in:\"-\",sc:\"1:2\"},"
                + "{pk:\"p.none\",vc:7,la:\"p.none\",sd:\"/sdcard/none.apk\",in:\"-\",sc:\"0:\"}"));
        assertFalse(all, all.contains("p.good") || all.contains("p.sys") || all.contains("com.ea."));
        // A non-numeric weight makes the whole scan answer with the error "ex".
        assertEquals("{er:\"ex\"}", FuelMetrics.getPData(1, CAM + ":high", "p.good", "/system/"));
    }

    @Test
    public void signingDigestsAndInstallerOfTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        FuelMetrics.Startup(context);
        // With no signing info the answer is "nlsi", but a missing installer is just "-".
        assertEquals("er:nlsi", FuelMetrics.getSData("SHA-256"));
        assertEquals("-", FuelMetrics.getIData());
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", FuelMetrics.getIData());

        // A single signer with a history reports the digests of the past certificates 1 and 2, not
        // of the current signer 3.
        sign(context, new byte[] { 3 }, (byte) 1, (byte) 2);
        assertEquals(D1 + "," + D2, FuelMetrics.getSData("SHA-256"));
        // Two signers with no history report the signers' own digests, in their order 3 then 1.
        sign(context, new byte[] { 3, 1 });
        assertEquals(D3 + "," + D1, FuelMetrics.getSData("SHA-256"));
        // An unknown digest name gives "er:ex" rather than throwing.
        assertEquals("er:ex", FuelMetrics.getSData("NO-SUCH-DIGEST"));
    }
}
