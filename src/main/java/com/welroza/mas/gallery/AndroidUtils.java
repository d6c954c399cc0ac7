/*
 * Small static helpers over Android services. They read the screen density, get a device id, hide
 * the soft keyboard, and keep string settings in one private SharedPreferences file named by
 * PREFERENCES_NAME.
 */
package com.welroza.mas.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtils {
	private static final String PREFERENCES_NAME = "gallery";

	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The IMEI, or ANDROID_ID where the platform refuses the IMEI.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId(Context context) {
		String deviceId = null;

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
		}

		// An empty id counts as missing, just like null, so both fall back to ANDROID_ID. An
		// exception from the telephony call leaves deviceId null and takes the same path.
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the view's window token is used, so any view attached to the keyboard's window will
		// do.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String getPreference(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static void savePreference(Context context, String key, String value) {
		// apply() writes to disk in the background, but a getPreference right after it already
		// sees the new value in memory.
		preferences(context).edit().putString(key, value).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
