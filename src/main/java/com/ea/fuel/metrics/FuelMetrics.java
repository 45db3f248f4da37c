/*
 * Bridges native code to checks on the device and on this app, and each of the three data getters
 * returns an error code while no Context is stored. Startup stores a Context and starts the native
 * side. getIData reports which installer installed this app, getSData hashes this app's signing
 * certificates with a caller-named digest, and checkWP reports whether a debugger is attached.
 * getPData scans installed packages and skips those under allow-listed directories or package
 * prefixes. It scores the rest by weighted requested permissions and returns a compact string with
 * unquoted keys for those at or above a threshold. getPDataAsync runs that scan on a new thread
 * and passes the result and its duration to a native callback.
 */
package com.ea.fuel.metrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

// Java bridge to FuelMetrics native calls
@Keep
public class FuelMetrics {

    /**
     * getIData and getSData return the plain codes and getPData returns the brace-wrapped ones, so
     * each getter's failures share the shape of its normal output.
     */
    private static final String ERR_EXCEPTION = "er:ex", ERR_EXCEPTION_JSON = "{er:\"ex\"}";
    private static final String ERR_NULL_CONTEXT = "er:nlcx", ERR_NULL_CONTEXT_JSON = "{er:\"nlcx\"}";
    /**
     * Only getSData returns this, on API 28 and up, when the package info or its signing info is
     * null.
     */
    private static final String ERR_NULL_SIGNING_INFO = "er:nlsi";

    /**
     * Set by Startup and never cleared, and every getter tests it before touching the
     * PackageManager.
     */
    private static Context context;

    @Keep
    public static void Startup(Context context) {
        // The Context is stored before NativeStartup runs, so a call back made during native
        // startup already finds isReady true.
        FuelMetrics.context = context;
        NativeStartup();
    }

    @Keep
    public static void Shutdown() {
        // The stored Context is left in place, so isReady stays true after shutdown.
        NativeShutdown();
    }

    @Keep
    public static boolean isReady() {
        return FuelMetrics.context != null;
    }

    /**
     * This check needs no Context, so it works even before Startup.
     */
    @Keep
    public static boolean checkWP() {
        // i.e. Is debugger attached at the moment
        return Debug.isDebuggerConnected();
    }

    @Keep
    public static String getIData() {
        if (FuelMetrics.context == null)
            return ERR_NULL_CONTEXT;

        try {
            // Installer
            return installer(FuelMetrics.context.getPackageName());
        } catch (Exception ex)
        {
            return ERR_EXCEPTION;
        }
    }

    @Keep
    public static String getPData(final int threshold, final String permissions, final String packageAllowList, final String dirAllowList) {
        if (FuelMetrics.context == null)
            return ERR_NULL_CONTEXT_JSON;

        try {

            // An installer name is left out of a package entry when the whole name matches one of
            // these prefixes.
            final Pattern baseApps = Pattern.compile("(com\\.android\\..*|com\\.google\\..*|com\\.sec\\.android\\..*|com\\.samsung\\..*|com\\.huawei\\..*|com\\.facebook\\..*)");

            // JSON components
            final List<String> pDataJSON = new ArrayList<>();

            // Allow-list, Directories & packages
            final String[] packageAllowLst = packageAllowList.split(";");
            // An empty allow-list string splits to a single empty prefix, and every path starts
            // with an empty string. That empty prefix therefore skips every package, and the
            // result lists none.
            final String[] dirAllowLst = dirAllowList.split(";");

            // Permission weighting with associated indexing
            final String delim = ":";
            final Map<String, Object[]> permissionWeightings = new HashMap<>();
            {
                // Each ';'-separated entry has the form permission[:weight[:name]]. For example,
                // "android.permission.CAMERA:5:cam;android.permission.RECORD_AUDIO" maps CAMERA to
                // weight 5 and name cam, and RECORD_AUDIO to weight 1 and name "2", its 1-based
                // position. A repeated permission keeps its last entry. A non-numeric weight
                // throws, which ends in the JSON error code.
                String[] strings = permissions.split(";");
                int n = 0;
                for (String string : strings) {

                    String[] splitStrings = string.split(delim);

                    int permissionIndex = ++n;
                    int permissionWeight = splitStrings.length > 1 ? Integer.parseInt(splitStrings[1]) : 1;
                    String permissionName = splitStrings.length > 2 ? splitStrings[2] : Integer.toString(permissionIndex);

                    permissionWeightings.put(splitStrings[0], new Object[] { permissionWeight, permissionName });
                }
            }

            // Installed applications for this user on this device
            final PackageManager packageManager = FuelMetrics.context.getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions. The pc count in the result is the size
            // of this whole list, including skipped packages.
            final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

            // For each package in here
            for (final PackageInfo packageInfo : packageInfos)
            {
                // Willing to trust certain directories
                boolean trustedDir = false;
                for(final String dirAllow : dirAllowLst) {
                    if(packageInfo.applicationInfo.sourceDir.startsWith(dirAllow)) {
                        trustedDir = true;
                        break; // 1 of allow-listed directories matched
                    }
                }
                if(trustedDir) continue; // not interested in package

                // If 'untrusted' directory, is it known/allow-listed?
                boolean knownPackage = false;
                for(final String packageName : packageAllowLst) {
                    if(packageInfo.packageName.startsWith(packageName)) {
                        knownPackage = true;
                        break; // 1 of allow-listed packages matched
                    }
                }
                if(knownPackage) continue; // not interested in package

                // Permission & score processing
                String packagePermissionLog = "";
                int packagePermissionScore = 0;
                // requestedPermissions is null for a package that requests none, and such a
                // package scores 0.
                if(packageInfo.requestedPermissions != null) {
                    for(final String permission : packageInfo.requestedPermissions) {
                        final Object[] weightedPermission = permissionWeightings.get(permission);
                        if(weightedPermission != null)
                        {
                            final int weight = (Integer) weightedPermission[0];
                            final String name = (String) weightedPermission[1];

                            // Using the example weights, a package requesting CAMERA and
                            // RECORD_AUDIO scores 5+1=6 and logs "cam,2". Permissions not in the
                            // map add nothing.
                            packagePermissionScore += weight;
                            packagePermissionLog += (packagePermissionLog.length() > 0 ? "," : "") + name;
                        }
                    }
                }
                // The threshold is inclusive. A threshold of 0 or below keeps every package that
                // passed the allow-lists, even one with no weighted permissions.
                if(packagePermissionScore < threshold) continue; // not interested in package

                // Version code
                long packageVersionCode =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;

                // JSON components for package
                String packageJSON =
                        "{pk:\"" + packageInfo.packageName + "\"" +
                                ",vc:" + Long.toString(packageVersionCode) +
                                ",la:" + JSONObject.quote(packageInfo.applicationInfo.loadLabel(packageManager).toString());

                // Source directory
                if(!packageInfo.applicationInfo.sourceDir.startsWith("/data/app/" + packageInfo.packageName))
                    packageJSON += ",sd:\"" + packageInfo.applicationInfo.sourceDir+"\"";

                // Installer
                if(!baseApps.matcher(installer(packageInfo.packageName)).matches())
                    packageJSON += ",in:\"" + installer(packageInfo.packageName) + "\"";

                // Summary (score and permissions)
                packageJSON += ",sc:\"" + packagePermissionScore + ":" + packagePermissionLog + "\"";

                // Done
                pDataJSON.add(packageJSON + "}");
            }

            // Final return of joined-together JSON strings
            return "{pc:" + packageInfos.size() +
                    ",sp:[" + TextUtils.join(",", pDataJSON) + "]}";

        } catch (Exception ex) {
            // Any exception thrown during the scan, including a bad weight, discards the partial
            // results.
            return ERR_EXCEPTION_JSON;
        }
    }

