/*
 * Decides whether the companion package named by APK_NAME_ICS is installed, and whether single
 * sign-on through it may be used. It does this by reading that package's info and checking the
 * prefix of its versionName. Both checks return false at once when OldPsAuthenServiceL.isNoUi is
 * set.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PsCheckEnvUtil {
    private static final String APK_NAME_ICS = "com.lenovo.lsf";
    /**
     * Cache for isICSApkInstalled: 0 means not checked yet, 1 means installed, and 2 means the
     * lookup failed. It is package-private, not private.
     */
    static int bInstallICS = 0;
    private static boolean bPackage = false;

    public static boolean isICSApkInstalled(Context mContext) {
        if (OldPsAuthenServiceL.isNoUi) {
            return false;
        } else if (bInstallICS == 1) {
            return true;
        } else if (bInstallICS == 2) {
            return false;
        }
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(APK_NAME_ICS,
                    PackageManager.GET_SIGNATURES);
            // Releases starting with V3.5., V4.0.0. or V4.0.5. never set the cache, so each call
            // reads the package and the stored user name again.
            if (info != null &&
                    (info.versionName.startsWith("V3.5.")
                    || info.versionName.startsWith("V4.0.0.")
                    || info.versionName.startsWith("V4.0.5."))
                    ) {
                // older releases only count as installed once a user is logged in
                String username = UserAuthen.getUserName(mContext);
                return username != null;
            }
            bInstallICS = 1;
            return true;
        } catch (Exception e) {
            // getPackageInfo throws when the package is absent, so 2 is cached and later calls
            // return false without another lookup.
            bInstallICS = 2;
            return false;
        }
    }

    static boolean canSsoLogin(Context mContext) {
        if (OldPsAuthenServiceL.isNoUi) {
            return false;
        }
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(APK_NAME_ICS,
                    PackageManager.GET_SIGNATURES);
            // V3.5. and V4.0.0. never allow SSO. V4.0.5. allows it only when this app's own
            // package is com.lenovo.leos.cloud.sync. Any other installed version allows it, and
            // nothing here is cached.
            if (info != null &&
                    (info.versionName.startsWith("V3.5.")
                    || info.versionName.startsWith("V4.0.0."))
                    ) {
                return false;
            } else if (info != null && (info.versionName.startsWith("V4.0.5."))) {
                return isLeCloudHelper(mContext);
            }
            return info != null;
        } catch (Exception e) {
            return false;
        }

    }

    static boolean isLeCloudHelper(Context context) {
        boolean isLe = false;
        try {
            String strPackage = context.getPackageName();
            if ("com.lenovo.leos.cloud.sync".equals(strPackage)) {
                isLe = true;
            }
        } catch (Exception e) {
        }
        return isLe;
    }
}
