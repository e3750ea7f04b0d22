package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and version.
 */
public class AppInfo {

    /**
     * The version name from the manifest, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
