/*
 * Reports whether any installed app has a package name that contains, ignoring case, one of a
 * fixed set of names. It is used through the single INSTANCE; the scan stops at the first match,
 * and any failure while listing packages returns false.
 */
package com.calmerex.app;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Set;

public final class SecurityManager {

    public static final SecurityManager INSTANCE = new SecurityManager();

    /**
     * Each entry is matched as a substring of the package name, so longer package names that
     * contain one also count.
     */
    private static final Set<String> suspiciousPackages = SetsKt.setOf(new String[]{
            "com.charles.proxy",
            "com.reqable",
            "com.guoshi.httpcanary",
            "com.burb.burpsuite",
            "com.fiddler.fiddler",
            "org.vprox.vpn",
            "com.minhui.networkcapture"
    });

    private SecurityManager() {
    }

    public final boolean isProxyToolInstalled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            // Any exception thrown here or in the loop below goes to the empty catch, and the
            // method then returns false.
            List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            Intrinsics.checkNotNullExpressionValue(packages, "getInstalledApplications(...)");

            for (ApplicationInfo applicationInfo : packages) {
                String packageName = applicationInfo.packageName;
                if (packageName == null) {
                    continue;
                }

                // Case-insensitive substring match against the known tool packages
                for (String suspiciousPackage : suspiciousPackages) {
                    if (StringsKt.contains(packageName, suspiciousPackage, true)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when no package matches, the list is empty, or listing failed.
        return false;
    }
}
