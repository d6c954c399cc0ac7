package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for StartApp's ad SDK, which no registry here serves: every call does nothing.
 */
public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public static void init(Context context, String developerId, String appId) {
	}

	public static void showSlider(Activity activity) {
	}

	public void onBackPressed() {
	}
}