    @Keep
    public static void getPDataAsync(final int threshold, final String permissions, final String packageAllowList, final String dirAllowList, final long listener) {
        // Each call starts its own thread, and NativeCallback runs on that thread with the elapsed
        // time in milliseconds from SystemClock.elapsedRealtime.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Operation timing window
                long elapsed     = SystemClock.elapsedRealtime();

                // Do operation
                String pDataJSON = FuelMetrics.getPData(threshold, permissions, packageAllowList, dirAllowList);

                // Work out time taken
                elapsed          = SystemClock.elapsedRealtime() - elapsed;

                // Callback to c++ domain
                NativeCallback(listener, pDataJSON, elapsed);
            }
        }).start();
    }

    @Keep
    public static String getSData(final String format) {
        if (FuelMetrics.context == null)
            return ERR_NULL_CONTEXT;

        try {

            // Signatures for this package,
            Signature[] signatures = null;
            // With multiple signers the current APK signers are used. Otherwise the signing
            // certificate history is used, which can hold several certificates after key rotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final PackageManager pkgManager = context.getPackageManager();
                final PackageInfo packageInfo = pkgManager.getPackageInfo(FuelMetrics.context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo == null || packageInfo.signingInfo == null)
                    return ERR_NULL_SIGNING_INFO;
                signatures = packageInfo.signingInfo.hasMultipleSigners() ?
                        packageInfo.signingInfo.getApkContentsSigners() :
                        packageInfo.signingInfo.getSigningCertificateHistory();
            } else {
                // Before API 28, GET_SIGNATURES is the only way to read the signatures.
                @SuppressLint("PackageManagerGetSignatures") // pre Android 28 only, can ignore
                final PackageInfo apkInfo = context.getPackageManager().getPackageInfo(FuelMetrics.context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = apkInfo.signatures;
            }

            // Final data
            String sDataJSON = "";

            // For all signatures, build an sData string with separators as necessary
            if (signatures != null) {
                // Each signature is hashed on its own, and the Base64 digests are comma-joined in
                // array order. With no signatures the result is the empty string.
                for (final Signature signature : signatures) {

                    // format must be a MessageDigest algorithm name such as "SHA-256". An unknown
                    // name throws and returns ERR_EXCEPTION. A fresh digest per signature keeps
                    // one hash's input out of the next.
                    final MessageDigest md = MessageDigest.getInstance(format);
                    md.update(signature.toByteArray());

                    final String signDigest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    sDataJSON += (sDataJSON.length() > 0 ? "," : "") + signDigest;
                }
            }
            return sDataJSON;

        } catch (Exception ex) {
            return ERR_EXCEPTION;
        }
    }

    /**
     * Callers must have checked that the Context is set, and a throw from the PackageManager lands
     * in the caller's catch.
     */
    private static String installer(final String packageName)
    {
        final String installer = FuelMetrics.context.getPackageManager().getInstallerPackageName(packageName);
        // A null installer becomes "-", so the result never breaks the string it is inserted into.
        return installer == null ? "-" : installer;
    }

    private static native void NativeStartup();
    private static native void NativeShutdown();
    /**
     * listener is passed back to native code unchanged.
     */
    private static native void NativeCallback(long listener, String pDataJSON, long elapsed);
}
