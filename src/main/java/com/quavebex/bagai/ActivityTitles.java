package com.quavebex.bagai;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens by their index in R.array.activity_000_classes, read from their
 * manifest labels.
 */
public final class ActivityTitles {
	private ActivityTitles() {
	}

	/** The screen's title, or the app's name when the index names no screen. */
	public static String get(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			PackageManager pm = context.getPackageManager();
			try {
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// Not in the manifest.
			}
		}
		return context.getString(R.string.app_name);
	}
}
