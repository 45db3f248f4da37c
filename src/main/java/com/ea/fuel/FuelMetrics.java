/*
 * Gathers integrity data about the running app and the device for native code: the app's own
 * installer, digests of its signing certificates, whether a debugger is attached, and a JSON-like
 * report of installed packages scored by the permissions they request. Startup must run first,
 * because every query except checkWP reads the static context it stores and returns an error code
 * while it is null. Results are built by hand as strings. Failures are returned as short error
 * codes in place of data, never thrown. getPDataAsync runs the package scan on a new thread and
 * hands the result to a native callback.
 */
package com.ea.fuel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FuelMetrics {

    /**
     * Set only by Startup and never cleared, so isReady stays true after Shutdown.
     */
    private static Context context = null;

    private static final String ERR_EXCEPTION = "er:ex";
    private static final String ERR_NULL_CONTEXT = "er:nlcx";
    private static final String ERR_NULL_SIGNING_INFO = "er:nlsi";
    private static final String ERR_EXCEPTION_JSON = "{er:\"ex\"}";
    private static final String ERR_NULL_CONTEXT_JSON = "{er:\"nlcx\"}";

    public static void Startup(Context appContext) {
        // The context is stored before native startup runs, so the queries work if native code
        // calls back into them during startup.
        context = appContext;
        NativeStartup();
    }

    public static void Shutdown() {
        NativeShutdown();
    }

    public static boolean isReady() {
        return context != null;
    }

    public static boolean checkWP() {
        return Debug.isDebuggerConnected();
    }

    public static String getIData() {

        String res;

        // Without a context there is no package manager to ask, so the code returns the error
        // string before trying.
        if (context == null) {
            res = ERR_NULL_CONTEXT;
        } else {
            // Preset so that any exception from installer leaves this error code as the result.
            res = ERR_EXCEPTION;
            try {
                res = installer(context.getPackageName());
            } catch (Exception e) {
            }
        }

        return res;

    }

    public static String getPData(final int threshold, final String permsStr, final String pkgAllowStr, final String dirAllowStr) {
        String res;
        if (context == null) {
            res = ERR_NULL_CONTEXT_JSON;
        } else {
            res = ERR_EXCEPTION_JSON;
            try {
                // Installers whose names match one of these fixed prefixes are left out of a
                // package's entry; any other installer, including the "-" placeholder, is written
                // as "in".
                Pattern commonInstallersRegex = Pattern.compile("(com\\.android\\..*|com\\.google\\..*|com\\.sec\\.android\\..*|com\\.samsung\\..*|com\\.huawei\\..*|com\\.facebook\\..*)");
                List<String> pkgs = new ArrayList<>();
                String[] pkgAllow = pkgAllowStr.split(";");
                String[] dirAllow = dirAllowStr.split(";");
                Map<String, Object[]> scaryPerms = new HashMap<>();
                int permIndex = 0;
                // Each ";"-separated entry is name[:score[:type]], with score 1 and the entry's
                // 1-based position as type by default; e.g. "A:3:x;B" maps A to {3,"x"} and B to
                // {1,"2"}. A non-numeric score throws, and the whole call returns the exception
                // JSON.
                for (String p: permsStr.split(";")) {
                    String[] parts = p.split(":");
                    permIndex++;
                    Integer permScore = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                    String permType = parts.length > 2 ? parts[2] : Integer.toString(permIndex);
                    scaryPerms.put(parts[0], new Object[]{permScore, permType});
                }

                PackageManager pm = context.getPackageManager();
                List<PackageInfo> pl = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
                for (PackageInfo pi : pl) {
                    boolean ignore = false;
                    // Matching is by prefix, and an empty allow string splits into one empty
                    // prefix that every path or name starts with, so every package would be
                    // skipped.
                    for (String dir : dirAllow) {
                        if (pi.applicationInfo.sourceDir.startsWith(dir)) {
                            ignore = true;
                            break;
                        }
                    }
                    if (ignore) {
                        continue;
                    }
                    for (String pre : pkgAllow) {
                        if (pi.packageName.startsWith(pre)) {
                            ignore = true;
                            break;
                        }
                    }
                    if (ignore) {
                        continue;
                    }

                    int permScore = 0;
                    String permTypes = "";

                    // The score is the sum over requested permissions found in the map; e.g.
                    // requesting A and B above gives 4 with types "x,2".
                    if (pi.requestedPermissions != null) {
                        for (String perm : pi.requestedPermissions) {
                            Object[] o = scaryPerms.get(perm);
                            if (o != null) {
                                Integer score = (Integer) o[0];
                                String type = (String) o[1];
                                permScore += score;
                                permTypes += (permTypes.length() > 0 ? "," : "") + type;
                            }
                        }
                    }

                    // With a threshold of zero or less, every package that is not skipped is
                    // reported, even one with no listed permissions.
                    if (permScore >= threshold) {
                        String str;
                        long versionCode;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            versionCode = pi.getLongVersionCode();
                        } else {
                            versionCode = pi.versionCode;
                        }
                        str = "{pk:\"" + pi.packageName + "\",vc:" + Long.toString(versionCode) + ",la:" + JSONObject.quote(pi.applicationInfo.loadLabel(pm).toString());
                        // The source path is written only when it lies outside the usual
                        // "/data/app/<package>" location.
                        if (!pi.applicationInfo.sourceDir.startsWith("/data/app/" + pi.packageName)) {
                            str += ",sd:\"" + pi.applicationInfo.sourceDir + "\"";
                        }
                        String in = installer(pi.packageName);
                        Matcher m = commonInstallersRegex.matcher(in);
                        if (!m.matches()) {
                            str += ",in:\"" + installer(pi.packageName) + "\"";
                        }
                        str += ",sc:\"" + permScore + ":" + permTypes + "\"";
                        str += "}";
                        pkgs.add(str);
                    }
                }

                // "pc" counts all installed packages, including the ones skipped by the allow
                // lists.
                res = "{pc:" + pl.size() + ",sp:[" + TextUtils.join(",", pkgs) + "]}";
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static void getPDataAsync(final int threshold, final String permsStr, final String pkgAllowStr, final String dirAllowStr, final long listener) {
        // Each call starts its own thread, and the listener value is passed back to native code
        // unchanged.
        new Thread(new Runnable() {
            public void run() {
                long tStart = SystemClock.elapsedRealtime();
                String res = getPData(threshold, permsStr, pkgAllowStr, dirAllowStr);
                // The elapsed time is measured in milliseconds with the monotonic clock, so
                // changes to the wall clock do not affect it.
                long tEnd = SystemClock.elapsedRealtime();
                NativeCallback(listener, res, tEnd - tStart);
            }
        }).start();
    }

    public static String getSData(final String algName) {

        String res;

        if (context == null) {

            res = ERR_NULL_CONTEXT;

        } else {

            try {

                // Stays empty if the package reports no signatures.
                res = "";

                PackageManager pm = context.getPackageManager();

                Signature[] signatures;

                // From API 28 on, signing info replaces the older signatures field, which is read
                // only on earlier versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    if (pkgInfo != null && pkgInfo.signingInfo != null) {
                        // With more than one signer use the APK content signers, otherwise
                        // the signing certificate history (which covers key rotation).
                        if (pkgInfo.signingInfo.hasMultipleSigners()) {
                            signatures = pkgInfo.signingInfo.getApkContentsSigners();
                        } else {
                            signatures = pkgInfo.signingInfo.getSigningCertificateHistory();
                        }
                    } else {
                        // This return happens inside the try, so it skips the exception handler
                        // and goes straight to the caller.
                        return ERR_NULL_SIGNING_INFO;
                    }
                } else {
                    PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                    signatures = pkgInfo.signatures;
                }

                if (signatures != null) {
                    for (Signature sig : signatures) {
                        // An unknown algorithm name throws here, and the whole result becomes the
                        // exception code.
                        MessageDigest md = MessageDigest.getInstance(algName);
                        md.update(sig.toByteArray());
                        // Digests are Base64-encoded without line breaks and joined by commas in
                        // signer order.
                        res += (res.length() > 0 ? "," : "") + Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    }
                }

            } catch (Exception e) {
                res = ERR_EXCEPTION;
            }

        }

        return res;

    }


    /**
     * Needs a non-null context, which each caller checks first, and maps a missing installer to
     * "-".
     */
    private static String installer(String pkgName) {
        PackageManager pm = context.getPackageManager();
        String in = pm.getInstallerPackageName(pkgName);
        if (in == null) {
            in = "-";
        }
        return in;
    }

    private static native void NativeCallback(long callback, String res, long timeElapsed);
    private static native void NativeShutdown();
    private static native void NativeStartup();

}
