/*
 * Each displayImage records the url wanted for a view and runs the download and decode on a
 * three-thread pool. It then posts the result to the main looper, where the bitmap is set only if
 * the view still wants that url. The map holds views weakly, so views that are gone drop out of
 * it.
 */
package com.welroza.mas.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches and decodes pictures off the UI thread, then sets them on the UI thread.
 */
public class ImageLoader {
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * The url each view wants now. Rows are recycled, so a picture that arrives for a view that
	 * has since asked for another url is dropped.
	 */
	private final Map<ImageView, String> wantedUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three downloads run at once; further requests wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void displayImage(final String url, final ImageView imageView, final int width, final int height) {
		// Written before the task is queued, so a reply for this view's older url already fails
		// the check below.
		wantedUrls.put(imageView, url);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetchBitmap(url, width, height);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(wantedUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Decodes at the largest power-of-two reduction that still covers width x height.
	 */
	private static Bitmap fetchBitmap(String url, int width, int height) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			byte[] data;
			try {
				data = NetUtils.readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			options.inSampleSize = 1;
			// For an 800x600 picture and 128x128 wanted: 2 gives 400x300 and 4 gives 200x150, but
			// 8 would give 100x75, below 128, so inSampleSize stays 4.
			while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;

			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields null, which the posted runnable ignores, leaving the view as it
			// was.
			return null;
		}
	}
}
