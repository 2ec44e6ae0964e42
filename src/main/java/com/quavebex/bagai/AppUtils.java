package com.quavebex.bagai;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's content-ad support: this build has no ad service, so the ad area stays
 * empty and hidden.
 */
public final class AppUtils {
	private AppUtils() {
	}

	public static void setupContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
