/*
 * Checks the GameActivity methods the engine calls to learn about the device and the app and to
 * act on the system, each answered through Robolectric's shadows of the platform services.
 * launch() sets up the 64-bit ARM host and starts NBAMainActivity with a mode=career extra, which
 * the startup-parameter lookup reads back later. Every test calls launch(), and close() tears that
 * controller down. The rounded-corner size must be set before the launch, because the first inset
 * report comes from start-up.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.ea.game.nba.NBAMainActivity;

import host.GameHost;
import shadows.EngineCalls;
import shadows.ShadowGameActivity;
import shadows.ShadowNBAMainActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;

/** Device and app queries, and system actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class DeviceTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<NBAMainActivity> c;

    NBAMainActivity launch() {
        GameHost.arm64();
        c = GameHost.launch(GameHost.launchIntent().putExtra("mode", "career"));
        return c.get();
    }

    @After
    public void close() {
        c.pause().stop().destroy();
        // swappyEnabled is a static flag on the shadow that systemActionsReachThePlatform turns
        // on, so it is reset here to keep it out of the next test.
        ShadowGameActivity.swappyEnabled = false;
    }

    @Test
    public void deviceAndAppQueriesAnswerFromTheSystem() {
        // These values are set before the launch: the Android id read back below, and the
        // rounded-corner size used by the first inset report.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Settings.Secure.putFloat(app.getContentResolver(), "sysui_rounded_size", 26f);
        NBAMainActivity a = launch();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        // Level is EXTRA_LEVEL over EXTRA_SCALE, so 57/100 = 0.57. Temperature is in tenths of a
        // degree, so 325 becomes 32.5. A FULL status counts as charging.
        assertEquals(0.57f, a.getBatteryLevel(), 0);
        assertEquals(32.5f, a.getBatteryTemperature(), 0);
        assertTrue(a.isBatteryCharging());
        assertTrue(a.getTotalMemory() > 0);
        ShadowStatFs.registerStats(a.getFilesDir(), 300000, 262144, 262144);
        // Robolectric's StatFs blocks are 4096 bytes. Free and available are both 262144 blocks,
        // so 262144 × 4096 = 1073741824 bytes, which is 1024 MB.
        assertEquals(1024, GameActivity.getFreeSpaceAtPathMB(a.getFilesDir().getPath()));

        // Arguments run top, left, bottom, right. The launch report puts the 26 px rounded size at
        // top and bottom. A cutout of Insets.of(1, 2, 3, 4), meaning left 1, top 2, right 3,
        // bottom 4, is reported as (2,1,4,3).
        assertTrue(EngineCalls.has("nativeOnInsetsChanged(0,26,0,26)"));
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build());
        assertTrue(EngineCalls.has("nativeOnInsetsChanged(2,1,4,3)"));
        // 470 is the height in pixels of Robolectric's default display.
        assertEquals(470, a.getScreenRealSize().y);

        Locale.setDefault(Locale.CANADA_FRENCH);
        shadowOf(a.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Telco");
        // The language joins language and country with an underscore, giving fr_CA. The country
        // code is the bare CA from the same default locale.
        assertEquals("a1b2 fr_CA CA Telco", GameActivity.getAndroidDeviceId() + " " + GameActivity.getDefaultLanguage() + " "
                + GameActivity.getDeviceCountryCode() + " " + a.GetMobileCarrier());
        // Startup parameters are extras of the launch intent: mode was set in launch(), while
        // level was not and comes back null.
        assertEquals("1.0 1 career null 0", GameActivity.getApplicationVersion() + " " + GameActivity.getApplicationVersionCode() + " "
                + a.getStartupParameter("mode") + " " + a.getStartupParameter("level") + " " + a.getApplicationPropertyString("com.facebook.sdk.ApplicationId"));

        FeatureInfo f = new FeatureInfo();
        f.name = "android.hardware.vulkan.version";
        f.version = 4198400;
        // A nameless FeatureInfo is registered first, so the lookup passes an entry with no name
        // before the match. A feature that is not present reports version 0.
        shadowOf(a.getPackageManager()).addSystemAvailableFeature(new FeatureInfo());
        shadowOf(a.getPackageManager()).addSystemAvailableFeature(f);
        assertEquals(4198400, a.getFeatureAvailableVersion("android.hardware.vulkan.version"));
        assertEquals(0, a.getFeatureAvailableVersion("android.hardware.nfc"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(a.hasPermission(Manifest.permission.CAMERA));
        // checkAndRequestPermission returns false when the permission is already held and true
        // when it had to ask, and it asks with request code 0. requestPermission passes its own
        // code through.
        assertFalse(a.checkAndRequestPermission(Manifest.permission.CAMERA));
        assertFalse(a.hasPermission(Manifest.permission.RECORD_AUDIO));
        assertTrue(a.checkAndRequestPermission(Manifest.permission.RECORD_AUDIO));
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
        a.requestPermission(Manifest.permission.RECORD_AUDIO, 42);
        assertEquals(42, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void storageStateIndexFollowsTheTableAndExpansionNamesFollowTheScheme() {
        NBAMainActivity a = launch();
        // The states are listed in the order of the index getExternalStorageState returns, 0 to
        // 10. Any string outside this table, here "other", maps to -1.
        String[] states = { Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_CHECKING, Environment.MEDIA_EJECTING, Environment.MEDIA_MOUNTED,
                Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_NOFS, Environment.MEDIA_REMOVED, Environment.MEDIA_SHARED,
                Environment.MEDIA_UNKNOWN, Environment.MEDIA_UNMOUNTABLE, Environment.MEDIA_UNMOUNTED, "other" };
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            assertEquals(i < 11 ? i : -1, GameActivity.getExternalStorageState());
        }
        // Names follow kind.version.package.obb, with main for true and patch for false.
        assertEquals("main.12.com.ea.gp.nbamobile_sea.obb", a.getExpansionAPKFileName(a, true, 12));
        assertEquals("patch.3.com.ea.gp.nbamobile_sea.obb", a.getExpansionAPKFileName(a, false, 3));
    }

    @Test
    public void systemActionsReachThePlatform() {
        // This is set before the launch so the activity starts with the flag on.
        ShadowGameActivity.swappyEnabled = true;
        NBAMainActivity a = launch();
        a.openURL("https://example.org/news");
        assertEquals(Uri.parse("https://example.org/news"), shadowOf(a).getNextStartedActivity().getData());
        a.OpenSystemSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        long t0 = ShadowSystem.currentTimeMillis();
        // The array holds name and value pairs that become extras of the relaunch intent.
        a.restartApplication(new String[] { "mode", "quick" });
        AlarmManager am = app.getSystemService(AlarmManager.class);
        GameHost.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The alarm is due 200 ms after it is scheduled, so triggerAtTime minus 200 must fall
        // between the time read before the call and the time read after it.
        assertTrue(alarm.triggerAtTime - 200 >= t0 && alarm.triggerAtTime - 200 <= ShadowSystem.currentTimeMillis());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("quick", relaunch.getStringExtra("mode"));
        assertEquals(NBAMainActivity.class.getName(), relaunch.getComponent().getClassName());

        a.exitApplication();
        Intent exit = shadowOf(app).getNextStartedActivity();
        // ExitActivity, started with the intent that exitApplication sent, finishes itself during
        // create.
        ActivityController<ExitActivity> x = Robolectric.buildActivity(ExitActivity.class, exit).create();
        assertTrue(x.get().isFinishing());
        x.destroy();

        a.SetScreenDimEnabled(true);
        a.SetScreenLockEnabled(false);
        a.setScreenFixedSize(1280, 720);
        a.setFrameRateUnlimited(false);
        NBAMainActivity.SendToHomeScreen();
        // Suspend and resume are each called twice, but the log shows one Shutdown and one more
        // Startup, so a repeat call in the same state does nothing.
        a.SuspendAudio();
        a.SuspendAudio();
        a.ResumeAudio();
        a.ResumeAudio();
        // Idling lets posted work, such as the move to the back, run before the checks.
        GameHost.idle();
        // With dimming enabled and locking disabled, neither keep-screen-on nor
        // allow-lock-while-screen-on stays set on the window.
        assertEquals(0, a.getWindow().getAttributes().flags
                & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON));
        assertTrue(a.isFrameRateUnlimited());
        assertTrue(shadowOf(a).isTaskMovedToBack());
        StringBuilder log = new StringBuilder();
        // Only the audio core's lines and the fixed-size line are kept. The first Startup comes
        // from the launch.
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if (l.tag.equals("EAAudioCore") || l.msg.startsWith("setScreenFixedSize")) log.append(l.msg).append(';');
        assertEquals("Startup: 2 channels;setScreenFixedSize: 1280x720;Shutdown;Startup: 2 channels;", log.toString());

        a.terminateProcess();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void appStoreOpensGooglePlayOrElseTheWebListing() {
        NBAMainActivity a = launch();
        // When only another store resolves the market intent, OpenAppStore does not use it and
        // falls back to the web listing for the same package.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ea.gp.nbamobile_sea"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, resolver("com.other.store"));
        a.OpenAppStore();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.ea.gp.nbamobile_sea"), shadowOf(a).getNextStartedActivity().getData());
        shadowOf(a.getPackageManager()).removeResolveInfosForIntent(market, "com.other.store");
        // Once the Play Store package resolves it, the market intent goes straight to that package
        // with NEW_TASK, and nothing else is started after it.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, resolver("com.android.vending"));
        a.OpenAppStore();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.vending", play.getComponent().getPackageName());
        assertEquals(market.getData(), play.getData());
        assertTrue((play.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Builds the smallest ResolveInfo the package manager shadow can return for an intent: an
    // activity name, plus the package name on both the activity and its application info.
    static ResolveInfo resolver(String pkg) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        r.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        r.activityInfo.applicationInfo.packageName = pkg;
        return r;
    }
}
