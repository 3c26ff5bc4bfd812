/*
 * Downloads an image from the "uss" server's capt endpoint for a given captid and decodes it into
 * a Drawable, tagging the request with the app's package, version and locale.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

class PsCaptServerToolkit {
	private static String getSource(Context context) {
		String result;
		String packagename = context.getPackageName();
		String versonname;
		try {
			versonname = context.getPackageManager().getPackageInfo(packagename, 0).versionName;
		} catch (Exception e) {
			versonname = "unkown";
		}
		// Example: package com.example.app at version 1.0 gives "android:com.example.app-1.0"; a
		// failed lookup gives version "unkown".
		result = "android" + ":" + packagename + "-" + versonname;
		return result;
	}
	
	private static String getLang(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// The locale's underscore becomes a hyphen, so en_US becomes en-US.
		String lang = config.locale.toString().replace('_', '-');
		return lang;
	}

	public static Drawable captGetImage(Context context, String captid) {
		Drawable result = null;
		String url, userver;
		PsPushHttpRequest mRequest;
		PsPushHttpReturn ret;
		userver = PsServerInfo.queryServerUrl(context, "uss");
		if (userver != null) {
			// The image is fetched over plain http even when the stored server URL is https.
			userver = userver.replace("https://", "http://"); // http for capt only!
			url = userver + "capt/1.2/getimage" +
					"?t=" + captid +
					"&source=" + getSource(context) +
					"&lang=" + getLang(context);
		} else {
			// Returns null when no server URL is known, and also when the response code is not
			// 200.
			return result;
		}
		
		mRequest = new PsPushHttpRequest(false);
		ret = mRequest.executeHttpGetInputStream(context, url);
		if (ret.getCode() == 200) {
			// Drawable.createFromStream returns null when the stream cannot be decoded.
			result = Drawable.createFromStream(ret.getStream(), "");
		}
		
		return result;
	}
}
