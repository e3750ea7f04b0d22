/*
 * Static helpers that read the app's label and version name from its package information.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and version.
 */
public class AppInfo {

    /**
     * The resource id of the app's label, to be handed back to getAppName.
     */
    public static int getAppNameResId(Context context) {
        // This is 0 when the label is not a string resource, and getAppName then falls back to
        // loading the label.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        // An id above 0 is read as a string resource. For example, id 0 makes loadLabel fetch the
        // label through the package manager.
        return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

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
