/*
 * Provides a lazily created, single IDeviceData whose getIMEI returns a device id for a SIM slot.
 * It tries the multi-SIM helper first, then a per-slot TelephonyManager method called by
 * reflection, and then the default TelephonyManager.getDeviceId.
 */
package com.lenovo.lsf.account.sdac;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.account.ToolUtil;

public class DeviceDataImpl implements IDeviceData {
    private static IDeviceData instance = null;

    public static IDeviceData getInstance(){
        if(instance == null){
        	instance = new DeviceDataImpl();
        }
        return instance;
    }
    
    private DeviceDataImpl(){
    }

	@Override
	public String getIMEI(Context context, int simId) {
        String deviceId = MultiSIMDeviceInfo.getInstance(context).getDeviceId(simId);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // An empty id counts as missing, so the next source is tried.
        if (deviceId == null || (deviceId != null && deviceId.length() == 0)) {
	        try {
	            // MediaTek dual-SIM builds expose a per-slot device id lookup
	            deviceId = (String) ToolUtil.getTelephonyManagerInvoke(tm, "getDeviceIdGemini", simId);
	        } catch (Exception e) {
	        }
        }

        if (deviceId == null || (deviceId != null && deviceId.length() == 0)) {
            // This last source ignores simId and returns the default device id.
            deviceId = tm.getDeviceId();
        }
        return deviceId;
        
	}

}
