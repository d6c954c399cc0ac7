/*
 * Plays a YouTube clip. The video id is the text after the last '/' of clipUrl, and the YouTube
 * player view is initialized with AppConfig.developerKey. onInitializationSuccess loads that id
 * unless the player was restored. A view of clipId is reported to the API in the background, and
 * ads follow AppConfig.adNetwork the same way as in Player.
 */
package com.welroza.mas.gallery;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.welroza.mas.player.PlayerBaseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class Player2 extends PlayerBaseActivity {
	// Set in onCreate before initialization and read later in the player callback.
	private String videoId = "";
	private AdView adView = null;
	private LinearLayout adsLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			StartAppAd.init(this, AppConfig.startAppDeveloperId, AppConfig.startAppAppId);
		}catch(Exception ex){ ex.printStackTrace(); }

		setContentView(R.layout.player2);

		// Keeps the screen on while this player is open.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			new ReportViewTask().execute(new String[] { AppConfig.apiUrl + "&method=view&clipId=" + getIntent().getExtras().getString("clipId") });

			String url = getIntent().getStringExtra("clipUrl");
			videoId = url.substring(url.lastIndexOf("/") + 1);

			YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
			// developerKey is the DEV_ID from the category reply; it is null if that reply never set
			// it.
			youTubePlayerView.initialize(AppConfig.developerKey, this);
		} catch (Exception e) {
			e.printStackTrace();

			finish();
		}
		
		loadAds();
	}
	
	protected void loadAds(){
		Banner startAppBanner = null;
		if("admob".equalsIgnoreCase(AppConfig.adNetwork)){
			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.hideBanner();
			
			try{
				if("".equals(AppConfig.adUnitIdBanner.trim())){ return; }
				
				adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(AppConfig.adUnitIdBanner);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				
				adsLayout = (LinearLayout)findViewById(R.id.lnAds);
				adsLayout.removeAllViews();
				adsLayout.addView(adView);
			}catch(Exception e){ }
		}else if("startapp".equalsIgnoreCase(AppConfig.adNetwork)){
			adsLayout = (LinearLayout)findViewById(R.id.lnAds);
			adsLayout.removeAllViews();
			
			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.showBanner();
		}else{
			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.hideBanner();
			
			adsLayout = (LinearLayout)findViewById(R.id.lnAds);
			adsLayout.removeAllViews();
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		if (!wasRestored) {
			// When wasRestored is true, the player keeps its restored state and no video is loaded
			// here.
			player.loadVideo(videoId);
		}
	}

	@Override
	protected YouTubePlayer.Provider getProvider() {
		// Returns the same youtube_view that onCreate initialized.
		return (YouTubePlayerView) findViewById(R.id.youtube_view);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Only reports the view; with no onPostExecute, the reply is discarded.
	private class ReportViewTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return fetchUrl((String[]) params);
		}

		protected String fetchUrl(String... urls) {
			String str = null;

			try {
				str = NetUtils.postData(urls[0], null, null);
			} catch (Exception e) {
			}

			return str;
		}
	}
}
