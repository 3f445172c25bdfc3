package com.prinolor.live.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息工具
 */
public class AppUtils {

    /**
     * 当前版本名称
     */
    public static String getVersionCodeName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            WCYLog.printStackTrace(e);
        }
        // Returns an empty string when the package lookup fails; the error is only logged.
        return "";
    }
}
