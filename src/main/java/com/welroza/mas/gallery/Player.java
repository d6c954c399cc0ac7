/*
 * Plays the clip URL from the intent extras in a VideoView with media controls, after starting a
 * background report of clipId as viewed. A progress dialog is shown through a Handler message and
 * dismissed by another once the video is prepared. Cancelling the dialog or pressing its button
 * finishes the activity. Any failure during setup is printed and finishes the activity. Ads are
 * then chosen by AppConfig.adNetwork, as on the main screen.
 */
package com.welroza.mas.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

@SuppressLint("HandlerLeak")
public class Player extends Activity {
	private VideoView videoView = null;
	private MediaController mediaController = null;

	private Context context = this;
	private ProgressDialog progressDialog = null;
	/**
	 * Receives show and hide messages for the progress dialog. It is created on the UI thread, so
	 * its handling runs there.
	 */
	private Handler handler;

	/**
	 * Message codes read by the handler's switch. The two values must differ for the cases to be
	 * told apart.
	 */
	private final int hideMessageWhat = 0;
	private final int showMessageWhat = 1;
	
	private AdView adView = null;
	private LinearLayout adsLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			StartAppAd.init(this, AppConfig.startAppDeveloperId, AppConfig.startAppAppId);
		}catch(Exception ex){ ex.printStackTrace(); }

		try {
			setContentView(R.layout.player);

			// The reply is ignored. If the intent has no extras, getExtras() returns null, and the
			// resulting exception ends the activity through the catch.
			new ReportViewTask().execute(new String[] { AppConfig.apiUrl + "&method=view&clipId=" + getIntent().getExtras().getString("clipId") });

			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(context.getResources().getString(R.string.app_name));
			progressDialog.setMessage("Đang tải. Vui lòng chờ ...");
			// Being cancelable lets back on the dialog trigger onCancel, which finishes the
			// player.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Thôi", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});

			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case hideMessageWhat:
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						break;
					case showMessageWhat:
						progressDialog.show();

						break;
					default:
					}
				}
			};

			// The message is queued rather than handled inline, so the dialog appears on a later
			// pass of the UI thread's loop.
			handler.sendMessage(handler.obtainMessage(showMessageWhat));

			// Stream video data from an online server
			videoView = (VideoView) findViewById(R.id.vPlayer);
			mediaController = new MediaController(context);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(Uri.parse(getIntent().getExtras().getString("clipUrl")));
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						// Preparation completes once the stream is ready, so the dialog stays up
						// while it buffers until then.
						handler.sendMessage(handler.obtainMessage(hideMessageWhat));
					} catch (Exception ex) {
					}
				}
			});
			// Called before preparation; VideoView begins playing once the stream is prepared.
			videoView.start();
		} catch (Exception e) {
			e.printStackTrace();

			finish();
		}
		
		// Runs even after the catch has called finish.
		loadAds();
	}
	
	protected void loadAds(){
		Banner startAppBanner = null;
		if("admob".equalsIgnoreCase(AppConfig.adNetwork)){
			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			startAppBanner.hideBanner();
			
			try{
				// A blank unit id returns with the StartApp banner already hidden and no banner
				// added.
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
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (adView != null) {
			adView.destroy();
		}
		// References are dropped only after the dialog and banner have been released above.
		videoView = null;
		mediaController = null;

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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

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
