/*
 * Static helpers that report device, OS, locale and installed-package data as strings. The central
 * pair, getDeviceId and getDeviceidType, first return a value cached in a static field. Failing
 * that, they read the first line of a device.cfg file in a fixed package's data directory, in
 * type=id form. If that fails too, they fall back to detection that prefers IMEI, then the serial
 * on matching manufacturers, then the Wi-Fi MAC. The two caches fill independently and are never
 * cleared. canWeiSsoLogin parses another installed client's version name to decide whether it is
 * recent enough.
 */
package com.lenovo.lsf.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.lsf.account.sdac.DeviceDataImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PsDeviceInfo {
	private static final String TAG = "PsDeviceInfo";
	/**
	 * Null means not yet resolved; once set, the value holds for the life of the process.
	 */
	private static String deviceType = null;
	private static String deviceID = null;

	public static String getImeiAddr(Context context) {
		return DeviceDataImpl.getInstance().getIMEI(context, 0);
	}

	public static String getSnAddr(Context context) {
		String result = null;
		try {
			// The serial is read only above SDK level 8, with newlines stripped; any exception
			// yields null.
			if (android.os.Build.VERSION.SDK_INT > 8
					&& android.os.Build.SERIAL != null) {
				result = android.os.Build.SERIAL.replaceAll("\n", "");
			}
		} catch (Exception e) {
		}
		return result;
	}

	public static String getMacAddr(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	public static String getDeviceidType(Context context) {
		String result = null;
		String filepath = null;
		File f = null;
		BufferedReader breader = null;
		try {

			// A cached value returns at once, even one that came from detection, so a file created
			// later is never read.
			if (deviceType != null) {
				result = deviceType;
				return result;
			}

			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo item = packageManager.getApplicationInfo(
					"com.lenovo.lsf", PackageManager.GET_META_DATA);
			// If the fixed package is missing, the lookup throws, and the catch falls back to
			// detection.
			filepath = item.dataDir + "/files/device.cfg";

			f = new File(filepath);
			if (!f.exists()) {
				deviceType = detectDeviceidType(context);
				result = deviceType;
				return result;
			}
			String line = null;
			breader = new BufferedReader(new FileReader(f));
			if ((line = breader.readLine()) != null) {

				// The type is the text before the first '=': "imei=123" gives "imei". An empty
				// file leaves the cache null, so the next call reads the file again.
				deviceType = line.split("=")[0];
			}

			result = deviceType;
		} catch (Exception e) {
			// Any failure, including an unreadable file, falls back to detection and caches the
			// result.
			deviceType = detectDeviceidType(context);
			result = deviceType;
		} finally {
			try {
				if (breader != null) {
					breader.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Same priority as detectDeviceId: "imei" if an IMEI is available, then "sn" on Lenovo devices
	 * with a usable serial, otherwise "mac". Both methods must keep this order so the type matches
	 * the id.
	 */
	private static String detectDeviceidType(Context context) {
		String result = null;
		if (getImeiAddr(context) != null) {
			result = "imei";
		} else {
			// The manufacturer is matched by substring after lowercasing, so the match ignores
			// case.
			String manufacturer = Build.MANUFACTURER.toLowerCase();
			if (manufacturer != null
					&& manufacturer.toLowerCase().indexOf("lenovo") >= 0) {
				String sn = getSnAddr(context);
				if (sn != null
						&& !(sn.equalsIgnoreCase("unknown"))) {
					result = "sn";
				} else {
					result = "mac";
				}
			} else {
				result = "mac";
			}
		}
		return result;
	}

	public static String getDeviceId(Context context) {
		String result = null;
		String filepath = null;
		File f = null;
		BufferedReader breader = null;
		try {
			if (deviceID != null) {
				result = deviceID;
				return result;
			}
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo item = packageManager.getApplicationInfo(
					"com.lenovo.lsf", PackageManager.GET_META_DATA);
			filepath = item.dataDir + "/files/device.cfg";
			f = new File(filepath);
			if (!f.exists()) {
				deviceID = detectDeviceId(context);
				result = deviceID;
				return result;
			}
			String line = null;
			breader = new BufferedReader(new FileReader(f));
			if ((line = breader.readLine()) != null) {

				// The id is the second '='-separated field: "imei=123" gives "123". A line without
				// '=' throws ArrayIndexOutOfBoundsException, and the catch then uses detection.
				deviceID = line.split("=")[1];
			}
			result = deviceID;

		} catch (Exception ex) {
			deviceID = detectDeviceId(context);
			result = deviceID;
		} finally {
			try {
				if (breader != null) {
					breader.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	private static String detectDeviceId(Context context) {
		// Checks the same sources in the same order as detectDeviceidType, so the detected id
		// matches the detected type.
		String result = getImeiAddr(context);

		if (result == null) {
			String manufacturer = Build.MANUFACTURER.toLowerCase();
			if (manufacturer != null
					&& manufacturer.toLowerCase().indexOf("lenovo") >= 0) {
				String sn = getSnAddr(context);
				if (sn != null
						&& !(sn.equalsIgnoreCase("unknown"))) {
					result = sn;
				} else {
					result = getMacAddr(context);
				}
			} else {
				result = getMacAddr(context);
			}
		}
		return result;
	}

	public static String getSubscriberId(Context context) {
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null subscriber id into the four-character string "null".
		return "" + tManager.getSubscriberId();
	}

	public static String getSimOperator(Context context) {
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return "" + tManager.getSimOperator();
	}

	public static String getDeviceVendor(Context context) {
		return Build.MANUFACTURER;
	}

	public static String getDeviceBrand(Context context) {
		return Build.BRAND;
	}

	public static String getDeviceModel(Context context) {
		return Build.MODEL;
	}

	public static String getOsName(Context context) {
		return "Android";
	}

	public static String getAndroidId(Context context) {
		String result = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return result;
	}

	public static String getOsVersion(Context context) {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getOsSdkVersion(Context context) {
		return android.os.Build.VERSION.SDK;
	}

	public static String getOsApiLevel(Context context) {

		// Returns the release string, the same value getOsVersion gives.
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getFirmwareVersion(Context context) {
		String model = Build.MODEL + "_";
		String fingerPrint = Build.FINGERPRINT + "_";
		String radio = Build.RADIO;
		// A model "X", fingerprint "F" and radio "R" give "X_F_R".
		String result = model + fingerPrint + radio;
		return result;

	}

	public static String getLeosApiLevel(Context context) {
		return Build.DISPLAY;
	}

	public static String getSource(Context context) {
		String result;

		String pkgName = context.getPackageName();
		String versionName = "unknown";

		try {
			versionName = context.getPackageManager().getPackageInfo(pkgName,
					0).versionName;
		} catch (Exception e) {
		}

		// Yields for example "android:com.example.app-1.2"; the version stays "unknown" when the
		// lookup throws.
		result = "android:" + pkgName + "-" + versionName;
		return result;
	}

	public static String getLanguage(Context context) {
		String result;
		Configuration config = context.getResources().getConfiguration();
		// A locale of "en_US" becomes "en-US".
		result = config.locale.toString().replace('_', '-');
		return result;
	}

	public static String getDeviceCategory(Context context) {

		return "unknown";
	}

	public static String getDeviceFamily(Context context) {

		return "unknown";
	}

	public static String getAppstoreVersion(Context context) {
		String version = "unknown";
		try {
			version = context.getPackageManager().getPackageInfo(
					"com.lenovo.leos.appstore", 0).versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public static String getLeosVersion(Context context) {
		String str = null;
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader("/etc/version.conf"),
					1024);

			try {
				while (true) {
					String tem = reader.readLine();
					if (tem == null)
						break;
					// Every line containing "operating" overwrites str with the text after its
					// first comma, so the last such line wins. With no comma, indexOf gives -1 and
					// the whole line is kept.
					if (tem.indexOf("operating") != -1) {
						int index = tem.indexOf(',');
						str = tem.substring(index + 1, tem.length());
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		}

		if (str == null)
			return "unkown";
		String[] splits = str.split(":");
		// Takes the first three characters after the first colon: "os:4.0.3" gives "4.0".
		String version = splits[1].substring(0, 3);
		return version;
	}

	public static String getAppVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		String versionName = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns null when the client is not installed; canWeiSsoLogin then returns false.
	 */
	private static String getWeiboVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		String versionName = null;
		try {
			PackageInfo info = manager.getPackageInfo("com.sina.weibo",
					PackageManager.GET_SIGNATURES);

			int versionCode = info.versionCode;
			Log.d(TAG, " canWeiSsoLogin :  weibo client version code is "
					+ versionCode);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	public static boolean canWeiSsoLogin(Context context) {
		boolean result = false;
		Log.d(TAG, " canWeiSsoLogin");
		String weiboVersion = getWeiboVersion(context);
		Log.d(TAG, " canWeiSsoLogin :  weibo client version " + weiboVersion);
		if (weiboVersion != null) {
			try {
				String[] weiboResult = weiboVersion.split("\\.");
				if (weiboResult == null || weiboResult.length == 0)
					return result;
				int i = 0;
				for (String wb : weiboResult) {
					Log.d(TAG, "split" + wb);

					// Each of the first two components decides the result: below 3 gives false,
					// above 3 gives true, and exactly 3 moves on. Reaching a third component, any
					// non-negative value gives true. So "3.3.0" is true, "3.2.9" is false, "4.0"
					// is true and "3.3" ends false. A non-numeric part throws and yields false.
					int j = Integer.parseInt(wb);
					if (i < 2) {
						if (j < 3) {
							result = false;
							break;
						} else if (j > 3) {
							result = true;
							break;
						}
					} else if (i == 2) {
						if (j >= 0)
							result = true;
						else
							result = false;
						break;
					}
					i++;
				}
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
}
