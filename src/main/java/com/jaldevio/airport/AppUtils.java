/*
 * Reads the versionName from the package manager; a NameNotFoundException yields an empty string
 * rather than an exception.
 */
package com.jaldevio.airport;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {
    private AppUtils() {
    }

    /**
     * The manifest's versionName, or "" when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
