/*
 * Fills shared AppConfig values from the first activity that extends this base: screen density,
 * application context, device id, a shared ImageLoader and thumbnail pixel sizes. Each value is
 * set only while it still holds its unset default (0, 0.0f or null), so later activities reuse
 * what the first one stored.
 */
package com.welroza.mas.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class ClipBaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set: FLAG_KEEP_SCREEN_ON
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Get screen density
		if (AppConfig.density == 0.0f) {
			// Density must be set before the thumbnail sizes below, because they multiply by it.
			AppConfig.density = AndroidUtils.getScreenDensity(this);
		}

		if (AppConfig.appContext == null) {
			// The application context is stored rather than this activity, so the static field
			// does not hold on to a screen.
			AppConfig.appContext = getApplicationContext();
		}

		// Get IMEI and save into AppConfig.deviceId
		if (AppConfig.deviceId == null) {
			AppConfig.deviceId = AndroidUtils.getDeviceId(getApplicationContext());
		}

		if (AppConfig.imageLoader == null) {
			AppConfig.imageLoader = new ImageLoader(getApplicationContext());
		}

		// Pixel sizes scale with density: at 2.0, clipThumbHeight is 120, thumbSize 128 and
		// clipThumbWidth 180.
		if (AppConfig.clipThumbHeight == 0) {
			AppConfig.clipThumbHeight = (int) (60 * AppConfig.density);
		}

		if (AppConfig.thumbSize == 0) {
			AppConfig.thumbSize = (int) (64 * AppConfig.density);
		}

		if (AppConfig.clipThumbWidth == 0) {
			AppConfig.clipThumbWidth = (int) (90 * AppConfig.density);
		}

		System.out.println("IMEI = " + AppConfig.deviceId);
	}
}
