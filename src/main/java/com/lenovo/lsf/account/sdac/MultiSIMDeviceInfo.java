/*
 * Keeps the TelephonyManager looked up at construction and asks it for one slot's device id by
 * calling ToolUtil.getTelephonyManagerInvoke with the method name.
 */
package com.lenovo.lsf.account.sdac;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.account.ToolUtil;

/** Per-SIM-slot device data, through the platform's slot-taking TelephonyManager methods. */
public class MultiSIMDeviceInfo {
    private final TelephonyManager tm;

    private MultiSIMDeviceInfo(Context context) {
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Each call builds a new instance, so nothing is cached between callers.
     */
    public static MultiSIMDeviceInfo getInstance(Context context) {
        return new MultiSIMDeviceInfo(context);
    }

    public String getDeviceId(int simId) {
        // The result is cast to String, so a non-String return would throw ClassCastException.
        return (String) ToolUtil.getTelephonyManagerInvoke(tm, "getDeviceId", simId);
    }
}
