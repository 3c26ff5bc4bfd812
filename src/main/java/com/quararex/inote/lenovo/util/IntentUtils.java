/*
 * Reports whether any activity can handle an intent, given either as an action string or as an
 * Intent, by asking the package manager for matching activities.
 */
package com.quararex.inote.lenovo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils {

	public static boolean isIntentAvailable(Context context, String action) {
		return isIntentAvailable(context, new Intent(action));
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		// Find the activity that will handle the intent
		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones an
		// implicit startActivity would consider.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
}
