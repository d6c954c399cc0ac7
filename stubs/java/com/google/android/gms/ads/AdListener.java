package com.google.android.gms.ads;

/**
 * Stand-in for Google's mobile ads SDK: the ad callbacks, each doing nothing.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
