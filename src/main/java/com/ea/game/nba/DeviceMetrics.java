/*
 * Collects hardware facts about the device once and caches them in static fields. initCpuMetrics
 * reads CPU features, clock limits, core count, memory and storage from /proc, /sys and StatFs.
 * initGpuMetrics reads the OpenGL ES strings from a live GL10. Every getter only returns its
 * cached field, so before the matching init call it yields the defaults: -1 for sizes and speeds,
 * 1 core, false for the CPU flags and null for the graphics strings. The NEON and x86 flags also
 * choose the native module name that getModuleName reports.
 */
package com.ea.game.nba;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

public class DeviceMetrics
{
    /**
     * An x86 device counts as supported too, so getModuleName picks the NEON module name on x86 as
     * well as on ARM CPUs that report NEON.
     */
    public static boolean isNeonSupported()
    {
        return isNeonAvailable || isX86;
    }

    public static int getCPUFrequencyMinInKHz()
    {
        return minCpuFrequencyInKHz;
    }

    public static int getCPUFrequencyMaxInKHz()
    {
        return maxCpuFrequencyInKHz;
    }

    public static int getFreeMemoryInKB()
    {
        return freeMemoryInKB;
    }

    public static int getTotalMemoryInKB()
    {
        return totalMemoryInKB;
    }

    public static long getTotalStorageSizeInKB()
    {
        return totalStorageSizeInKB;
    }

    public static float getCPUBogoMips()
    {
        return bogoMips;
    }

    public static int getNumCpuCores()
    {
        return numCores;
    }

    public static String getGraphicsRenderer()
    {
        return graphicsRenderer;
    }

    public static String getGraphicsVendor()
    {
        return graphicsVendor;
    }

    public static String getGraphicsVersion()
    {
        return graphicsVersion;
    }

    public static String getExtensions()
    {
        return graphicsExtensions;
    }

    /**
     * glGetString reads from the current OpenGL context, so call this on a thread where the
     * context behind gl is current, such as a renderer callback.
     */
    public static void initGpuMetrics(GL10 gl)
    {
        gatherGraphicsMetrics(gl);
    }

    private static void gatherGraphicsMetrics(GL10 gl)
    {
        graphicsRenderer = gl.glGetString(GL10.GL_RENDERER);
        graphicsVendor = gl.glGetString(GL10.GL_VENDOR);
        graphicsVersion = gl.glGetString(GL10.GL_VERSION);
        graphicsExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
    }

    /**
     * Feature detection runs first because isNeonSupported and getModuleName depend only on it.
     * The speed, core, memory and storage steps each swallow their own exceptions, so a failure in
     * one still lets the later steps run.
     */
    public static void initCpuMetrics()
    {
        gatherCpuFeatures();
        gatherCpuSpeed();
        gatherCpuCores();
        gatherMemoryMetrics();
        gatherStorageMetrics();
    }

    public static String getModuleName()
    {
        // Returns a fixed module name chosen only by the cached NEON and x86 flags, so the result
        // is only meaningful after initCpuMetrics.
        return isNeonSupported() ? "NBAMobileNeon" : "NBAMobileNonNeon";
    }

