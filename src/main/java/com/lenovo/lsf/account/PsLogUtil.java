/*
 * Maps the running app's ApplicationInfo.FLAG_DEBUGGABLE bit to a number through one static call
 * that needs only a Context.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug level of the account module's request logging: 1 in a debuggable build, else 0.
 */
class PsLogUtil {
    public static int getDebugLevel(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
    }
}
