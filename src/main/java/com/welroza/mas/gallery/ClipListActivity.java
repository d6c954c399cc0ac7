/*
 * Shows a paged list of clips for one category and loads each page by POSTing parallel key and
 * value lists to AppConfig.apiUrl through a background task. Every request path (first load, the
 * three order buttons, search, and pull-up at the list's end) sets currentPage and then calls
 * loadClips. The reply updates currentPage and totalPages and appends items to the clips array
 * that the current adapter wraps. The order buttons and search first replace clips and the adapter
 * together, then load page 1. The screen also writes AppConfig.clipListType and
 * AppConfig.categoryName, so later requests carry the search mode and query, and it picks the ad
 * banner from AppConfig.adNetwork.
 */
package com.welroza.mas.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ClipListActivity extends ClipBaseActivity {
	/**
	 * Holds this activity so the anonymous listeners below can use it as the Context for intents
	 * and adapters.
	 */
	private Activity activity = this;
	private WebView webView = null;

	private ProgressBar progressBar = null;
	private Button newButton = null;
	private Button viewsButton = null;
	private Button hotButton = null;
	private EditText searchEdit = null;
	private LinearLayout tabLayout = null;

	private PullToRefreshListView clipListView = null;
	private ClipListAdapter adapter = null;
	private int catId = 0;
	/**
	 * currentPage and totalPages drive paging: a pull-up asks for currentPage + 1 only while that
	 * does not pass totalPages, and each reply overwrites both with the server's values.
	 */
	private int currentPage = 1;
	private int totalPages = 1;

	/**
	 * Sent as the orderBy key; the buttons set it to "new", "view" or "hot", and a search sends ""
	 * in its place.
	 */
	private String orderBy = "new";
	/**
	 * Always replaced together with the adapter, so that handleResponse appends into the same
	 * array the visible adapter reads.
	 */
	private JSONArray clips = null;
	/**
	 * The most recently started task; onPostExecute handles a reply only when its task is still
	 * this one.
	 */
	private ClipLoadTask loadTask = null;

	private AdView adView = null;
	private LinearLayout adsLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_list);
		
		// Must run after setContentView, because setupAds looks up the banner and ads layout
		// views.
		setupAds();

		// header
		TextView txtCatTitle = (TextView) findViewById(R.id.txtCatTitle);
		txtCatTitle.setText(getIntent().getStringExtra("catName"));

		// web view
		webView = (WebView) findViewById(R.id.webView1);
		// Kept hidden until onPageFinished shows it, so it appears only once a page has loaded.
		webView.setVisibility(View.GONE);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation inside the web view is sent to an outside ACTION_VIEW handler,
				// and returning true stops the web view loading it. Only the first loaded page is
				// shown in place. A link that no installed app handles is dropped.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
			}
		};

		webView.setWebViewClient(webViewClient);
		// the setting has the form "true|<url>" when the web view is enabled
		if (AppConfig.adsUrl != null
				&& AppConfig.adsUrl.startsWith("true")
				&& AppConfig.adsUrl.split("[|]").length > 1) {
			// The pattern "[|]" matches a literal bar, because a bare "|" in a regex is
			// alternation. For "true|page", the split gives ["true", "page"] and index 1 is
			// loaded; any text after a second bar is dropped.
			webView.loadUrl(AppConfig.adsUrl
					.split("[|]")[1]);
		} else {
			webView.setVisibility(View.GONE);
		}

		// progress bar
		progressBar = (ProgressBar) findViewById(R.id.prbLoading);
		progressBar.setVisibility(View.GONE);

		// clip list view
		clipListView = (PullToRefreshListView) findViewById(R.id.listView1);
		// Only pulling past the bottom of the list triggers onRefresh, so the refresh gesture
		// works as "load more".
		clipListView.setMode(Mode.PULL_FROM_END);
		clipListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// For example, with totalPages 3 and currentPage 3, a pull makes
						// currentPage 4, which is greater than 3, so the spinner is stopped and no
						// request is sent.
						currentPage++;
						if (currentPage > totalPages) {
							clipListView.onRefreshComplete();
						} else {
							ArrayList<String> keys = new ArrayList<String>();
							ArrayList<String> values = new ArrayList<String>();

							keys.add("method");
							values.add(AppConfig.clipListType);

							keys.add("page");
							values.add(String.valueOf(currentPage));

							keys.add("catId");
							values.add(String.valueOf(catId));

							keys.add("orderBy");
							values.add(orderBy);

							keys.add("q");
							// After a search, categoryName holds the query and clipListType holds
							// "search", so further pages continue the search results.
							values.add(AppConfig.categoryName);

							loadClips(keys, values);
						}
					}
				});
		clipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// Any failure here, such as a missing "file" key or an unexpected adapter, is
				// caught and printed, so the tap does nothing.
				try {
					// position 0 is the pull-to-refresh header
					JSONObject jsonObject = (JSONObject) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter()
							.getItem(pos - 1);
					String file = jsonObject.getString("file");

					Intent intent = null;
					// Only these two exact prefixes open Player2; every other URL, including other
					// YouTube forms, opens Player.
					if (file.startsWith("https://www.youtube.com/")
							|| file.startsWith("https://youtube.com/")) {
						intent = new Intent(activity, Player2.class);
					} else {
						intent = new Intent(activity, Player.class);
					}

					intent.putExtra("clipUrl", file);
					// String.valueOf accepts the id whether the JSON holds it as a number or as a
					// string.
					intent.putExtra("clipId",
							String.valueOf(jsonObject.get("id")));
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Declared final so the button and search listeners can swap its adapter.
		final ListView listView = clipListView.getRefreshableView();
		registerForContextMenu(listView);
		// Read before the first request is built; the refresh listener set above reads catId only
		// when a pull happens, by which time it is set.
		catId = this.getIntent().getIntExtra("catId", 0);
		clips = new JSONArray();
		adapter = new ClipListAdapter(activity, clips);
		listView.setAdapter(adapter);
		currentPage = 1;
		// keys and values are parallel lists: the entry at index i in values belongs to the key at
		// index i.
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		keys.add("method");
		values.add(AppConfig.clipListType);
		keys.add("page");
		values.add(String.valueOf(currentPage));
		keys.add("catId");
		values.add(String.valueOf(catId));
		keys.add("orderBy");
		values.add(orderBy);
		keys.add("q");
		values.add(AppConfig.categoryName);
		loadClips(keys, values);

		newButton = (Button) findViewById(R.id.btnOrderByNew);
		viewsButton = (Button) findViewById(R.id.btnOrderByView);
		hotButton = (Button) findViewById(R.id.btnGetHOT);
		// The bold button marks the active sort order, and each button's handler moves the bold
		// style to itself.
		newButton.setTypeface(null, Typeface.BOLD);
		viewsButton.setTypeface(null, Typeface.NORMAL);
		hotButton.setTypeface(null, Typeface.NORMAL);

		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newButton.setTypeface(null, Typeface.BOLD);
				viewsButton.setTypeface(null, Typeface.NORMAL);
				hotButton.setTypeface(null, Typeface.NORMAL);
				orderBy = "new";
				// Leaves search mode for this request. categoryName is not reset, so q still
				// carries the last search query.
				AppConfig.clipListType = "clip-list";
				// Starting from a new array drops the old items. A reply still in flight for the
				// old order is then ignored, because loadClips replaces loadTask.
				clips = new JSONArray();
				adapter = new ClipListAdapter(activity, clips);
				listView.setAdapter(adapter);
				currentPage = 1;

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("method");
				values.add(AppConfig.clipListType);
				keys.add("page");
				values.add(String.valueOf(currentPage));
				keys.add("catId");
				values.add(String.valueOf(catId));
				keys.add("orderBy");
				values.add(orderBy);
				keys.add("q");
				values.add(AppConfig.categoryName);
				loadClips(keys, values);
			}
		});

		viewsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the "new" button, with orderBy set to "view".
				newButton.setTypeface(null, Typeface.NORMAL);
				viewsButton.setTypeface(null, Typeface.BOLD);
				hotButton.setTypeface(null, Typeface.NORMAL);
				orderBy = "view";
				AppConfig.clipListType = "clip-list";
				clips = new JSONArray();
				adapter = new ClipListAdapter(activity, clips);
				listView.setAdapter(adapter);
				currentPage = 1;

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("method");
				values.add(AppConfig.clipListType);
				keys.add("page");
				values.add(String.valueOf(currentPage));
				keys.add("catId");
				values.add(String.valueOf(catId));
				keys.add("orderBy");
				values.add(orderBy);
				keys.add("q");
				values.add(AppConfig.categoryName);
				loadClips(keys, values);
			}
		});

		hotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the "new" button, with orderBy set to "hot".
				newButton.setTypeface(null, Typeface.NORMAL);
				viewsButton.setTypeface(null, Typeface.NORMAL);
				hotButton.setTypeface(null, Typeface.BOLD);
				orderBy = "hot";
				AppConfig.clipListType = "clip-list";
				clips = new JSONArray();
				adapter = new ClipListAdapter(activity, clips);
				listView.setAdapter(adapter);
				currentPage = 1;

				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();

				keys.add("method");
				values.add(AppConfig.clipListType);
				keys.add("page");
				values.add(String.valueOf(currentPage));
				keys.add("catId");
				values.add(String.valueOf(catId));
				keys.add("orderBy");
				values.add(orderBy);
				keys.add("q");
				values.add(AppConfig.categoryName);
				loadClips(keys, values);
			}
		});

		// back button
		ImageView imgBack = (ImageView) findViewById(R.id.imageView2);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// search button
		ImageView imgSearch = (ImageView) findViewById(R.id.imgSearch);
		imgSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// searchEdit and tabLayout are assigned further down in onCreate; a click can only
				// arrive after onCreate returns, so both are set by then.
				if (searchEdit.isShown()) {
					String query = searchEdit.getText().toString();
					// A blank query is ignored and the field stays visible.
					if (query != null && !"".equals(query.trim())) {
						clips = new JSONArray();
						adapter = new ClipListAdapter(activity, clips);
						listView.setAdapter(adapter);
						tabLayout.setVisibility(View.GONE);
						searchEdit.setVisibility(View.GONE);

						AppConfig.clipListType = "search";
						AppConfig.categoryName = query;
						currentPage = 1;

						ArrayList<String> keys = new ArrayList<String>();
						ArrayList<String> values = new ArrayList<String>();

						keys.add("method");
						values.add(AppConfig.clipListType);
						keys.add("page");
						values.add(String.valueOf(currentPage));
						keys.add("catId");
						values.add(String.valueOf(catId));
						keys.add("orderBy");
						values.add("");
						keys.add("q");
						values.add(AppConfig.categoryName);
						loadClips(keys, values);
					}
				} else {
					// The first tap only reveals the field; a second tap with text runs the
					// search.
					searchEdit.setVisibility(View.VISIBLE);
				}
			}
		});
		searchEdit = (EditText) findViewById(R.id.edtSearch);
		searchEdit.setVisibility(View.GONE);

		searchEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0, int actionId,
							KeyEvent arg2) {
						boolean handled = false;
						// Only the search action is consumed. It returns true even for a blank
						// query, so the keyboard does not also act on it.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if (searchEdit.isShown()) {
								String query = searchEdit.getText().toString();
								if (query != null && !"".equals(query.trim())) {
									// Unlike the search icon path, this path hides the soft
									// keyboard before loading.
									AndroidUtils.hideKeyboard(activity,
											searchEdit);
									clips = new JSONArray();
									adapter = new ClipListAdapter(activity,
											clips);
									listView.setAdapter(adapter);
									tabLayout.setVisibility(View.GONE);
									searchEdit.setVisibility(View.GONE);

									AppConfig.clipListType = "search";
									AppConfig.categoryName = query;
									currentPage = 1;

									ArrayList<String> keys = new ArrayList<String>();
									ArrayList<String> values = new ArrayList<String>();

									keys.add("method");
									values.add(AppConfig.clipListType);
									keys.add("page");
									values.add(String.valueOf(currentPage));
									keys.add("catId");
									values.add(String.valueOf(catId));
									keys.add("orderBy");
									values.add("");
									keys.add("q");
									values.add(AppConfig.categoryName);
									loadClips(keys, values);
								}
							}
							handled = true;
						}
						return handled;
					}
				});

		tabLayout = (LinearLayout) findViewById(R.id.lnLayoutTab);

		// clipListType may still be "search" from an earlier search when the screen opens. In that
		// case the first request above already ran as a search, so the order tabs are hidden to
		// match.
		if ("search".equalsIgnoreCase(AppConfig.clipListType)) {
			tabLayout.setVisibility(View.GONE);
			searchEdit.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	protected void loadClips(ArrayList<String> keys, ArrayList<String> values) {
		// A failed first page steps currentPage from 1 to 0 in handleResponse; this resets it to 1
		// before the next request.
		if (currentPage <= 0) {
			currentPage = 1;
		}
		// Every call starts a new task. Earlier tasks that are still running are not cancelled,
		// but only the latest task's reply is handled.
		loadTask = new ClipLoadTask(keys, values);
		loadTask.execute(AppConfig.apiUrl);
	}

	/**
	 * Clip Loading AsyncTask class
	 */
	@SuppressWarnings("deprecation")
	private class ClipLoadTask extends AsyncTask<String, Void, String> {
		/**
		 * Each task keeps the parameter lists it was created with, so a later request cannot
		 * change what it sends.
		 */
		ArrayList<String> keys = null;
		ArrayList<String> values = null;

		public ClipLoadTask(ArrayList<String> keys, ArrayList<String> values) {
			this.keys = keys;
			this.values = values;
		}

		@Override
		protected String doInBackground(String... urls) {
			return requestClips(urls);
		}

		@Override
		protected void onPostExecute(String response) {
			// A reply from a task that has been replaced is dropped without touching the list or
			// the spinner; the newest task hides the spinner.
			if (this == loadTask) {
				handleResponse(response);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task never reaches onPostExecute, so the spinner is hidden here.
			progressBar.setVisibility(View.GONE);
		}

		protected String requestClips(String... urls) {
			String response = null;

			try {
				// Any exception leaves response null, which handleResponse treats as a failed
				// request.
				response = NetUtils.postData(urls[0], keys, values);
			} catch (Exception ex) {

			}
			return response;
		}

		protected void handleResponse(String responseText) {
			// A null response means the request threw or returned nothing. The list is left as it
			// was, the loading UI is reset and the page counter is stepped back, so the next pull
			// asks for the failed page again.
			if (responseText == null) {
				currentPage--;
				progressBar.setVisibility(View.GONE);
				try {
					// Wrapped in try because clipListView is set to null in onDestroy, and a reply
					// may arrive after that.
					clipListView.onRefreshComplete();
				} catch (Exception ignored) {
				}
				return;
			}

			try {
				JSONObject resObj = new JSONObject(responseText);
				// A missing or null count falls back to 1 page. For example, a reply with
				// numOfPages 5 and currPage 2 sets totalPages to 5 and currentPage to 2, whatever
				// the local counter was.
				totalPages = resObj.isNull("numOfPages") ? 1 : resObj
						.getInt("numOfPages");
				currentPage = resObj.isNull("currPage") ? 1 : resObj
						.getInt("currPage");
				// getJSONArray throws when the key is absent, which leads to the catch block
				// below.
				JSONArray resArray = resObj.getJSONArray("clip-list");
				// An empty page leaves the list unchanged and skips the redraw.
				if (resArray != null && resArray.length() > 0) {
					for (int i = 0; i < resArray.length(); i++) {
						// Appends after the existing items, so each page adds to the end of the
						// list.
						clips.put(resArray.get(i));
					}
					adapter.notifyDataSetChanged();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// The finally block still runs after this return, so the spinner and refresh state
				// are always cleared on a parse failure.
				return;
			} finally {
				progressBar.setVisibility(View.GONE);
				try {
					clipListView.onRefreshComplete();
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before super.onDestroy, and only when setupAds created it.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		// Dropping these references means later code must not assume they exist; the
		// onRefreshComplete calls above guard against this with try blocks.
		adapter = null;
		clipListView = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the StartApp SDK is initialised again each time the screen
		// comes back. Any failure, such as a missing banner view, is only printed.
		try {
			// start app
			StartAppAd.init(this, AppConfig.startAppDeveloperId,
					AppConfig.startAppAppId);
			Banner startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			RelativeLayout.LayoutParams bannerParameters = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bannerParameters.setMargins(0, 0, 0, 0);
			startAppBanner.setLayoutParams(bannerParameters);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setupAds() {
		// Exactly one of three outcomes: an AdMob banner in lnAds, the StartApp banner, or no
		// banner at all.
		if ("admob".equalsIgnoreCase(AppConfig.adNetwork)) {
			Banner startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.hideBanner();
			
			try {
				// A blank unit id creates no AdView, so adView stays null. A null id throws in
				// trim(), which the empty catch below swallows.
				if (!"".equals(AppConfig.adUnitIdBanner.trim())) {
					adView = new AdView(this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(AppConfig.adUnitIdBanner);
		
					AdRequest adRequest = new AdRequest.Builder().build();
		
					adView.loadAd(adRequest);
					adsLayout = (LinearLayout) findViewById(R.id.lnAds);
					// Clearing first ensures lnAds holds only this one AdView.
					adsLayout.removeAllViews();
					adsLayout.addView(adView);
				}
			} catch (Exception ex) {

			}
		} else if ("startapp".equalsIgnoreCase(AppConfig.adNetwork)) {
			adsLayout = (LinearLayout) findViewById(R.id.lnAds);
			adsLayout.removeAllViews();
			
			Banner startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.showBanner();
		} else {
			Banner startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.hideBanner();
			
			adsLayout = (LinearLayout) findViewById(R.id.lnAds);
			adsLayout.removeAllViews();
		}
	}
}
