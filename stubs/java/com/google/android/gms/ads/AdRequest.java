package com.google.android.gms.ads;

/**
 * Stand-in for Google's mobile ads SDK: an ad request, which asks for nothing here.
 */
public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
