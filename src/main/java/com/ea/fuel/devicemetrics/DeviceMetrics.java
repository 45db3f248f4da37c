/*
 * Gathers device hardware and process metrics into static fields and hands them out through
 * getters. initCpuMetrics reads CPU features, frequencies, core count, system memory and storage;
 * until it runs, the getters return the field defaults. Per-process figures come from three
 * separate paths: a Debug.MemoryInfo snapshot replaced by refreshMemoryInfoSnapshot, one `top` run
 * cached for 5 seconds, and /proc/<pid>/statm cached for 5 seconds. System files are read by
 * running /system/bin/cat and parsing its output, and most read failures are swallowed so the
 * defaults remain. The memory-snapshot and network queries need GameActivity.GetActivity() to
 * return a context.
 */
package com.ea.fuel.devicemetrics;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.ea.ironmonkey.GameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class DeviceMetrics {

    private static final String BOGOMIPS_PATTERN = "BogoMIPS[\\s]*:[\\s]*(\\d+\\.\\d+)[\\s]*\n";
    /**
     * Group 1 captures the kB figure from a /proc/meminfo line. The match needs a newline directly
     * after "kB" and any trailing whitespace.
     */
    private static final String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
    private static final String MEMFREE_PATTERN = "MemFree[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";

    private static final String MIN_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    private static final String MAX_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String MEM_INFO_FILE = "/proc/meminfo";
    private static final String CPU_INFO_FILE = "/proc/cpuinfo";

    private static final boolean VERBOSE_LOGGING = false;

    /**
     * Starts at 1, which is the divisor getAppCpuUsage uses until gatherCpuCores runs. In the
     * fields below, -1 means the value was not read or the read failed.
     */
    private static int numCores = 1;
    private static int minCpuFrequencyInKHz = -1;
    private static int maxCpuFrequencyInKHz = -1;
    private static int totalMemoryInKB = -1;
    private static int freeMemoryInKB = -1;
    private static long totalStorageSizeInKB = -1;
    private static float bogoMips = -1;
    private static boolean isNeonAvailable = false;
    private static boolean isX86=false;
    private static boolean isArm64=false;

    /**
     * Stays null until refreshMemoryInfoSnapshot runs, and the snapshot getters below return 0
     * until then.
     */
    private static Debug.MemoryInfo memoryInfoSnapshot = null;
    /**
     * getCPUInfo appends to this on each call, leaving a trailing comma, for example
     * "arm64-v8a,armeabi-v7a,".
     */
    private static String supportedABIs = "";

    /**
     * x86 or arm64 also count as NEON support. getModuleName therefore throws only when
     * gatherCpuFeatures set none of the three flags, or has not run yet.
     */
    public static boolean isNeonSupported() {
        return  isNeonAvailable||isX86||isArm64;
    }

    public static int getCPUFrequencyMinInKHz() {
        return minCpuFrequencyInKHz;
    }

    public static int getCPUFrequencyMaxInKHz() {
        return maxCpuFrequencyInKHz;
    }

    public static int getFreeMemoryInKB() {
        return freeMemoryInKB;
    }

    public static int getTotalMemoryInKB() {
        return totalMemoryInKB;
    }

    /**
     * Asks only about this process's pid, so element 0 of the returned array is this process's
     * entry. The snapshot stays fixed until the next call.
     */
    public static void refreshMemoryInfoSnapshot() {
        Context context = GameActivity.GetActivity();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        int[] pids = new int[1];
        pids[0] = pid;
        Debug.MemoryInfo[] info = activityManager.getProcessMemoryInfo(pids);
        memoryInfoSnapshot = info[0];
    }

    public static int getTotalCleanPrivateMemoryInKB() {
        if (memoryInfoSnapshot == null) {
            return 0;
        }
        return memoryInfoSnapshot.getTotalPrivateClean();
    }

    public static int getTotalDirtyPrivateMemoryInKB() {
        if (memoryInfoSnapshot == null) {
            return 0;
        }
        return memoryInfoSnapshot.getTotalPrivateDirty();
    }

    public static int getTotalCleanSharedMemoryInKB() {
        if (memoryInfoSnapshot == null) {
            return 0;
        }
        return memoryInfoSnapshot.getTotalSharedClean();
    }

    public static int getTotalDirtySharedMemoryInKB() {
        if (memoryInfoSnapshot == null) {
            return 0;
        }
        return memoryInfoSnapshot.getTotalSharedDirty();
    }

    public static int getTotalPSSMemoryInKB() {
        if (memoryInfoSnapshot == null) {
            return 0;
        }
        return memoryInfoSnapshot.getTotalPss();
    }

    public static int getUsedMemoryInKB() {
        if (memoryInfoSnapshot == null) {
            return 0;
        }
        // Adds the native, Dalvik and other PSS figures, all in KB. This is a separate sum from
        // getTotalPss used by getTotalPSSMemoryInKB.
        return memoryInfoSnapshot.nativePss + memoryInfoSnapshot.dalvikPss+memoryInfoSnapshot.otherPss;
    }

    public static long getTotalStorageSizeInKB() {
        return totalStorageSizeInKB;
    }

    public static float getCPUBogoMips() {
        return bogoMips;
    }

    public static int getNumCpuCores()
    {
        return numCores;
    }

    public static String getCpuArch()
    {
        return supportedABIs;
    }

    public static String getCpuChipset() {
        return Build.BOARD;
    }

    /**
     * Both timestamps start at 0, so the first call to each cached reader always refreshes.
     */
    private static long topLastRun = 0, memLastRun = 0;
    private static final long TOP_CACHE_INTERVAL = 5000, MEM_CACHE_INTERVAL = 5000;
    private static String[] topCachedData = null;
    private static int memCachedData = 0;

    /**
     * Runs top at most once per 5 s. Within that window, or after a failed or rejected run, it
     * returns the previous array, which is null before any success.
     */
    private static String[] getAppTopOutput() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - topLastRun > TOP_CACHE_INTERVAL) {
            topLastRun = currentTime;
            try {
                int appProcessId = android.os.Process.myPid(), i = 0;
                Process process = Runtime.getRuntime().exec("top -n 1 -p " + appProcessId);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // skip the header lines of the top output
                while (i < 5) {
                    reader.readLine();
                    ++i;
                }
                // The sixth line is taken as this process's row. If top printed fewer lines,
                // readLine returns null and trim throws; the catch below then keeps the old cache.
                String processRow = reader.readLine();
                reader.close();
                process.destroy();
                processRow = processRow.trim();
                String[] outputStringArray = processRow.split("\\s+");
                // The row is stored only when its first column equals this pid, so a header or
                // some other process's row is rejected.
                if (outputStringArray != null && outputStringArray.length > 0 && outputStringArray[0].equals(appProcessId + "")) {
                    topCachedData = outputStringArray;
                }

            } catch (Throwable t) {
            }
        }
        return topCachedData;
    }

    /**
     * Reads zero-based column 8 of the cached top row as CPU percent and divides it by numCores.
     * For example, 80.0 on 4 cores gives 20.0. It returns -1 when no row is cached or the row has
     * 8 or fewer fields. A non-numeric column 8 throws NumberFormatException to the caller,
     * because this parse sits outside any try.
     */
    public static float getAppCpuUsage() {

        float cpuUsage = -1;
        String[] outputStringArray = getAppTopOutput();
        if (outputStringArray != null && outputStringArray.length > 8) {
            cpuUsage = Float.parseFloat(outputStringArray[8]);

            // normalize the reported usage by the number of cores
            cpuUsage = cpuUsage/numCores;
        }

        return cpuUsage;
    }

    /**
     * Within 5 s of the last refresh it returns memCachedData, which may be 0 or an old value
     * after a failed refresh. The refreshing call itself returns -1 on failure.
     */
    public static int getAppMemoryUsage() {

        long currentTime = System.currentTimeMillis();
        if (currentTime - memLastRun > MEM_CACHE_INTERVAL) {
            memLastRun = currentTime;

            try {
                int appProcessId = android.os.Process.myPid();
                String filename = "/proc/" + appProcessId + "/statm";
                String data = readSystemFile(filename).trim();
                String[] dataStringArray = data.split("\\s+");
                if (dataStringArray != null && dataStringArray.length > 1) {
                    // resident pages, converted to KB
                    memCachedData = Integer.parseInt(dataStringArray[1]);
                    // The second statm field counts resident pages, and multiplying by 4 treats
                    // each page as 4 KB. For example, 25000 pages give 100000 KB.
                    memCachedData*=4;
                    return memCachedData;
                }
            } catch (Throwable t) {
            }
            return -1;
        }
        return memCachedData;
    }
    /**
     * gatherCpuSpeed, gatherCpuCores, gatherMemoryMetrics and gatherStorageMetrics catch their own
     * exceptions, so one failure does not stop the later steps. Each call appends the ABI list to
     * supportedABIs again.
     */
    public static void initCpuMetrics() {
        gatherCpuFeatures();
        gatherCpuSpeed();
        gatherCpuCores();
        gatherMemoryMetrics();
        gatherStorageMetrics();
    }

    public static String getModuleName() {
        if (isNeonSupported()) {
            return "madden";
        } else {
            throw new RuntimeException("getModuleName(): non-neon is not supported");
        }
    }
    /**
     * Produces one text for gatherCpuFeatures to search: the ABI names, then all of /proc/cpuinfo,
     * one line each. An IOException while reading keeps only the ABI part.
     */
    private static String getCPUInfo(){
        StringBuffer sb = new StringBuffer();

        for (String abi : android.os.Build.SUPPORTED_ABIS) {
            sb.append(abi+"\n");
            supportedABIs+=abi;
            supportedABIs+=",";
        }


        if ((new File(CPU_INFO_FILE)).exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File(CPU_INFO_FILE)));
                String readLine = null;

                while ((readLine = reader.readLine()) != null) {
                    sb.append(readLine+"\n");
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Plain substring tests over the whole text, ABI names included. An ABI of "x86_64" sets isX86
     * and "arm64-v8a" sets isArm64.
     */
    private static void gatherCpuFeatures() {
        // These are plain substring tests over the whole text, ABI names included. For example, an
        // ABI of "x86_64" sets isX86 and "arm64-v8a" sets isArm64.
        String cpuinfo = getCPUInfo();

        isNeonAvailable = cpuinfo.contains("neon");
        isX86= cpuinfo.contains("x86");
        isArm64= cpuinfo.contains("arm64");
    }

    private static void gatherCpuSpeed() {
        // If the min-frequency read throws, the max frequency and bogoMips are skipped and stay
        // -1.
        try {
            minCpuFrequencyInKHz = readSystemFileAsInt(MIN_FREQUENCY_FILE);
            maxCpuFrequencyInKHz = readSystemFileAsInt(MAX_FREQUENCY_FILE);
            bogoMips = gatherCPUBogoMips();
        } catch (Exception e) {
        }
    }

    private static void gatherCpuCores() {
        // Filter that keeps only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by one or more digits
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // If listFiles returns null, the resulting NullPointerException is caught and numCores
            // keeps its previous value.
            numCores = files.length;
        } catch (Exception e) {
        }

    }

    /**
     * Runs cat on the path and returns its stdout with the newlines removed by readFully. Any
     * failure is rethrown wrapped in a plain Exception.
     */
    private static String readSystemFile(final String file) throws Exception {
        try {
            ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", file);
            Process process = cmd.start();
            String content = readFully(process.getInputStream());
            process.getInputStream().close();
            process.destroy();
            return content;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private static int readSystemFileAsInt(final String file) throws Exception {
        try {
            String content = readSystemFile(file);

            // Parses the whole output. readFully drops the newline, so "1800000\n" becomes 1800000
            // kHz; extra text or empty output throws.
            return Integer.parseInt(content);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Joins lines with their separators removed, so multi-line output runs together on one line.
     */
    public static final String readFully(InputStream inputStream) throws IOException {

        StringBuilder sb = new StringBuilder();

        Scanner scanner = new Scanner(inputStream);
        while (scanner.hasNextLine()) {
            sb.append(scanner.nextLine());
        }
        return sb.toString();

    }

    /**
     * Searches at most bufSize characters of cat's output for expr. No match throws, and the
     * finally block closes the scanner and destroys the process on both paths.
     */
    private static MatchResult matchSystemFile(final String file, final String expr, final int bufSize)
            throws Exception {
        try {
            ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", file);
            Process process = cmd.start();
            InputStream inputStream = process.getInputStream();
            Scanner scanner = new Scanner(inputStream);
            try {
                if (scanner.findWithinHorizon(expr, bufSize) != null) {
                    return scanner.match();
                }
                throw new Exception();
            } finally {
                scanner.close();
                process.destroy();
            }

        } catch (IOException e) {
            throw new Exception(e);
        }
    }

    private static void gatherMemoryMetrics() {
        try {
            // Each lookup runs cat again. A failed MemTotal lookup skips MemFree too, leaving both
            // at -1. Both patterns have one group, so the groupCount check always passes when a
            // match exists.
            MatchResult result = matchSystemFile(MEM_INFO_FILE, MEMTOTAL_PATTERN, 1000);
            if (result.groupCount() > 0) {
                totalMemoryInKB = Integer.parseInt(result.group(1));
            }
            result = matchSystemFile(MEM_INFO_FILE, MEMFREE_PATTERN, 1000);
            if (result.groupCount() > 0) {
                freeMemoryInKB = Integer.parseInt(result.group(1));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Measures free space, not capacity. It keeps the larger free figure of external storage and
     * the data partition; a failing StatFs leaves its side at 0.
     */
    private static void gatherStorageMetrics() {
        long extStorageFreeKB = 0;
        long intStorageFreekB = 0;
        try {
            /* get space on sd card */
            StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free bytes in KB: 2,000,000 blocks of 4096 bytes give 2,000,000 * 4096 / 1024 =
            // 8,000,000 KB.
            extStorageFreeKB = (long) stats.getFreeBlocks() * stats.getBlockSize() / 1024;
        } catch (Exception e) {
        }
        try {
            /* get space on internal memory */
            StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
            // Casting to long before the multiply keeps block count times block size from
            // overflowing int.
            intStorageFreekB = (long) stats.getFreeBlocks() * stats.getBlockSize() / 1024;
        } catch (Exception e) {
        }
        totalStorageSizeInKB = Math.max(extStorageFreeKB, intStorageFreekB);
    }

    private static float gatherCPUBogoMips() {
        // Returns -1 without reading anything, so getCPUBogoMips stays -1.
        return -1;
    }

    public static String getNetworkCarrierName(){
        Context context = GameActivity.GetActivity();
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getNetworkOperatorName();
    }
    /**
     * A connected Wi-Fi network wins over cellular. Otherwise the data network type is mapped to a
     * generation label, and any unlisted type, or any throw from the telephony query, keeps
     * "Unknown".
     */
    public static String getNetworkConnectionType(){
        String networkType = "Unknown";
        Context context = GameActivity.GetActivity();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This check sits outside the try, so an exception from it reaches the caller.
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            networkType = "WiFi";
        } else {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int netType = tm.getDataNetworkType();
                switch (netType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        networkType = "3G";
                        break;
                    // LTE is the only type mapped to 4G; for example, HSPAP maps to 3G.
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "3G";
                        break;
                    default:
                        break;
                }
            } catch (Throwable th) {
            }
        }
        return networkType;
    }
}
