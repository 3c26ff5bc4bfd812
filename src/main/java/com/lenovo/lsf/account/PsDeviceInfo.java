/*
 * Gives the account package device, SIM, OS and locale details by forwarding each call, with the
 * same name and the same Context, to the static method of com.lenovo.lsf.util.PsDeviceInfo. No
 * method adds logic, caching or null handling of its own. Results and failures are therefore
 * exactly those of the util class, and a change in behavior belongs in that class, not here.
 */
package com.lenovo.lsf.account;

import android.content.Context;

public class PsDeviceInfo {
	
	static public String getDeviceCategory(Context mContext){
		// The fully qualified name is required. Inside this class the simple name PsDeviceInfo
		// means this class itself, so an unqualified call would call this same method again and
		// recurse until the stack overflows.
		return com.lenovo.lsf.util.PsDeviceInfo.getDeviceCategory(mContext);
	}
	static public String getDeviceFamily(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getDeviceFamily(mContext);
	}
	static public String getAppstoreVersion(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getAppstoreVersion(mContext);
	}
	static public String getLeosVersion(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getLeosVersion(mContext);
	}
	
	public static String getImeiAddr(Context context){
		return com.lenovo.lsf.util.PsDeviceInfo.getImeiAddr(context);
	}
	public static String getSnAddr(Context context){
		return com.lenovo.lsf.util.PsDeviceInfo.getSnAddr(context);
	}
	public static String getMacAddr(Context context){
		return com.lenovo.lsf.util.PsDeviceInfo.getMacAddr(context);
	}
	/**
	 * getDeviceId, getSubscriberId and getSimOperator also forward unchanged. Whatever the util
	 * class returns when no SIM or identifier is available reaches the caller as it is.
	 */
	static public String getDeviceId(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getDeviceId(mContext);
	}
	static public String getSubscriberId(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getSubscriberId(mContext);
	}
	
	static public String getSimOperator(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getSimOperator(mContext);
	}

	
	
	
	static public String getDeviceVendor(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getDeviceVendor(mContext);
	}
	
	static public String getDeviceBrand(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getDeviceBrand(mContext);
	}
	static public String getDeviceModel(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getDeviceModel(mContext);
	}
	static public String getOsName(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getOsName(mContext);
	}
	static public String getAndroidId(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getAndroidId(mContext);
	}
	
	static public String getOsVersion(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getOsVersion(mContext);
	}
	
	static public String getOsSdkVersion(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getOsSdkVersion(mContext);
	}
	
	static public String getOsApiLevel(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getOsApiLevel(mContext);
	}
	static public String getFirmwareVersion(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getFirmwareVersion(mContext);
	}
	static public String getLeosApiLevel(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getLeosApiLevel(mContext);
	}
	static public String getSource(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getSource(mContext);
	}
	static public String getLanguage(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getLanguage(mContext);
	}

	/**
	 * Last forwarder. To expose a new device field, add a matching static method here that calls
	 * the util method of the same name with its full package.
	 */
	static public String getDeviceidType(Context mContext){
		return com.lenovo.lsf.util.PsDeviceInfo.getDeviceidType(mContext);
	}
}
