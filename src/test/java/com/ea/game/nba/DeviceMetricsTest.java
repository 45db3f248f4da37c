/*
 * This test checks DeviceMetrics: the module name before and after CPU metrics are gathered,
 * storage totals from the registered StatFs volumes, memory and frequency reads failing on the
 * host, GL strings taken from the given GL10, and the MAC address read from the Wi-Fi connection
 * info. The engine's calls are replayed in order: launch first, then initCpuMetrics, then
 * initGpuMetrics.
 */
package com.ea.game.nba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import host.GameHost;
import shadows.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The older device metrics of the game package, which the engine gathers and reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGameActivity.class, ShadowNBAMainActivity.class })
public class DeviceMetricsTest {

    @Test
    public void engineGathersCpuGpuStorageAndWifiMetrics() {
        // Before initCpuMetrics the module name is the non-Neon one.
        assertEquals("NBAMobileNonNeon", DeviceMetrics.getModuleName());
        GameHost.arm64();
        ActivityController<NBAMainActivity> controller = GameHost.launch(GameHost.launchIntent());
        // The ABI is changed after launch; after initCpuMetrics, Neon is still reported as
        // supported.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // Both volumes are registered with 8192 blocks; the total storage expected from them is
        // 16384 KB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192, 2048, 2048);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8192, 4096, 4096);

        DeviceMetrics.initCpuMetrics();
        assertTrue(DeviceMetrics.isNeonSupported());
        assertEquals("NBAMobileNeon", DeviceMetrics.getModuleName());
        assertEquals(16384, DeviceMetrics.getTotalStorageSizeInKB());
        // no /system/bin/cat on the host: the reads fail
        assertEquals(-1, DeviceMetrics.getTotalMemoryInKB());
        assertEquals(-1, DeviceMetrics.getCPUFrequencyMinInKHz());

        // The proxy answers every GL10 call with "s" plus its first argument, so each getter shows
        // which glGetString name was asked for.
        DeviceMetrics.initGpuMetrics((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class }, (gl, method, args) -> "s" + args[0]));
        assertEquals("s" + GL10.GL_RENDERER, DeviceMetrics.getGraphicsRenderer());
        assertEquals("s" + GL10.GL_VENDOR, DeviceMetrics.getGraphicsVendor());
        assertEquals("s" + GL10.GL_VERSION, DeviceMetrics.getGraphicsVersion());
        assertEquals("s" + GL10.GL_EXTENSIONS, DeviceMetrics.getExtensions());

        WifiManager wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        // The MAC address comes from the Wi-Fi manager's connection info.
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceMetrics.getMAC());
        controller.pause().stop().destroy();
    }
}