    // CPU info
    private static String getCPUInfo() {
        // Puts Build.CPU_ABI on the first line so that the feature checks also see the ABI, then
        // appends /proc/cpuinfo line by line. On a read error, whatever was read so far is kept.
        StringBuffer sb = new StringBuffer();
        sb.append(Build.CPU_ABI).append("\n");
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    // Extract cpu info
    private static void gatherCpuFeatures() {
        String cpuInfo = getCPUInfo();

        // Plain case-sensitive substring tests over the whole text. A Features line such as "neon
        // vfp" sets the first flag, and an ABI of "x86" or "x86_64" sets the second.
        isNeonAvailable = cpuInfo.contains("neon");
        isX86 = cpuInfo.contains("x86");
    }

    private static void gatherCpuSpeed()
    {
        try
        {
            // A failure on the minimum skips the remaining assignments, so both frequencies stay
            // at -1. Values are whatever the kernel reports, in kHz; for example, a file
            // containing 1500000 gives 1500000.
            minCpuFrequencyInKHz = readSystemFileAsInt(MIN_FREQUENCY_FILE);
            maxCpuFrequencyInKHz = readSystemFileAsInt(MAX_FREQUENCY_FILE);
            // gatherCPUBogoMips always returns -1, so getCPUBogoMips reports -1 even after init.
            bogoMips = gatherCPUBogoMips();
        }
        catch (Exception e)
        {
            ;
        }
    }

    private static void gatherCpuCores()
    {
        // Gets the number of cores available in this device, across all processors.
        // Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
        class CpuFilter implements FileFilter
        {
            @Override
            public boolean accept(File pathname)
            {
                //Check if filename is "cpu", followed by a number
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        try
        {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (directories in /sys/devices/system/cpu/cpu#)
            numCores = files.length;
        }
        catch (Exception e)
        {
            ;
        }
    }

    private static int readSystemFileAsInt(final String systemFile) throws Exception
    {
        try
        {
            // Runs cat as a child process and parses its whole stdout as one decimal int. Empty or
            // non-numeric output makes parseInt throw, which reaches the caller wrapped.
            Process process = new ProcessBuilder("/system/bin/cat", systemFile).start();
            InputStream in = process.getInputStream();
            String content = readFully(in);
            in.close();
            process.destroy();
            return Integer.parseInt(content);
        }
        catch (Exception e)
        {
            // Every failure, including NumberFormatException, is rethrown as a plain Exception, so
            // gatherCpuSpeed sees a single type.
            throw new Exception(e);
        }
    }

    /**
     * Joins all lines with no separator, which drops the trailing newline of a one-value file:
     * "1500000\n" becomes "1500000". Multi-line content would run together.
     */
    public static final String readFully(InputStream inputStream) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(inputStream);
        while(sc.hasNextLine())
            sb.append(sc.nextLine());
        return sb.toString();
    }

    private static float gatherCPUBogoMips()
    {
        return -1.0f; //Unsupported
    }

    /**
     * Scans the file's output for the first match of pattern within the first horizon characters.
     * If there is no match, it throws a bare Exception. The finally block closes the scanner and
     * destroys the process on both the match and the no-match path.
     */
    private static MatchResult matchSystemFile(final String systemFile, final String pattern, final int horizon) throws Exception
    {
        try
        {
            Process process = new ProcessBuilder("/system/bin/cat", systemFile).start();
            InputStream in = process.getInputStream();
            Scanner scanner = new Scanner(in);
            try
            {
                boolean matchFound = scanner.findWithinHorizon(pattern, horizon) != null;
                if (!matchFound)
                    throw new Exception();
                return scanner.match();
            }
            finally
            {
                scanner.close();
                process.destroy();
            }
        }
        catch (IOException e)
        {
            throw new Exception(e);
        }
    }

    private static void gatherMemoryMetrics()
    {
        try
        {
            // The 1000-character horizon means the line must occur near the start of
            // /proc/meminfo. For example, "MemTotal:  1882064 kB\n" gives group 1 = "1882064", so
            // totalMemoryInKB becomes 1882064. If this first lookup throws, the MemFree lookup is
            // skipped.
            MatchResult match = matchSystemFile(MEM_INFO_FILE, MEMTOTAL_PATTERN, 1000);
            if (match.groupCount() > 0)
            {
                totalMemoryInKB = Integer.parseInt(match.group(1));
            }

            match = matchSystemFile(MEM_INFO_FILE, MEMFREE_PATTERN, 1000);
            if (match.groupCount() > 0)
            {
                freeMemoryInKB = Integer.parseInt(match.group(1));
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    private static void gatherStorageMetrics()
    {
        // get the external storage info
        long availableExternalKB = 0;
        // A failed StatFs call leaves this side at 0. If both sides fail, the stored result is 0,
        // not the -1 default.
        try
        {
            StatFs extStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Example: 2048 free blocks of 4096 bytes gives 2048 * 4096 / 1024 = 8192 KB.
            availableExternalKB = ((long)extStatFs.getFreeBlocks()) * ((long)extStatFs.getBlockSize()) / 1024;
        }
        catch (Exception e)
        {
            ;
        }

        // get the internal storage info
        long availableInternalKB = 0;
        try
        {
            StatFs intStatFs = new StatFs(Environment.getDataDirectory().getPath());
            availableInternalKB = ((long)intStatFs.getFreeBlocks()) * ((long)intStatFs.getBlockSize()) / 1024;
        }
        catch (Exception e)
        {
            ;
        }

        // return the largest value
        totalStorageSizeInKB = Math.max(availableExternalKB, availableInternalKB);
    }

    public static String getMAC()
    {
        // Depends on NBAMainActivity.GetInstance() returning a live activity to reach the Wi-Fi
        // service.
        WifiManager wifiMan = (WifiManager) NBAMainActivity.GetInstance().getSystemService( Context.WIFI_SERVICE );
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }

    private static final String MEM_INFO_FILE = "/proc/meminfo";
    private static final String CPU_INFO_FILE = "/proc/cpuinfo";

    /**
     * Each pattern has one capture group holding the numeric value, and it requires the unit "kB"
     * followed by a newline.
     */
    private static final String MEMFREE_PATTERN = "MemFree[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
    private static final String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
    private static final String BOGOMIPS_PATTERN = "BogoMIPS[\\s]*:[\\s]*(\\d+\\.\\d+)[\\s]*\n";

    private static final String MIN_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    private static final String MAX_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    private static String graphicsRenderer;
    private static String graphicsVendor;
    private static String graphicsVersion;
    private static String graphicsExtensions;

    /**
     * -1 marks a value that was never measured or failed to read; numCores instead defaults to 1.
     */
    private static int minCpuFrequencyInKHz = -1;
    private static int maxCpuFrequencyInKHz = -1;
    private static int freeMemoryInKB = -1;
    private static int totalMemoryInKB = -1;
    private static long totalStorageSizeInKB = -1;
    private static int numCores = 1;
    private static float bogoMips = -1.0f;
    private static boolean isNeonAvailable = false;
    private static boolean isX86 = false;
}
