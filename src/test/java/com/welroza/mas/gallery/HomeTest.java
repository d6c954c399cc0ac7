/*
 * Robolectric tests of the home screen and of what every screen shares. They cover the AppConfig
 * values filled from the server, the category grid and newest strip, the reload button, the
 * once-per-install log, the ad choice set by ADS_ACTIVE, the back-press exit dialog and the promo
 * web view. setting changes one server setting before a screen starts. Resetting MClipActivity's
 * static installLogSent flag by reflection lets a test begin as a fresh process would.
 */
package com.welroza.mas.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends ServerTestBase {
	@Test
	public void homeFillsConfigAndShowsCategoriesAndNewestClips() {
		// The deviceId assertion expects getDeviceId's ANDROID_ID fallback, so that id is fixed
		// first.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
		MClipActivity home = startHome();

		assertEquals(app.getResources().getDisplayMetrics().density, AppConfig.density, 0f);
		// thumbSize is 64 density-independent pixels truncated to whole pixels: density 1.5 gives
		// 96.
		assertEquals((int) (64 * AppConfig.density), AppConfig.thumbSize);
		assertEquals("android-id-1", AppConfig.deviceId);

		GridView grid = home.findViewById(R.id.gridView1);
		assertEquals(4, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Hài hước", ((TextView) cell.findViewById(R.id.txtCategoryName)).getText().toString());
		ImageView picture = cell.findViewById(R.id.imgCategory);

		LinearLayout newest = home.findViewById(R.id.lnLayoutClipNewest);
		assertEquals(6, newest.getChildCount());
		ImageView thumbnail = newest.getChildAt(0).findViewById(R.id.imgNewestItem);
		// Both pictures load through ImageLoader's pool, so the test polls until each view has a
		// drawable.
		waitFor(() -> picture.getDrawable() != null && thumbnail.getDrawable() != null);

		assertEquals("local-developer-key", AppConfig.developerKey);
		// Link settings keep their server form: an on/off flag, then a bar, then the url.
		assertEquals("true|" + base + "/promo.html", AppConfig.adsUrl);
		assertEquals("true|" + base + "/more-apps.html", AppConfig.moreAppUrl);
		assertEquals(base + "/vote.html", AppConfig.voteUrl);
		assertEquals("local-banner-unit", AppConfig.adUnitIdBanner);
		assertEquals("admob", AppConfig.adNetwork);
	}

	@Test
	public void reloadShowsWithoutNetworkAndAsksAgain() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes NetUtils.isNetworkAvailable false, and the screen shows
		// reload.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MClipActivity home = startHome();
		View reload = home.findViewById(R.id.btnReload);
		assertEquals(View.VISIBLE, reload.getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		reload.performClick();
		// The button hides as soon as it is tapped and stays hidden once the reply has loaded.
		assertEquals(View.GONE, reload.getVisibility());
		loaded(home);
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(12, ((LinearLayout) home.findViewById(R.id.lnLayoutClipNewest)).getChildCount());
	}

	@Test
	public void failedCategoryReplyChangesNothingButShowsReload() {
		server.stop(0);
		MClipActivity home = startHome();

		// With the server stopped, the grid never gets an adapter and the config fields stay null.
		assertNull(((GridView) home.findViewById(R.id.gridView1)).getAdapter());
		assertEquals(0, ((LinearLayout) home.findViewById(R.id.lnLayoutClipNewest)).getChildCount());
		assertNull(AppConfig.developerKey);
		assertNull(AppConfig.adNetwork);
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnReload).getVisibility());
	}

	@Test
	public void installLogIsSentOnce() throws Exception {
		// The flag is static, so resetting it makes this test behave like a fresh process.
		installLogSent().set(null, false);
		// The tracker's host is fixed in the code: this machine's server answers for it.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			startHome();
			drainTasks();
			// A sent log saves firstCheckSaveInstalled as 1.
			assertEquals("1", AndroidUtils.getPreference(app, "firstCheckSaveInstalled", "0"));

			// In the same process it is not sent again, whatever the preference says.
			AndroidUtils.savePreference(app, "firstCheckSaveInstalled", "0");
			// The static flag alone blocks this second send, so the preference that was reset to 0
			// stays 0.
			startHome();
			drainTasks();
			assertEquals("0", AndroidUtils.getPreference(app, "firstCheckSaveInstalled", "0"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void installLogIsNotSentByANewProcessOnceSaved() throws Exception {
		installLogSent().set(null, false);
		// A saved 1 with the flag cleared stands for a new process that has already logged the
		// install.
		AndroidUtils.savePreference(app, "firstCheckSaveInstalled", "1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Standard output is captured and restored in finally; the absence of the task's name
		// shows the log task never ran.
		System.setOut(new PrintStream(out, true));
		try {
			startHome();
			drainTasks();
		} finally {
			System.setOut(console);
		}
		assertFalse(out.toString().contains("InstalledStatusTask"));
	}

	private static Field installLogSent() throws Exception {
		Field field = MClipActivity.class.getDeclaredField("installLogSent");
		field.setAccessible(true);
		return field;
	}

	@Test
	public void adsFollowAdsActiveOnEveryScreen() throws Exception {
		for (String network : new String[] { "admob", "startapp", "none" }) {
			// Each value of ADS_ACTIVE is checked on all four screens, so the ad choice is the
			// same on every screen.
			setting("ADS_ACTIVE", network);
			assertAds(startHome(), network);
			assertAds(Robolectric.buildActivity(ClipListActivity.class, new Intent(app, ClipListActivity.class).putExtra("catId", 2)).setup().get(), network);
			Intent player = new Intent(app, Player.class).putExtra("clipUrl", base + "/video/7.mp4").putExtra("clipId", "7");
			assertAds(Robolectric.buildActivity(Player.class, player).setup().get(), network);
			Intent player2 = new Intent(app, Player2.class).putExtra("clipUrl", "https://www.youtube.com/embed/guitar00008").putExtra("clipId", "8");
			assertAds(Robolectric.buildActivity(Player2.class, player2).setup().get(), network);
		}
	}

	private static void assertAds(Activity activity, String network) {
		LinearLayout ads = activity.findViewById(R.id.lnAds);
		String screen = activity.getClass().getSimpleName() + " " + network;
		// startapp shows the startAppBanner view, admob adds a single AdView with the server's
		// unit id to lnAds, and none shows neither.
		assertEquals(screen, "startapp".equals(network) ? View.VISIBLE : View.GONE, activity.findViewById(R.id.startAppBanner).getVisibility());
		assertEquals(screen, "admob".equals(network) ? 1 : 0, ads.getChildCount());
		if ("admob".equals(network)) {
			assertEquals(screen, "local-banner-unit", ((AdView) ads.getChildAt(0)).getAdUnitId());
		}
	}

	@Test
	public void admobWithEmptyIdShowsNoBannerButStillLeavesThroughTheInterstitial() throws Exception {
		// An empty ADMOB_ID adds no AdView, and with MORE_APP_URL off, back leaves the screen at
		// once.
		setting("ADMOB_ID", "");
		setting("MORE_APP_URL", "false|" + base + "/more-apps.html");
		MClipActivity home = startHome();

		assertEquals(0, ((LinearLayout) home.findViewById(R.id.lnAds)).getChildCount());
		assertEquals(View.GONE, home.findViewById(R.id.startAppBanner).getVisibility());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void backOpensTheExitDialog() throws Exception {
		MClipActivity home = startHome();
		home.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView moreApps = dialog.findViewById(R.id.wvExitMoreApp);
		// The dialog's web view loads the url that follows the bar in MORE_APP_URL.
		assertEquals(base + "/more-apps.html", shadowOf(moreApps).getLastLoadedUrl());
		// A link that no installed app opens must not crash the screen.
		shadowOf(app).checkActivities(true);
		moreApps.getWebViewClient().shouldOverrideUrlLoading(moreApps, "market://details?id=gallery");
		shadowOf(app).checkActivities(false);
		dialog.findViewById(R.id.btnNo).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());

		home.onBackPressed();
		// Vote opens voteUrl through a VIEW intent and keeps the home screen open.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnVote).performClick();
		Intent vote = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, vote.getAction());
		assertEquals(base + "/vote.html", vote.getDataString());
		assertFalse(home.isFinishing());

		home.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnExit).performClick();
		assertTrue(home.isFinishing());

		// A flag with no url still opens the dialog on back.
		setting("MORE_APP_URL", "true");
		startHome().onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backStaysWithoutMoreAppUrlAndLeavesWhenItIsOff() throws Exception {
		// With MORE_APP_URL unset, back does nothing; with it off, back leaves without showing a
		// dialog.
		setting("MORE_APP_URL", null);
		MClipActivity home = startHome();
		home.onBackPressed();
		assertFalse(home.isFinishing());

		setting("MORE_APP_URL", "false|" + base + "/more-apps.html");
		setting("ADS_ACTIVE", "startapp");
		home = startHome();
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void promoWebViewLoadsAdsUrlShowsOnceLoadedAndOpensLinksOutside() throws Exception {
		MClipActivity home = startHome();
		assertPromo(home);
		// The list screen repeats the home screen's promo behaviour.
		assertPromo(Robolectric.buildActivity(ClipListActivity.class, new Intent(app, ClipListActivity.class).putExtra("catId", 3)).setup().get());

		// "true" alone names no page: the promo stays hidden.
		setting("ADS_URL", "true");
		assertNull(shadowOf((WebView) startHome().findViewById(R.id.webView1)).getLastLoadedUrl());
		ClipListActivity list = Robolectric.buildActivity(ClipListActivity.class, new Intent(app, ClipListActivity.class).putExtra("catId", 3)).setup().get();
		assertNull(shadowOf((WebView) list.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	private void assertPromo(Activity activity) {
		WebView promo = activity.findViewById(R.id.webView1);
		assertEquals(base + "/promo.html", shadowOf(promo).getLastLoadedUrl());
		// The promo stays hidden until its page finishes loading.
		assertEquals(View.GONE, promo.getVisibility());
		promo.getWebViewClient().onPageFinished(promo, base + "/promo.html");
		assertEquals(View.VISIBLE, promo.getVisibility());

		// Returning true keeps links out of the promo view; the link opens in another app through
		// a VIEW intent.
		assertTrue(promo.getWebViewClient().shouldOverrideUrlLoading(promo, base + "/offer.html"));
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(base + "/offer.html", link.getDataString());

		// A link that no installed app opens leaves the screen as it is.
		shadowOf(app).checkActivities(true);
		// The method still returns true when nothing can open the link, and the screen carries on.
		assertTrue(promo.getWebViewClient().shouldOverrideUrlLoading(promo, "market://details?id=gallery"));
		shadowOf(app).checkActivities(false);
	}
}
