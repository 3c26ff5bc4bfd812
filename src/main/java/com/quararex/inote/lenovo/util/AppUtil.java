/*
 * Answers questions about installed packages: whether one is installed, whether a given version
 * code is newer, and this app's own version code, version name and meta-data. check and
 * getSDKVersion scan a cached list of non-system packages held through a SoftReference, rebuilding
 * it with refresh when it is unset or cleared by the garbage collector. checkSoftStatus and
 * getAppPackageInfo instead query the PackageManager for one package, so they also see system
 * packages.
 */
package com.quararex.inote.lenovo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用相关的公共函数
 */
public class AppUtil {
	/**软件手机上未安装*/
	public static final int STATE_NO_INSTALL=2;
	
	/**软件手机上已安装*/
	public static final int STATE_INSTALLED=1;
	
	/** 软件在该手机已安装，且有升级*/
	public static final int STATE_HAS_UPDATE=3;
	
	/**
	 * A soft reference lets the garbage collector drop the list under memory pressure, so every
	 * reader checks for null and refreshes.
	 */
	private static SoftReference<List<PackageInfo>> softRefappList;

	public AppUtil(Context context) {
		refresh(context);
	}

	public static void refresh(Context context) {
		List<PackageInfo> appList = getAllApps(context);
		softRefappList = new SoftReference<List<PackageInfo>>(appList);
	}

	public int getSDKVersion(Context context, String pkgname) {
		// Rebuilds the cache when it was never loaded or has been collected.
		if ((softRefappList == null) || (softRefappList.get() == null)) {
			refresh(context);
		}
		List<PackageInfo> appList = softRefappList.get();

		int result = 0;
		// Matching ignores case; the first match's versionCode is returned, and 0 when the package
		// is absent or is a system package, since those are not cached.
		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pinfo = appList.get(i);
			if (pkgname.equalsIgnoreCase(pinfo.applicationInfo.packageName)) {
				result = pinfo.versionCode;
				break;
			}
		}
		return result;
	}

	private static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();

		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// 判断是否为非系统预装的应用
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				// customs applications
				apps.add(pak);
			}
		}
		return apps;
	}

	/** 获取包的信息 */
	public static PackageInfo getAppPackageInfo(Context context, String pkgName) {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();

		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packInfo;
	}

	/** 获取本程序 versionCode */
	public static int getAppVersionCode(Context context) {

		int versionCode = 0;
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			// Falls back to 0 only when the lookup throws NameNotFoundException.
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/** 获取本程序 versionName */
	public static String getAppVersionName(Context context) {

		String versionName = null;
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 获取app的下载渠道ID
	 * 
	 * @return meta-data 中 app_download_source 的值
	 */
	public static String getAppDownloadSource(Context context) {
		String downSource = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Reads the string stored under the app_download_source meta-data key of this app.
			downSource = info.metaData.getString("app_download_source");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return downSource;
	}
	
	public static int checkSoftStatus(Context context, String pkgName, String currVersionCode) {
		int result = STATE_NO_INSTALL;
		PackageInfo appinfo = getAppPackageInfo(context, pkgName);
		// Also requires the returned package name to match case-insensitively before the package
		// counts as installed.
		if ((appinfo == null) || !pkgName.equalsIgnoreCase(appinfo.packageName)) {
			result = STATE_NO_INSTALL;
		} else {
			result = STATE_INSTALLED;
			try {
				// 判断app商店当前版本是否比手机上的版本高
				int appstoreVer = Integer.parseInt(currVersionCode);
				if (appstoreVer > appinfo.versionCode) {
					result = STATE_HAS_UPDATE;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 对比手机上某软件的升级状态
	 * @param context
	 * @param pkgname 包名
	 * @param latestversion 该软件当前最新的版本
	 * @return 1:手机上已安装了此软件STATE_INSTALLED，3:手机上已安装的是老版本，有升级STATE_HAS_UPDATE，2:手机上还未安装此软件STATE_NO_INSTALL
	 */
	public static int check(Context context, String pkgname, String latestversion) {
		if ((softRefappList == null) || (softRefappList.get() == null)) {
			refresh(context);
		}
		List<PackageInfo> appList = softRefappList.get();

		// 0 marks that no matching package was found; it is turned into STATE_NO_INSTALL after the
		// loop.
		int result = 0;
		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pinfo = appList.get(i);
			if (pkgname.equalsIgnoreCase(pinfo.applicationInfo.packageName)) {
				result = STATE_INSTALLED;
				try {
					// 判断app商店当前版本是否比手机上的版本高
					int appstoreVer = Integer.parseInt(latestversion);
					if (appstoreVer > pinfo.versionCode) {
						result = STATE_HAS_UPDATE;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
		if (result == 0) {
			result = STATE_NO_INSTALL;
		}

		return result;
	}
}
