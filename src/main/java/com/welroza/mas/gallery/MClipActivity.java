/*
 * Main screen. On create it requests the category feed from AppConfig.apiUrl on a background task.
 * applyResult then uses the JSON reply to fill the category grid, a row of newest clips and an ad
 * web view, and to set shared AppConfig values such as the developer key, more-app and vote URLs,
 * ad unit and ad network. loadAds runs only after that reply, because the ad choice comes from it.
 * Tapping a newest clip opens Player2 or Player with clipUrl and clipId. After a good reply, an
 * install log is requested until one reply has been recorded in a preference and a static flag.
 */
package com.welroza.mas.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MClipActivity extends ClipBaseActivity {
	/**
	 * Static, so it survives recreated instances of this activity within the process. The
	 * preference keeps the same fact across processes.
	 */
	private static boolean installLogSent = false;

	/**
	 * Kept for anonymous listeners and tasks, where "this" refers to the inner object.
	 */
	private Activity activity = this;

	private WebView webView = null;
	private GridView gridView = null;
	private CategoryAdapter categoryAdapter = null;
	private ProgressBar loadingBar = null;
	private Button reloadButton = null;
	private LinearLayout newestLayout = null;
	private LayoutInflater inflater = null;

	/**
	 * Created with this activity at field initialization. It is used on back when the ad network
	 * is startapp.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	private InterstitialAd interstitialAd = null;

	private AdView adView = null;
	private LinearLayout adsLayout = null; // Ad container

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Init failures are only printed, so the screen still loads.
			StartAppAd.init(this, AppConfig.startAppDeveloperId, AppConfig.startAppAppId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setContentView(R.layout.main);

		StartAppAd.showSlider(this);

		newestLayout = (LinearLayout) findViewById(R.id.lnLayoutClipNewest);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		webView = (WebView) findViewById(R.id.webView1);
		// Hidden until a page finishes loading; onPageFinished makes it visible.
		webView.setVisibility(View.GONE);
		webView.setWebChromeClient(new WebChromeClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link clicked in the ad web view goes to an external app through
				// ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}

				// Returning true stops the web view from also loading the link itself.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
			}
		});

		loadingBar = (ProgressBar) findViewById(R.id.prbLoading);
		// LoadCategoriesTask.onPreExecute shows this bar. It is hidden again when the reply is
		// handled or the task is cancelled.
		loadingBar.setVisibility(View.GONE);

		// Reload button
		reloadButton = (Button) findViewById(R.id.btnReload);
		reloadButton.setVisibility(View.GONE);
		// Reload hides itself, then repeats the category request. applyResult shows it again when
		// no network is available or the reply is empty.
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reloadButton.setVisibility(View.GONE);

				new LoadCategoriesTask().execute(new String[] { AppConfig.apiUrl + "&method=category" });
			}
		});

		gridView = (GridView) findViewById(R.id.gridView1);

		// Start
		new LoadCategoriesTask().execute(new String[] { AppConfig.apiUrl + "&method=category" });
	}

	/**
	 * Picks ads by AppConfig.adNetwork, ignoring case. "admob" hides the StartApp banner, adds a
	 * Google banner when adUnitIdBanner is not blank and prepares an interstitial. "startapp"
	 * empties the Google banner container and shows the StartApp banner. Any other value hides
	 * both.
	 */
	protected void loadAds() {
		Banner startAppBanner = null;
		if ("admob".equalsIgnoreCase(AppConfig.adNetwork)) {
			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.hideBanner();

			try {
				// A blank unit id skips the banner, but the interstitial below is still created.
				if (!"".equals(AppConfig.adUnitIdBanner.trim())) {
					adView = new AdView(this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(AppConfig.adUnitIdBanner);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);

					adsLayout = (LinearLayout) findViewById(R.id.lnAds);
					// The container is emptied first, so a repeated call after a Reload reply does
					// not stack banners.
					adsLayout.removeAllViews();
					adsLayout.addView(adView);
				}
			} catch (Exception e) {
			}

			try {
				interstitialAd = new InterstitialAd(activity);
				// The interstitial uses the same unit id as the banner, which is the first part of
				// ADMOB_ID.
				interstitialAd.setAdUnitId(AppConfig.adUnitIdBanner);
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						// Closing the interstitial finishes this activity, so an ad shown on back
						// ends the screen once it is dismissed.
						activity.finish();

						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("startapp".equalsIgnoreCase(AppConfig.adNetwork)) {
			adsLayout = (LinearLayout) findViewById(R.id.lnAds);
			adsLayout.removeAllViews();

			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.showBanner();
		} else {
			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.hideBanner();

			adsLayout = (LinearLayout) findViewById(R.id.lnAds);
			adsLayout.removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		// adView stays null unless loadAds created a Google banner.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// moreAppUrl holds the server's MORE_APP_URL as "flag|url". While it is null, this
		// method does nothing and back stays on this screen.
		if (AppConfig.moreAppUrl != null) {
			// Only the text before the first '|' is checked. "false|x" or "abc" takes the plain
			// exit with an ad, while "true|x" opens the exit dialog.
			if (!"true".equalsIgnoreCase(AppConfig.moreAppUrl.split("[|]")[0])) {
				if ("admob".equalsIgnoreCase(AppConfig.adNetwork)) {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				} else if ("startapp".equalsIgnoreCase(AppConfig.adNetwork)) {
					startAppAd.onBackPressed();
				}

				// Back proceeds at once, whether or not an ad was shown.
				super.onBackPressed();
			} else {
				LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = layoutInflater.inflate(R.layout.dialog_exit_app, null);

				final Dialog dialog = new Dialog(activity, R.style.Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// A color of 0 is fully transparent, so only the dialog layout's own background
				// shows.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

				// With both set to false, neither back nor an outside touch closes the dialog;
				// only its buttons do.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);

				dialog.setContentView(view);

				final ProgressBar exitLoadingBar = (ProgressBar) view.findViewById(R.id.prbExitLoading);
				// Hidden until the web view starts a page, and hidden again when that page
				// finishes.
				exitLoadingBar.setVisibility(View.GONE);

				final WebView wvExitMoreApp = (WebView) view.findViewById(R.id.wvExitMoreApp);
				wvExitMoreApp.setWebChromeClient(new WebChromeClient());
				wvExitMoreApp.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						exitLoadingBar.setVisibility(View.GONE);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);

						exitLoadingBar.setVisibility(View.VISIBLE);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}

						// Links open externally only; true keeps the web view from loading them too.
						return true;
					}
				});
				String[] moreAppParts = AppConfig.moreAppUrl.split("[|]");
				// With no '|' in moreAppUrl, as in "true", the web view loads nothing.
				if (moreAppParts.length > 1) {
					wvExitMoreApp.loadUrl(moreAppParts[1]);
				}

				Button btnNo = (Button) view.findViewById(R.id.btnNo);
				Button btnExit = (Button) view.findViewById(R.id.btnExit);
				Button btnVote = (Button) view.findViewById(R.id.btnVote);

				btnNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// No only closes the dialog and stays on this screen.
						dialog.dismiss();
					}
				});

				btnExit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

						if ("admob".equalsIgnoreCase(AppConfig.adNetwork)) {
							if (interstitialAd.isLoaded()) {
								interstitialAd.show();
							}
						} else if ("startapp".equalsIgnoreCase(AppConfig.adNetwork)) {
							startAppAd.onBackPressed();
						}

						// Calls Activity's own back handling directly, because this class's
						// onBackPressed would open this dialog again.
						MClipActivity.super.onBackPressed();
					}
				});

				btnVote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

						// voteUrl holds the server's VOTE_URL. When it is null, this button only
						// closes the dialog.
						if (AppConfig.voteUrl != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.voteUrl));
							activity.startActivity(intent);
						}
					}
				});

				dialog.show();
			}
		}
	}

	/**
	 * Raw AsyncTask: the URL goes in as a String array and the reply comes back as a String or
	 * null. onPostExecute hands it to applyResult on the UI thread.
	 */
	protected class LoadCategoriesTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a background thread. Both callers pass a String[], so the cast holds.
			return fetchUrl((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyResult((String) result);
		}

		protected String fetchUrl(String... urls) {
			String str = null;

			try {
				// Any network error is swallowed and becomes null, which applyResult treats like
				// an empty reply.
				str = NetUtils.postData(urls[0], null, null);
			} catch (Exception e) {
			}

			return str;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			loadingBar.setVisibility(View.GONE);
		}

		protected void applyResult(String str) {
			// The Reload button follows connectivity at the time of the reply, and also shows when
			// the reply is empty.
			if (NetUtils.isNetworkAvailable(activity)) {
				reloadButton.setVisibility(View.GONE);
			} else {
				reloadButton.setVisibility(View.VISIBLE);
			}

			if (str == null || "".equals(str.trim())) {
				loadingBar.setVisibility(View.GONE);
				// An empty reply forces Reload visible even when the network check above hid it.
				reloadButton.setVisibility(View.VISIBLE);

				return;
			}

			// Server keys go into AppConfig: DEV_ID to developerKey (the key Player2 passes to the
			// YouTube view), ADS_URL to adsUrl, MORE_APP_URL to moreAppUrl, VOTE_URL to voteUrl.
			try {
				JSONObject jobj = new JSONObject(str);

				if (!jobj.isNull("DEV_ID")) {
					AppConfig.developerKey = jobj.getString("DEV_ID");
				}

				if (!jobj.isNull("ADS_URL")) {
					AppConfig.adsUrl = jobj.getString("ADS_URL");
					// ADS_URL has the form "flag|url". "true|url" loads url into the ad web view,
					// which becomes visible when the page finishes. "true" alone, "false|url" or
					// anything else hides the view.
					if (AppConfig.adsUrl != null && AppConfig.adsUrl.startsWith("true") && AppConfig.adsUrl.split("[|]").length > 1) {
						webView.loadUrl(AppConfig.adsUrl.split("[|]")[1]);
					} else {
						webView.setVisibility(View.GONE);
					}
				} else {
					webView.setVisibility(View.GONE);
				}

				if (!jobj.isNull("MORE_APP_URL")) {
					AppConfig.moreAppUrl = jobj.getString("MORE_APP_URL");
				}

				if (!jobj.isNull("VOTE_URL")) {
					AppConfig.voteUrl = jobj.getString("VOTE_URL");
				}

				if (!jobj.isNull("cat-list")) {
					JSONArray jsonArray = jobj.getJSONArray("cat-list");

					// Each successful reply builds a new adapter that replaces the grid's
					// contents.
					categoryAdapter = new CategoryAdapter(MClipActivity.this, jsonArray);
					gridView.setAdapter(categoryAdapter);
				}

				if (!jobj.isNull("clip-new")) {
					JSONArray jsonArray = jobj.getJSONArray("clip-new");
					int len = jsonArray.length();
					// These thumbnails use a separate ImageLoader, not the shared one in
					// AppConfig.
					final ImageLoader imgLoader = new ImageLoader(activity);
					for (int i = 0; i < len; i++) {
						final JSONObject item = jsonArray.getJSONObject(i);

						/**
						 * Load clip items into view
						 */
						final View itemView = inflater.inflate(R.layout.main_new_item, null);
						final ImageView imgNewestItem = (ImageView) itemView.findViewById(R.id.imgNewestItem);
						imgNewestItem.setScaleType(ImageView.ScaleType.FIT_XY);

						imgLoader.displayImage(item.getString("picture_320_240"), imgNewestItem, AppConfig.clipThumbWidth, AppConfig.clipThumbHeight);

						// newestLayout is never cleared here, so each further reply appends its
						// clips after those already shown.
						newestLayout.addView(itemView);

						imgNewestItem.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								try {
									String clipUrl = item.getString("file");
									Intent intent;
									if (clipUrl.startsWith("https://www.youtube.com/") || clipUrl.startsWith("https://youtube.com/")) {
										intent = new Intent(activity, Player2.class);
									} else {
										intent = new Intent(activity, Player.class);
									}

									intent.putExtra("clipUrl", clipUrl);
									// id may be numeric in the JSON, so it is turned into a string
									// to match the players' getString("clipId").
									intent.putExtra("clipId", String.valueOf(item.get("id")));
									activity.startActivity(intent);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}

				if (!jobj.isNull("ADMOB_ID")) {
					// Only the part before the first '|' is kept, so "unitA|unitB" gives "unitA".
					AppConfig.adUnitIdBanner = jobj.getString("ADMOB_ID").split("[|]")[0];
				}

				if (!jobj.isNull("ADS_ACTIVE")) {
					AppConfig.adNetwork = jobj.getString("ADS_ACTIVE");
				}

				// Runs after ADMOB_ID and ADS_ACTIVE have been read, so the new network applies. A
				// JSONException earlier in the reply skips ads for that reply.
				loadAds();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached whether or not the JSON parsed.
			loadingBar.setVisibility(View.GONE);

			// Check and set first_check_save_installed preference
			try {
				// The log is requested only while the preference is not "1" and no log reply has
				// arrived in this process.
				if (!"1".equals(AndroidUtils.getPreference(activity, "firstCheckSaveInstalled", "0")) && !installLogSent) {
					new InstalledStatusTask(activity).execute(new String[] { "http://tracker.example:8080/app-install-log.jsp?header=1&appId=30&action=install&os=android&pkg=" + activity.getPackageName() });
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * As a static class it cannot reach the outer instance, so it keeps the activity in a field
	 * for saving the preference.
	 */
	private static class InstalledStatusTask extends AsyncTask {
		Activity activity = null;

		@Override
		protected Object doInBackground(Object... params) {
			return fetchUrl((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onInstallLogged((String) result);
		}

		public InstalledStatusTask(Activity activity) {
			this.activity = activity;
		}

		protected String fetchUrl(String... urls) {
			String str = null;

			try {
				str = NetUtils.postData(urls[0], null, null);
			} catch (Exception e) {
			}

			return str;
		}

		protected void onInstallLogged(String str) {
			System.out.println("============= InstalledStatusTask ====================");

			// Save first_check_save_installed preference, only once the log got a reply
			if (str != null) {
				// Any non-null reply counts. A null from a failed request leaves both markers
				// unset, so a later category reply tries again.
				AndroidUtils.savePreference(activity, "firstCheckSaveInstalled", "1");
				installLogSent = true;
			}
		}
	}
}
