/*
 * One method: an implementation returns the IMEI for the given SIM slot index.
 */
package com.lenovo.lsf.account.sdac;

import android.content.Context;

/** Device data the account module sends with its requests. */
public interface IDeviceData {
    String getIMEI(Context context, int simId);
}
