package com.google.android.gms.ads;

/**
 * Stand-in for Google's mobile ads SDK, which no registry here serves: the banner size constant.
 */
public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
