/*
 * Runs app-integrity and device-environment checks for a Flutter app through two entry points that
 * share one set of native methods and Java helpers. Companion.runPreFlutterCheck needs no Flutter
 * engine; it runs seven checks in order and throws SecurityException at the first one that fails.
 * Once the plugin is attached, onMethodCall sends named calls from Dart on the
 * "com.calmerex.app/security" channel to handlers that reply with result maps instead of throwing.
 * Those handlers read appContext, which is set only between onAttachedToEngine and
 * onDetachedFromEngine; while it is null, each handler replies with a fixed default map. The
 * static initializer loads the native library before any native method can run.
 */
package com.calmerex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Proxy;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Security plugin with TWO components:
 *
 * 1. {@link Companion#runPreFlutterCheck(Context)} - runs package, debuggable,
 *    signature and native checks without Dart.
 *    If tampered, it throws a SecurityException.
 *
 * 2. MethodChannel ("com.calmerex.app/security") - called from Dart.
 *    Provides additional security checks and scanning utilities.
 */
public final class SecurityPlugin implements FlutterPlugin, MethodCallHandler {

    /**
     * Set in onAttachedToEngine; onDetachedFromEngine removes its handler so no Dart calls arrive
     * after detach.
     */
    private MethodChannel channel;
    /**
     * Application context, non-null only while attached. Every handler checks it first, and
     * isRooted checks it before its package lookups, because a plugin built by the Companion or
     * not yet attached never receives one.
     */
    private Context appContext;

    // Hook framework and root manager packages
    private final Set<String> hookFrameworks = Set.of(
            "de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager",
            "io.github.lsposed.manager",
            "com.topjohnwu.magisk",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.topjohnwu.superuser",
            "me.weishu.kernelsu"
    );

    /**
     * Matched in handleScanDevice as lowercase substrings of installed package names, so a longer
     * name such as "com.sniffer.tool" also matches. hookFrameworks, by contrast, is matched only
     * on exact equality.
     */
    private final Set<String> sniffingPackages = Set.of(
            "com.guoshi.httpcanary",
            "com.sniffer",
            "com.sslproxies.packetcapture",
            "com.charles.proxy",
            "com.burb.burpsuite",
            "com.reqable",
            "com.emanuelef.remote_capture",
            "com.httpcanary.pro"
    );

    // ── Companion: Pre-Flutter check (static) ─────────────────────────

    public static final class Companion {
        /**
         * The private constructor means the static Companion field below is the only instance.
         */
        private Companion() {}

        /**
         * Run security checks that do not involve Dart.
         *
         * If tampered, throws SecurityException.
         */
        public void runPreFlutterCheck(Context ctx) {
            // Any check below that fails throws at once, so later checks never run. For example, a
            // debuggable build stops at check 2 and its signature is never read.
            try {
                // Check 1: Package name
                if (!"com.calmerex.app".equals(ctx.getPackageName())) {
                    // Compares against a fixed package name, so a package renamed after signing
                    // fails before any signature work.
                    throw new SecurityException("pkg: " + ctx.getPackageName());
                }

                // Check 2: Debuggable flag
                int flags = ctx.getApplicationInfo().flags;
                // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE, the same bit that handleTamperScan tests
                // by name.
                if ((flags & 0x2) != 0) {
                    throw new SecurityException("debug");
                }

                // Check 3: Signature
                try {
                    android.content.pm.PackageManager pm = ctx.getPackageManager();
                    android.content.pm.PackageInfo pi;
                    // From API 28 (P), signers come from signingInfo under
                    // GET_SIGNING_CERTIFICATES. Older releases use the signatures array under
                    // GET_SIGNATURES.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        pi = pm.getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                    } else {
                        pi = pm.getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                    }
                    android.content.pm.Signature[] sigs =
                            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                                    ? (pi.signingInfo != null ? pi.signingInfo.getApkContentsSigners() : null)
                                    : pi.signatures;
                    // A missing or empty signer list is treated as tampering, not as a pass.
                    if (sigs == null || sigs.length == 0 || sigs[0] == null) {
                        throw new SecurityException("no_sig");
                    }
                    // Each signature is hashed as SHA-256 and written as lowercase hex. "%02x"
                    // formats a negative byte as unsigned, so -1 becomes "ff", and the 32-byte
                    // digest always gives 64 characters.
                    java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                    byte[] hash = digest.digest(sigs[0].toByteArray());
                    StringBuilder hex = new StringBuilder();
                    for (byte b : hash) hex.append(String.format("%02x", b));
                    String actualSig = hex.toString();
                    // A fresh, unattached instance is enough here because only its native method
                    // is called; appContext stays null in it.
                    String expectedSig = new SecurityPlugin().nativeGetExpectedSignature();
                    // equalsIgnoreCase returns false for a null argument, so a null expected value
                    // from native code counts as a mismatch.
                    boolean sigMatch = (actualSig == null && expectedSig == null) ||
                            (actualSig != null && actualSig.equalsIgnoreCase(expectedSig));
                    if (!sigMatch) {
                        throw new SecurityException("sig mismatch: got=" + actualSig + " expected=" + expectedSig);
                    }
                } catch (SecurityException e) {
                    // Re-thrown unchanged so the specific messages above ("no_sig", "sig
                    // mismatch") are not rewrapped by the generic catch below.
                    throw e;
                } catch (Exception e) {
                    // Covers lookup failures such as NameNotFoundException or an unavailable
                    // digest algorithm, reported with the "sig_err: " prefix.
                    throw new SecurityException("sig_err: " + e.getMessage());
                }

                // Check 4: Native integrity
                SecurityPlugin sp = new SecurityPlugin();
                // Checks 4 to 7 all use one instance sp; each native call that reports a problem
                // throws with its own short tag.
                boolean integrityOk = sp.nativeVerifyIntegrity();
                if (!integrityOk) {
                    throw new SecurityException("integrity");
                }

                // Check 5: Anti-debugger
                boolean debuggerDetected = sp.nativeAntiDebug();
                if (debuggerDetected) {
                    throw new SecurityException("debugger");
                }

                // Check 6: Virtual environment
                boolean virtualEnv = sp.nativeDetectVirtualEnv();
                if (virtualEnv) {
                    throw new SecurityException("virtual_env");
                }

                // Check 7: MITM proxy
                boolean mitmProxy = sp.nativeDetectMitmProxy();
                if (mitmProxy) {
                    throw new SecurityException("mitm_proxy");
                }
            } catch (SecurityException e) {
                // Log and re-throw
                android.util.Log.e("SecPre", "BLOCKED: " + e.getMessage());
                // Logged under tag "SecPre", then re-thrown as is, so the caller sees the same
                // message.
                throw e;
            } catch (Throwable t) {
                android.util.Log.e("SecPre", "ERROR: " + t.getClass().getSimpleName() + ": " + t.getMessage());
                // Catches Throwable, Errors included, so callers only ever receive a
                // SecurityException, here prefixed "unexpected: ".
                throw new SecurityException("unexpected: " + t.getMessage());
            }
        }
    }

    /**
     * The field has the same name as its nested class, so callers write
     * SecurityPlugin.Companion.runPreFlutterCheck(ctx).
     */
    public static final Companion Companion = new Companion();

    // ── FlutterPlugin ────────────────────────────────────────────────

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The application context, not an Activity, is stored, so it stays valid for the whole
        // engine attachment.
        appContext = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.calmerex.app/security");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Clearing the context sends any later handler call to its null-context branch.
        appContext = null;
    }

    // ── MethodChannel dispatch (additional checks from Dart) ─────

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // A switch on a null String throws NullPointerException, so a null method name is answered
        // as not implemented first.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "verifySignature":
                handleVerifySignature(call, result);
                break;
            case "scanDevice":
                handleScanDevice(result);
                break;
            case "isVpnActive":
                result.success(isVpnActive());
                break;
            case "verifyPackage":
                handleVerifyPackage(result);
                break;
            case "runFullSecurityCheck":
                handleFullSecurityCheck(result);
                break;
            case "nativeComputeSecurityScore": {
                // If the native call throws an Exception, 0xFF is returned, a non-zero value;
                // handleFullSecurityCheck reads any non-zero score as suspicious.
                int score = 0xFF;
                try { score = nativeComputeSecurityScore(); } catch (Exception e) { /* keep default score */ }
                result.success(score);
                break;
            }
            case "nativeCrossVerifyScore": {
                // The fallback 1 is non-zero, which handleFullSecurityCheck counts as a failed
                // cross-verification.
                int score = 1;
                try { score = nativeCrossVerifyScore(); } catch (Exception e) { /* keep default score */ }
                result.success(score);
                break;
            }
            case "tamperScan":
                handleTamperScan(result);
                break;
            case "playIntegrityVerify":
                handlePlayIntegrity(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // ── 1. Verify APK Signature ──────────────────────────────────────

    private void handleVerifySignature(MethodCall call, Result result) {
        // Each reply is built with Map.of, which rejects null values, so this and every other map
        // uses "" or false instead of null.
        if (appContext == null) {
            result.success(Map.of("signatureHash", "", "packageName", "",
                    "installerPackage", "", "valid", false));
            return;
        }

        // When Dart sends no "packageName" argument, this app's own package is used.
        String packageName = call.argument("packageName");
        if (packageName == null) {
            packageName = appContext.getPackageName();
        }

        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    : pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (packageInfo.signingInfo != null
                        ? packageInfo.signingInfo.getApkContentsSigners()
                        : null)
                    : packageInfo.signatures;

            // Unlike the Companion and verifyOwnSignature, this path compares the hash with no
            // expected value. "valid" true only means a signer was found and hashed.
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                result.success(Map.of(
                        "signatureHash", "",
                        "packageName", packageName,
                        "installerPackage", "",
                        "valid", false
                ));
                return;
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(signatures[0].toByteArray());

            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b));
            }

            String signatureHash = hexString.toString();
            // Never null, since getInstallerPackage falls back to "unknown", which keeps the
            // Map.of call below from failing.
            String installerPackage = getInstallerPackage(appContext, packageName);

            result.success(Map.of(
                    "signatureHash", signatureHash,
                    "packageName", packageName,
                    "installerPackage", installerPackage,
                    "valid", true
            ));
        } catch (Exception e) {
            // packageName is non-null here as well, because it was filled in before the try block.
            result.success(Map.of(
                    "signatureHash", "",
                    "packageName", packageName,
                    "installerPackage", "",
                    "valid", false
            ));
        }
    }

    // ── 2. Scan Device ─────────────────────────────────────────────

    private void handleScanDevice(Result result) {
        // Without a context, nothing can be scanned and the default reply reports the device as
        // safe.
        if (appContext == null) {
            result.success(Map.of(
                    "blockedPackages", Collections.emptyList(),
                    "debugEnabled", false,
                    "adbEnabled", false,
                    "proxyEnabled", false,
                    "rooted", false,
                    "safe", true
            ));
            return;
        }

        PackageManager pm = appContext.getPackageManager();
        List<ApplicationInfo> apps;

        try {
            // If listing packages fails, the scan goes on with an empty list rather than failing
            // the call.
            apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            apps = Collections.emptyList();
        }

        List<Map<String, String>> blockedPackages = new ArrayList<>();

        for (ApplicationInfo appInfo : apps) {
            String packageName = appInfo.packageName;
            if (packageName == null) continue;

            // The break below stops at the first matching entry, so each installed app is added at
            // most once even if several entries match its name.
            for (String suspicious : sniffingPackages) {
                // Case-insensitive substring match
                if (packageName.toLowerCase(Locale.ROOT).contains(suspicious.toLowerCase(Locale.ROOT))) {
                    String appName;
                    try {
                        // Throwable is caught here, so if the label lookup fails the package name
                        // is used as the display name.
                        appName = pm.getApplicationLabel(appInfo).toString();
                    } catch (Throwable t) {
                        appName = packageName;
                    }
                    blockedPackages.add(Map.of(
                            "package", packageName,
                            "name", appName
                    ));
                    break;
                }
            }
        }

        // Settings.Global.getInt returns the default 0 when the setting is absent, which reads as
        // disabled.
        boolean debugEnabled = Settings.Global.getInt(
                appContext.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;

        boolean adbEnabled = Settings.Global.getInt(
                appContext.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;

        boolean proxyEnabled = isProxyEnabled();
        boolean rooted = isRooted();
        // Only sniffing apps and a proxy decide "safe". The developer-options, ADB and root flags
        // are reported alongside but do not change it.
        boolean isSafe = blockedPackages.isEmpty() && !proxyEnabled;

        result.success(Map.of(
                "blockedPackages", blockedPackages,
                "debugEnabled", debugEnabled,
                "adbEnabled", adbEnabled,
                "proxyEnabled", proxyEnabled,
                "rooted", rooted,
                "safe", isSafe
        ));
    }

    // ── 3. VPN Check (stub) ────────────────────────────────────────

    private boolean isVpnActive() {
        return false;
    }

    // ── 4. Verify Package ──────────────────────────────────────────

    private void handleVerifyPackage(Result result) {
        if (appContext == null) {
            result.success(Map.of("valid", false));
            return;
        }

        try {
            // All three conditions must hold; a native failure counts as invalid instead of
            // failing the call.
            boolean signatureValid = verifyOwnSignature(appContext);
            boolean packageNameValid = "com.calmerex.app".equals(appContext.getPackageName());
            boolean nativeIntegrityOk = false;
            try {
                nativeIntegrityOk = nativeVerifyIntegrity();
            } catch (Exception e) {
                nativeIntegrityOk = false;
            }
            boolean valid = signatureValid && packageNameValid && nativeIntegrityOk;
            result.success(Map.of("valid", valid));
        } catch (Exception e) {
            result.success(Map.of("valid", false));
        }
    }

    // ── 5. Run Full Security Check ─────────────────────────────────

    private void handleFullSecurityCheck(Result result) {
        if (appContext == null) {
            result.success(Map.of("pass", false, "failedAt", "no_context"));
            return;
        }

        try {
            // Every check below adds a tag to issues rather than returning early, so one reply
            // lists all failures and not just the first.
            List<String> issues = new ArrayList<>();

            // --- Native security score (bitmask: non-zero = suspicious) ---
            int nativeScore = 0;
            // An Exception from native code sets the score to 0xFF, which turns on all seven
            // labelled bits.
            try { nativeScore = nativeComputeSecurityScore(); } catch (Exception e) { nativeScore = 0xFF; }
            // Each set bit adds its label in fixed order. For example, a score of 9 (1 + 8) adds
            // "nativeScore=9[anti-debug,suspicious-libs]".
            if (nativeScore != 0) {
                List<String> bits = new ArrayList<>();
                if ((nativeScore & 1) != 0) bits.add("anti-debug");
                if ((nativeScore & 2) != 0) bits.add("frida");
                if ((nativeScore & 4) != 0) bits.add("xposed");
                if ((nativeScore & 8) != 0) bits.add("suspicious-libs");
                if ((nativeScore & 16) != 0) bits.add("magisk");
                if ((nativeScore & 32) != 0) bits.add("debugger");
                if ((nativeScore & 64) != 0) bits.add("integrity-fail");
                issues.add("nativeScore=" + nativeScore + "[" + String.join(",", bits) + "]");
            }

            // Check own signature
            boolean sigOk = verifyOwnSignature(appContext);
            // verifyOwnSignature returns only a boolean, so the hash is computed again here to put
            // the actual value in the issue text.
            if (!sigOk) {
                // Check actual signature to diagnose
                String actualSig = "";
                try {
                    android.content.pm.PackageManager pm = appContext.getPackageManager();
                    android.content.pm.PackageInfo pi;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        pi = pm.getPackageInfo(appContext.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                    } else {
                        pi = pm.getPackageInfo(appContext.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                    }
                    android.content.pm.Signature[] sigs = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                            ? (pi.signingInfo != null ? pi.signingInfo.getApkContentsSigners() : null)
                            : pi.signatures;
                    if (sigs != null && sigs.length > 0 && sigs[0] != null) {
                        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                        byte[] hash = digest.digest(sigs[0].toByteArray());
                        StringBuilder hex = new StringBuilder();
                        for (byte b : hash) hex.append(String.format("%02x", b));
                        actualSig = hex.toString();
                    } else {
                        // "no_sig" marks an empty signer list and "err" a lookup or digest
                        // failure; either way the issue is still recorded.
                        actualSig = "no_sig";
                    }
                } catch (Exception e) {
                    actualSig = "err";
                }
                issues.add("signature_fail:actual=" + actualSig);
            }

            // Check package name (should be com.calmerex.app)
            if (!"com.calmerex.app".equals(appContext.getPackageName())) {
                issues.add("package_fail:" + appContext.getPackageName());
            }

            // Check if app is debuggable (DEBUG flag)
            int flags = appContext.getApplicationInfo().flags;
            if ((flags & 0x2) != 0) {
                issues.add("debuggable");
            }

            // Check emulator
            if (isEmulator()) {
                issues.add("emulator");
            }

            // Check native integrity
            boolean nativeOk = false;
            // An Exception from native code counts as a failed integrity check, not as a pass.
            try { nativeOk = nativeVerifyIntegrity(); } catch (Exception e) { nativeOk = false; }
            if (!nativeOk) {
                issues.add("integrity_fail");
            }

            // --- Native cross-verification score (non-zero = failure) ---
            int crossScore = 1; // default: suspicious
            try { crossScore = nativeCrossVerifyScore(); } catch (Exception e) { crossScore = 1; }
            if (crossScore != 0) {
                issues.add("cross_verify_fail=" + crossScore);
            }

            // --- Virtual environment & MITM proxy checks ---
            boolean virtualEnv = false;
            // The two checks below default the other way: an Exception from native code counts as
            // nothing detected, unlike the integrity and cross-verify checks above.
            try { virtualEnv = nativeDetectVirtualEnv(); } catch (Exception e) { virtualEnv = false; }
            if (virtualEnv) {
                issues.add("virtual_env");
            }

            boolean mitmProxy = false;
            try { mitmProxy = nativeDetectMitmProxy(); } catch (Exception e) { mitmProxy = false; }
            if (mitmProxy) {
                issues.add("mitm_proxy");
            }

            // Write all detected issues to logcat
            if (!issues.isEmpty()) {
                android.util.Log.e("SecCheck", "BLOCKED: " + String.join(" | ", issues));
            }

            // "pass" is true only when no tag was added, and then "failedAt" is the empty string;
            // otherwise it holds the tags joined by " | ".
            boolean pass = issues.isEmpty();
            result.success(Map.of(
                    "pass", pass,
                    "failedAt", String.join(" | ", issues)
            ));
        } catch (Exception e) {
            android.util.Log.e("SecCheck", "ERROR: " + e.getMessage());
            // String concatenation turns a null message into "null", so the map value is never
            // null.
            result.success(Map.of("pass", false, "failedAt", "exception:" + e.getMessage()));
        }
    }

    /** Verify our own APK signature at runtime — tampered APK = wrong signature */
    private boolean verifyOwnSignature(Context ctx) {
        // Any failure in lookup or hashing gives false, which callers treat as a wrong signature.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                    : pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (pi.signingInfo != null ? pi.signingInfo.getApkContentsSigners() : null)
                    : pi.signatures;

            // Uses the same API-28 split and empty-signer rule as the Companion's signature check.
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return false;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            String actualSig = hex.toString();

            // Expected signature comes from the native library
            String expectedSig = nativeGetExpectedSignature();
            // Ignoring case lets an expected value written in uppercase hex match the lowercase
            // hex built above.
            return actualSig == null ? expectedSig == null : actualSig.equalsIgnoreCase(expectedSig);
        } catch (Exception e) {
            return false;
        }
    }

    // ── 6. Tamper Scan ─────────────────────────────────────────────

    private void handleTamperScan(Result result) {
        // With no context every flag is false, so nothing is reported as tampered.
        if (appContext == null) {
            result.success(Map.of(
                    "isDebuggable", false,
                    "isOnExternalStorage", false,
                    "hasWrongSignature", false,
                    "isOnEmulator", false,
                    "isHookFrameworkPresent", false
            ));
            return;
        }

        // Tests the same debuggable bit that the other checks read as 0x2.
        boolean isDebuggable = (appContext.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // The APK counts as off internal storage when its path starts with either of these two
        // prefixes.
        boolean isOnExternalStorage =
                appContext.getApplicationInfo().sourceDir.startsWith("/mnt/expand") ||
                        appContext.getApplicationInfo().sourceDir.startsWith("/storage/emulated");

        boolean signatureValid = verifyOwnSignature(appContext);

        boolean isOnEmulator = isEmulator();

        boolean isHookFrameworkPresent = hasHookFrameworkInstalled(appContext);

        // The key reports the negation, so true means verifyOwnSignature failed.
        result.success(Map.of(
                "isDebuggable", isDebuggable,
                "isOnExternalStorage", isOnExternalStorage,
                "hasWrongSignature", !signatureValid,
                "isOnEmulator", isOnEmulator,
                "isHookFrameworkPresent", isHookFrameworkPresent
        ));
    }

    // ── 7. Play Integrity Verify ──────────────────────────────────────────────

    private void handlePlayIntegrity(Result result) {
        if (appContext == null) {
            result.success(Map.of("verified", false, "requestToken", "", "verdict", "no_context", "isDeviceGenuine", false, "isAppVerified", false));
            return;
        }

        // The native calls below are not guarded one by one; an Exception from any of them goes to
        // the catch block, which replies with verdict "error".
        try {
            boolean isEmulator = isEmulator();
            boolean rooted = isRooted();
            boolean hasHooks = hasHookFrameworkInstalled(appContext);

            boolean fridaDetected = nativeDetectFrida();

            boolean xposedDetected = nativeDetectXposed();

            boolean antiDebugTriggered = nativeAntiDebug();

            // The debugger check only runs when anti-debug did not trigger
            boolean anyAntiTamperTripped = antiDebugTriggered || nativeDetectDebugger();

            // The device counts as genuine only if all six conditions are clear.
            boolean isGenuine = !isEmulator && !rooted && !hasHooks && !fridaDetected && !xposedDetected && !anyAntiTamperTripped;

            boolean isAppValid = verifyOwnSignature(appContext);

            // An app failure takes precedence: a tampered app on a compromised device is reported
            // as "app_tampered".
            String verdict;
            if (!isAppValid) {
                verdict = "app_tampered";
            } else if (!isGenuine) {
                verdict = "device_compromised";
            } else {
                verdict = "legitimate";
            }

            // Generate a nonce-like request token from the package name and current time
            String tokenSeed = appContext.getPackageName() + ":" + System.currentTimeMillis();
            // The token is the SHA-256 of "package:millis" as 64 hex characters, computed on the
            // device with no outside service.
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = md.digest(tokenSeed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hashBytes) hex.append(String.format("%02x", b));
            String requestToken = hex.toString();

            result.success(Map.of(
                    "requestToken", requestToken,
                    "verified", isGenuine && isAppValid,
                    "verdict", verdict,
                    "isDeviceGenuine", isGenuine,
                    "isAppVerified", isAppValid
            ));
        } catch (Exception e) {
            result.success(Map.of(
                    "verified", false,
                    "requestToken", "",
                    "verdict", "error",
                    "isDeviceGenuine", false,
                    "isAppVerified", false
            ));
        }
    }

    // ── Helpers ────────────────────────────────────────────────────

    private String getInstallerPackage(Context ctx, String pkg) {
        try {
            // Any exception, including an unknown package, yields "unknown". getInstallSourceInfo
            // exists from API 30; below it getInstallerPackageName gives the same name.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ctx.getPackageManager().getInstallSourceInfo(pkg).getInstallingPackageName()
                    : ctx.getPackageManager().getInstallerPackageName(pkg);
            // A null installer name, which the platform returns when the installer is not known,
            // is reported as "unknown".
            return installer != null ? installer : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Returns true on the first installed package that exactly equals one of the hookFrameworks
     * entries. If the package list cannot be read, it returns false.
     */
    private boolean hasHookFrameworkInstalled(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo app : apps) {
                String pkg = app.packageName;
                if (pkg == null) continue;
                for (String hookPkg : hookFrameworks) {
                    if (pkg.equals(hookPkg)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Reads only fixed Build fields, and any one rule is enough. For brand the rule needs both
     * BRAND and DEVICE to start with "generic".
     */
    private boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) return true;
        String model = Build.MODEL;
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) return true;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.contains("Genymotion")) return true;
        String brand = Build.BRAND;
        if (brand.startsWith("generic") && Build.DEVICE.startsWith("generic")) return true;
        if ("google_sdk".equals(Build.PRODUCT)) return true;
        return false;
    }

    private boolean isProxyEnabled() {
        String httpProxy = System.getProperty("http.proxyHost");
        String httpsProxy = System.getProperty("https.proxyHost");
        String httpProxyPort = System.getProperty("http.proxyPort");
        String httpsProxyPort = System.getProperty("https.proxyPort");

        // The http properties win; an https host or port fills in only the value that is missing.
        if (httpProxy == null) httpProxy = httpsProxy;
        if (httpProxyPort == null) httpProxyPort = httpsProxyPort;

        // A system-property proxy counts only when both host and port are non-blank; otherwise the
        // platform's default proxy is checked.
        if (httpProxy != null && !httpProxy.isBlank() && httpProxyPort != null && !httpProxyPort.isBlank()) {
            return true;
        }

        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // Proxy.getDefaultPort returns -1 when no proxy is set, so a host with no port does not
        // count.
        return host != null && !host.isBlank() && port != -1;
    }

    /**
     * Three checks run in order and the first hit returns true: known su file paths, then
     * installed root-manager packages, then the output of "which su".
     */
    private boolean isRooted() {
        String[] paths = {
                "/system/app/Superuser.apk",
                "/system/xbin/su",
                "/system/bin/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su"
        };
        for (String path : paths) {
            if (new java.io.File(path).exists()) return true;
        }

        // getPackageInfo throws when a package is not installed, so a call that returns normally
        // means the app is present.
        String[] rootApps = {"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.kingroot.kinguser"};
        try {
            Context ctx = appContext;
            if (ctx == null) {
                // Without a context this returns false at once, so the "which su" check below is
                // skipped as well.
                return false;
            }
            PackageManager pm = ctx.getPackageManager();
            if (pm == null) {
                return false;
            }
            for (String pkg : rootApps) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    return true;
                } catch (Exception ignored) { }
            }
        } catch (Exception e) { /* ignore */ }

        try {
            // If the which binary is missing, exec throws and the check counts as negative; any
            // non-blank first output line counts as finding su.
            Process p = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
                String line = br.readLine();
                return line != null && !line.isBlank();
            } finally {
                // The process is destroyed even after reading, so no child process is left
                // running.
                p.destroy();
            }
        } catch (Exception e) {
            // expected
        }

        return false;
    }
    // ── Native methods (exposed via JNI) ─────

    public final native int nativeComputeSecurityScore();
    /**
     * Bound through the library loaded below. Callers treat a non-zero int or a true detection
     * flag as a problem, and nativeVerifyIntegrity's false as a failure.
     */
    public final native int nativeCrossVerifyScore();
    public final native boolean nativeVerifyIntegrity();
    public final native boolean nativeAntiDebug();
    public final native boolean nativeDetectFrida();
    public final native boolean nativeDetectDebugger();
    public final native boolean nativeDetectXposed();
    public final native boolean nativeDetectSuspiciousLibs();
    public final native boolean nativeDetectMagisk();
    public final native String nativeGetExpectedSignature();
    public final native boolean nativeDetectVirtualEnv();
    public final native boolean nativeDetectMitmProxy();

    static {
        // Runs when the class is first initialized, including through the first use of
        // SecurityPlugin.Companion, so the library is loaded before the Companion's native calls.
        System.loadLibrary("screenify_security");
    }
}
