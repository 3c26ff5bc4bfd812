/*
 * Public entry points for account status, user name and id, MD5 auth token, St data, last error
 * and the account page. Most calls pick UserAuthen when PsCheckEnvUtil.isICSApkInstalled is true
 * and OldPsAuthenServiceL otherwise, and pass the arguments and results through unchanged. The
 * callback overloads wrap the caller's listener in the chosen backend's listener type. The
 * overload that takes a login-option Bundle also weighs one-key login, SSO and a no-UI option,
 * keeps a static in-progress flag, and may clear cached user data when a request ends.
 * showAccountPage opens the settings screen from another installed package or from this one.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.lsf.util.PsDeviceInfo;

public class PsAuthenServiceL {
	public interface OnAuthenListener {
		void onFinished(boolean ret, String data);
	}
	private static final String SDK_VERSION = "V4.1.0.2";
	public static final int LENOVOUSER_OFFLINE = 1;
	public static final int LENOVOUSER_ONLINE = 2;

	public static final String PRE_USERNAME = "username";
	public static final String PRE_AUTO_ONEKEY_LOGIN = "auto_onekey_login";
	public static final String PRE_AUTO_ONEKEY_LOGIN_HANDLE_BY_SELF = "auto_onekey_login_handle_by_self";
	
	/**
	 * Package-private option key read by the Bundle overload; when set, a one-key request is
	 * routed away from UserAuthen.
	 */
	static final String PRE_AUTO_ONEKEY_LOGIN_NO_UI_AND__SSO = "auto_onekey_login_no_ui_sso";
			
    /**
     * time out 
     */
	public static final String PRE_AUTO_ONEKEY_LOGIN_TIME_OUT = "auto_onekey_login_time_out";
	public static final String GET_ST_NO_FROM_CATCHE = "get_st_no_from_catche";

	public static int getStatus(Context context) {
		return PsCheckEnvUtil.isICSApkInstalled(context) ? UserAuthen.getStatus(context) : OldPsAuthenServiceL.getStatus(context);
	}
	
	public static String getUserName(Context context) {
		return PsCheckEnvUtil.isICSApkInstalled(context) ? UserAuthen.getUserName(context) : OldPsAuthenServiceL.getUserName(context);
	}
	
	public static String getUserId(Context context) {
		return PsCheckEnvUtil.isICSApkInstalled(context) ? UserAuthen.getUserId(context) : OldPsAuthenServiceL.getUserId(context);
	}
	
	public static String getMD5AuthToken(Context context, String random) {
		return PsCheckEnvUtil.isICSApkInstalled(context) ? UserAuthen.getMD5AuthToken(context, random) : OldPsAuthenServiceL.getMD5AuthToken(context, random);
	}

	public static String getStData(Context context, String rid) {
		// Defaults force to false.
		return getStData(context, rid, false);
	}

	public static String getStData(Context context, String rid, boolean force) {
		return PsCheckEnvUtil.isICSApkInstalled(context) ? UserAuthen.getStData(context, rid, force) : OldPsAuthenServiceL.getStData(context, rid, force);
	}
	
	/**
	 * The callback must be non-null; its onFinished receives the backend's ret and data as given.
	 */
	public static void getStData(final Context context, String rid,final OnAuthenListener callback) {
		Log.d("LenovoID","Lsf sdk version is  "+SDK_VERSION);
		if (PsCheckEnvUtil.isICSApkInstalled(context)) {
			
			UserAuthen.getStData(context, rid, new UserAuthen.OnAuthenListener() {
				@Override
				public void onFinished(boolean ret, String data) {
					callback.onFinished(ret, data);					
				}
			});
		} else {
			OldPsAuthenServiceL.getStData(context, rid, new OldPsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean ret,String data) {
					callback.onFinished(ret, data);
				}
			});
		}
	}
	
	public static void getStData(final Context context, String rid,final OnAuthenListener callback,boolean force) {
		Log.d("LenovoID","Lsf sdk version is  "+SDK_VERSION);
		if (PsCheckEnvUtil.isICSApkInstalled(context)) {
			UserAuthen.getStData(context, rid, new UserAuthen.OnAuthenListener() {
				@Override
				public void onFinished(boolean ret, String data) {
					callback.onFinished(ret, data);					
				}
			},force);
		} else {
			OldPsAuthenServiceL.getStData(context, rid, new OldPsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean ret,String data) {
					callback.onFinished(ret, data);
				}
			},force);
		}
	}
	/**
	 * True while an OldPsAuthenServiceL request from the Bundle overload is pending; a second such
	 * call in the meantime fails at once with an in-progress message instead of starting another.
	 */
	private static boolean flag_onekey_login;
	
	public static void getStData(final Context context, String rid,final OnAuthenListener callback,boolean force,Bundle loginOption) {
		Log.d("LenovoID","Lsf sdk version is  "+SDK_VERSION);
		// A null option Bundle means every option is false.
		if(loginOption == null) loginOption = new Bundle();
		boolean onekeyLogin = loginOption.getBoolean(PRE_AUTO_ONEKEY_LOGIN,false);
		boolean isNoUi =loginOption.getBoolean(PRE_AUTO_ONEKEY_LOGIN_NO_UI_AND__SSO,false);
		
		
		boolean isICSInstalled=PsCheckEnvUtil.isICSApkInstalled(context);
		boolean isCanSso = PsCheckEnvUtil.canSsoLogin(context);
		
		Log.d("test","Lsf sdk  : onekeyLogin = "+onekeyLogin);
		Log.d("test","Lsf sdk  : isNoUi = "+isNoUi);
		Log.d("test","Lsf sdk  : isICSInstalled = "+isICSInstalled);
		Log.d("test","Lsf sdk  : isCanSso = "+isCanSso);
		// UserAuthen handles the call when it is installed and either one-key login is off, or it
		// is on while SSO is unavailable and the no-UI option is unset. Example: installed,
		// onekeyLogin true, canSso true gives false here, so OldPsAuthenServiceL runs.
		if(isICSInstalled && (!onekeyLogin || (onekeyLogin && !isCanSso && !isNoUi ))){				
			Log.d("LenovoID","Lsf sdk version is case 1 "+ (onekeyLogin && !PsCheckEnvUtil.canSsoLogin(context) && !isNoUi));
			UserAuthen.getStData(context, rid, new UserAuthen.OnAuthenListener() {
				@Override
				public void onFinished(boolean ret, String data) {
					callback.onFinished(ret, data);					
				}
			},force,loginOption);
		}else if(flag_onekey_login){				
			// This branch leaves the flag alone; the pending request's listener clears it.
			callback.onFinished(false, context.getResources().getString(PsLoginActivity.getIdentifier(context, "string", "auto_oneKeyLogin_goinig")));// 一键登陆正在进行
		}else{
			flag_onekey_login =true;
			OldPsAuthenServiceL.getStData(context, rid, new OldPsAuthenServiceL.OnAuthenListener() {
				@Override
				public void onFinished(boolean ret,String data) {
					// After a one-key request ends, when SSO is possible and the cache marks an
					// automatic one-key login with "1", the stored user data and all St values are
					// deleted before the caller is told.
					if(PsCheckEnvUtil.canSsoLogin(context)){
						String hasAutoOneKeyLogin = PsPushUserData.getValue(context, "DataCache", "autoOnekeyLogin");
						if(hasAutoOneKeyLogin != null && hasAutoOneKeyLogin.equals("1")){
							PsPushUserData.delAllValue(context, "LenovoUser");
							PsPushUserData.delAllStValue(context);
						}
					}
					callback.onFinished(ret, data);
					// Cleared only after the caller's callback returns.
					flag_onekey_login = false;
				}
			},force,loginOption);
		}
	}
	
	public static String getLastError(Context context) {
		return PsCheckEnvUtil.isICSApkInstalled(context) ? UserAuthen.getLastError() : OldPsAuthenServiceL.getLastError();
	}

	public static String getLastErrorString(Context context) {
		return PsCheckEnvUtil.isICSApkInstalled(context) ? UserAuthen.getLastErrorString() : OldPsAuthenServiceL.getLastErrorString();
	}
	
	public static void showAccountPage(Context context,String rid) {
		Log.d("LenovoID","Lsf sdk version is  "+SDK_VERSION);
		// A null context is logged and the call does nothing.
		if(context == null)
		{
			Log.e("lsf","showAccountPage : context is null");
			return;
		}
		try {
			Intent i;
			// When the other package is installed, its settings activity is started by explicit
			// package and class name; otherwise this package's own PsUserSettingActivity is used.
			if(PsCheckEnvUtil.isICSApkInstalled(context)){
				i = new Intent();
				i.setClassName("com.lenovo.lsf", 
					"com.lenovo.lsf.account.PsUserSettingActivity");
			}else{
				i = new Intent(context, PsUserSettingActivity.class);
			}
			
			i.putExtra("rid", rid);
			i.putExtra("source", PsDeviceInfo.getSource(context));
			context.startActivity(i);
		} catch (Exception e) {
			// On a launch failure PsCheckEnvUtil.bInstallICS is set to 0 and the stack trace
			// printed; the caller is not told.
			PsCheckEnvUtil.bInstallICS = 0;
			e.printStackTrace();
		}
	}
}
