/*
 * Blocking HTTP helpers. postData sends a url-encoded form and returns the reply as UTF-8 text,
 * reading it through readAll, which ImageLoader also uses for picture bytes. isNetworkAvailable
 * checks the active connection.
 */
package com.welroza.mas.gallery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class NetUtils {
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * POSTs keys and values, paired by index, as a form (no body when they are null) and returns
	 * the reply body. Throws on any failure, an HTTP error status included.
	 */
	public static String postData(String url, List<String> keys, List<String> values) throws IOException {
		StringBuilder form = new StringBuilder();
		if (keys != null && values != null) {
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) {
					form.append('&');
				}
				// Key and value are both encoded as UTF-8, so a space becomes + and an & or =
				// inside a value cannot split the pair.
				form.append(URLEncoder.encode(keys.get(i), "UTF-8")).append('=').append(URLEncoder.encode(values.get(i), "UTF-8"));
			}
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			// With null lists the form is empty, so the POST carries a zero-length body.
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// Integer division keeps only the status class: 200 and 204 give 2 and pass, while 404
			// gives 4 and throws before the body is read.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}

			return new String(readAll(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		// Reads to the end of the stream in 8 KB chunks and closes the stream even on failure, so
		// the caller need not close it.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// A network that is known but not yet connected counts as unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}
}
