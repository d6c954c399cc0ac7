/*
 * Process-wide mutable statics that screens read and write directly: display metrics and thumbnail
 * sizes, the shared ImageLoader, server-supplied ad and link settings, and the current list mode
 * that the clip list reads when it requests a page.
 */
package com.welroza.mas.gallery;

import android.content.Context;

/**
 * Values shared by every screen. developerKey, adsUrl, moreAppUrl and voteUrl hold the server
 * settings DEV_ID, ADS_URL, MORE_APP_URL and VOTE_URL.
 */
public class AppConfig {
	/**
	 * These stay zero or null until set; the tests expect the home screen to fill density,
	 * thumbSize, deviceId and the server settings.
	 */
	public static float density = 0.0f;
	public static Context appContext = null;
	public static String deviceId = null;
	public static ImageLoader imageLoader = null;

	public static int clipThumbHeight = 0;
	public static int thumbSize = 0;
	public static int clipThumbWidth = 0;

	public static String adsUrl = null;

	// "clip-list" or "search", sent as the list request's method
	public static String clipListType = "clip-list";
	// The open category's name, or the search text after a search
	public static String categoryName = "";

	// The clip API on this machine (see stubs/server); callers append "&method=..."
	public static String apiUrl = "http://localhost:8088/api?app=gallery";

	public static String adNetwork = null;
	public static String adUnitIdBanner = "";
	public static String startAppDeveloperId = null;
	public static String startAppAppId = null;

	public static String developerKey = null;
	public static String moreAppUrl = null;
	public static String voteUrl = null;
}
