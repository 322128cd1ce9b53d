/*
 * Calls the cast and security channels through DartSide in Robolectric's unsigned app. It checks
 * that cast is unavailable and that the cast settings intents fall back in order. It also checks
 * that every signature check fails, that the native scores are 0, and that device scans react to
 * installed packages and the ADB setting.
 */
package com.calmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;

import com.calmerex.app.console.DartSide;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Cast and security channels, through MainActivity's wiring. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String CAST = "com.calmerex.app/cast";
    private static final String SEC = "com.calmerex.app/security";
    private final Application app = RuntimeEnvironment.getApplication();
    private DartSide dart;

    @Before
    public void setUp() {
        dart = new DartSide();
    }

    private Object value(String channel, String method, Object args) {
        DartSide.Reply reply = dart.call(channel, method, args);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    @Test
    public void castIsNeverAvailable() {
        assertEquals(false, value(CAST, "isAvailable", null));
        DartSide.Reply reply = dart.call(CAST, "startCast", null);
        assertEquals("CAST_UNAVAILABLE", reply.code);
        assertEquals("notImplemented", dart.call(CAST, "nosuch", null).kind);
    }

    @Test
    public void castSettingsFallBackToWifiDisplayThenFalse() {
        // The first choice is the system Cast settings screen, and the call reports true when it
        // opens.
        assertEquals(true, value(CAST, "openSystemCastSettings", null));
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // First the Cast screen is refused, then every settings screen.
        for (String refused : List.of("android.settings.CAST_SETTINGS", "android.settings.")) {
            // The wrapper throws ActivityNotFoundException for any action starting with the
            // refused prefix. The prefix "android.settings." refuses every settings screen.
            Context context = new ContextWrapper(app) {
                @Override
                public void startActivity(Intent intent) {
                    if (intent.getAction().startsWith(refused)) throw new ActivityNotFoundException();
                    super.startActivity(intent);
                }
            };
            FlutterEngine engine = new FlutterEngine(app);
            // The plugin is bound straight to the wrapper context, not to MainActivity, so it
            // meets the refusals.
            new CastPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, engine.getDartExecutor()));
            DartSide.Reply reply = new DartSide.Reply();
            // The result is read right after the call, so the plugin must answer before
            // invokeMethod returns.
            engine.getDartExecutor().invokeMethod(CAST, "openSystemCastSettings", null, reply);
            Intent next = shadowOf(app).getNextStartedActivity();
            // With only Cast refused, the call falls back to the Wi-Fi display screen. With every
            // screen refused, it answers false.
            if (refused.endsWith("CAST_SETTINGS")) {
                assertEquals(true, reply.value);
                assertEquals("android.settings.WIFI_DISPLAY_SETTINGS", next.getAction());
            } else {
                assertEquals(false, reply.value);
            }
        }
    }

    @Test
    public void signatureChecksFailClosedForThisUnsignedBuild() {
        Map<?, ?> own = (Map<?, ?>) value(SEC, "verifySignature", null);
        // This build has no signature and no installer, so both come back as empty strings.
        assertEquals(Map.of("signatureHash", "", "packageName", "com.calmerex.app", "installerPackage", "", "valid", false), own);
        assertEquals(false, ((Map<?, ?>) value(SEC, "verifySignature", Map.of("packageName", "no.such"))).get("valid"));
        assertEquals(Map.of("valid", false), value(SEC, "verifyPackage", null));
        // The full check reports where it stopped: the signature step, with the actual value
        // no_sig.
        assertEquals(Map.of("pass", false, "failedAt", "signature_fail:actual=no_sig"), value(SEC, "runFullSecurityCheck", null));
        Map<?, ?> integrity = (Map<?, ?>) value(SEC, "playIntegrityVerify", null);
        assertEquals("app_tampered", integrity.get("verdict"));
        assertEquals(false, integrity.get("verified"));
        // The token must be exactly 64 lowercase hex characters.
        assertTrue(((String) integrity.get("requestToken")).matches("[0-9a-f]{64}"));
        assertEquals(false, value(SEC, "isVpnActive", null));
        // Without a debugger the native scores are 0. NativeScoreTest gets 32 with one attached.
        assertEquals(0, value(SEC, "nativeComputeSecurityScore", null));
        assertEquals(0, value(SEC, "nativeCrossVerifyScore", null));
    }

    @Test
    public void scanDeviceListsSniffersAndHookFrameworksMatchExactly() {
        Map<?, ?> clean = (Map<?, ?>) value(SEC, "scanDevice", null);
        assertEquals(true, clean.get("safe"));
        assertEquals(false, ((Map<?, ?>) value(SEC, "tamperScan", null)).get("isHookFrameworkPresent"));

        // Only the first package is listed as blocked. magisk.extra is not the hook framework's
        // exact package name, so it adds nothing.
        StartTest.install("com.guoshi.HttpCanary.premium");
        StartTest.install("com.topjohnwu.magisk.extra");
        // The ADB setting alone is reported as adbEnabled, and it makes the scan unsafe together
        // with the blocked package.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Map<?, ?> scan = (Map<?, ?>) value(SEC, "scanDevice", null);
        assertEquals(false, scan.get("safe"));
        assertEquals(true, scan.get("adbEnabled"));
        assertEquals(List.of(Map.of("package", "com.guoshi.HttpCanary.premium", "name", "com.guoshi.HttpCanary.premium")),
                scan.get("blockedPackages"));
        Map<?, ?> tamper = (Map<?, ?>) value(SEC, "tamperScan", null);
        assertEquals(false, tamper.get("isHookFrameworkPresent"));
        // A wrong signature is reported even though no hook framework is found.
        assertEquals(true, tamper.get("hasWrongSignature"));

        // The exact package name is found both as a hook framework and as a sign of root.
        StartTest.install("com.topjohnwu.magisk");
        assertEquals(true, ((Map<?, ?>) value(SEC, "tamperScan", null)).get("isHookFrameworkPresent"));
        assertEquals(true, ((Map<?, ?>) value(SEC, "scanDevice", null)).get("rooted"));
    }
}
