/*
 * Two tests run in name order. The first checks that getModuleName throws before any launch, then
 * launches on an arm64 host and checks CPU, storage, carrier and network type. The second replaces
 * the ABI list and reruns initCpuMetrics without launching. Storage comes from StatFs stats
 * registered on the shadow. Network answers come from the shadowed TelephonyManager and
 * ConnectivityManager.
 */
package com.ea.fuel.devicemetrics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.ea.game.nba.NBAMainActivity;

import java.time.Duration;

import host.GameHost;
import shadows.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The device metrics the game gathers as it loads; the test that starts before the game loads runs first (names in order). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceMetricsTest {

    @Test
    public void deviceMetricsGatheredAsTheGameLoadsAndTheNetworkTypeWithWifiFirst() {
        // Before the game has loaded, getModuleName throws a RuntimeException.
        assertThrows(RuntimeException.class, DeviceMetrics::getModuleName);
        GameHost.arm64();
        // 8192 blocks in total, 4096 free and available. The expected 16384 KB is 4096 blocks ×
        // ShadowStatFs' 4096-byte block / 1024, not the 8192-block total.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8192, 4096, 4096);
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        assertTrue(DeviceMetrics.isNeonSupported());
        assertEquals("madden", DeviceMetrics.getModuleName());
        // The ABI list is joined with a trailing comma, so a single ABI gives "arm64-v8a,".
        assertEquals("arm64-v8a,", DeviceMetrics.getCpuArch());
        assertEquals(16384, DeviceMetrics.getTotalStorageSizeInKB());

        TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", DeviceMetrics.getNetworkCarrierName());
        // Parallel arrays: EDGE maps to 2G, HSPA+ to 3G, LTE to 4G, and NR is expected as Unknown.
        int[] types = { TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR };
        String[] names = { "2G", "3G", "4G", "Unknown" };
        for (int i = 0; i < types.length; i++) {
            shadowOf(tm).setDataNetworkType(types[i]);
            assertEquals(names[i], DeviceMetrics.getNetworkConnectionType());
        }
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once Wi-Fi is connected it wins over the LTE data type set next, so the label is WiFi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("WiFi", DeviceMetrics.getNetworkConnectionType());
        controller.pause().stop().destroy();
    }

    @Test
    public void x86CountsAsNeonAndFailedReadsLeaveMinusOne() {
        // Replacing SUPPORTED_ABIS and rerunning initCpuMetrics makes the CPU checks see x86_64
        // with no activity launched.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "x86_64" });
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192, 8192, 8192);
        DeviceMetrics.initCpuMetrics();
        assertTrue(DeviceMetrics.isNeonSupported());
        assertEquals("madden", DeviceMetrics.getModuleName());
        // 8192 available blocks × 4096 bytes / 1024 = 32768 KB.
        assertEquals(32768, DeviceMetrics.getTotalStorageSizeInKB());
        // no /system/bin/cat on the host: every system file read fails
        assertEquals(-1, DeviceMetrics.getTotalMemoryInKB());
        assertEquals(-1, DeviceMetrics.getFreeMemoryInKB());
        assertEquals(-1, DeviceMetrics.getCPUFrequencyMaxInKHz());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertEquals(-1, DeviceMetrics.getAppMemoryUsage());
    }
}
