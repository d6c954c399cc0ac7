/*
 * Turns a JSON array of clip objects into list rows that show the title, hit count, thumbnail and
 * duration of the object at each position. The count and items come straight from the array. Read
 * errors are swallowed, so the list shows fewer or blank rows instead of failing.
 */
package com.welroza.mas.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipListAdapter extends BaseAdapter {
	private Context context;
	private JSONArray items;

	/**
	 * Each adapter keeps an inflater from its own context.
	 */
	private LayoutInflater inflater = null;

	public ClipListAdapter(Context context, JSONArray items) {
		this.context = context;
		this.items = items;

		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		int count = 0;

		try {
			// Any failure, such as a null array, leaves the count at 0, so the list shows nothing.
			count = items.length();
		} catch (Exception e) {
		}

		return count;
	}
	
	@Override
	public Object getItem(int position) {
		Object obj = null;

		try {
			// An out-of-range position throws JSONException here, so null is returned.
			obj = items.get(position);
		} catch (JSONException e) {
		}

		return obj;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow array order, not clip identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the old texts are cleared first. If parsing fails partway below,
		// the rest of the row stays empty and the old picture is dropped.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.clip_list_row, null);
		}

		final TextView txtClipName = (TextView) convertView.findViewById(R.id.txtOtherClipName);
		final TextView txtClipView = (TextView) convertView.findViewById(R.id.txtOtherClipView);
		final TextView txtClipViewTimer = (TextView) convertView.findViewById(R.id.txtOtherClipTimer);
		final ImageView itemImage = (ImageView) convertView.findViewById(R.id.imgViewClipImage);
		itemImage.setScaleType(ImageView.ScaleType.FIT_XY);
		txtClipName.setText("");
		txtClipView.setText("");
		txtClipViewTimer.setText("");

		try {
			JSONObject item = items.getJSONObject(position);

			txtClipName.setText(item.getString("title"));
			txtClipView.setText(String.valueOf(item.get("hit")));
			// Uses the shared loader created in ClipBaseActivity, scaled to the clip thumbnail
			// size.
			AppConfig.imageLoader.displayImage(item.getString("picture_320_240"), itemImage, AppConfig.clipThumbWidth, AppConfig.clipThumbHeight);

			String duration = item.getString("duration");
			// A leading zero hour is dropped, so "00:04:31" shows as "04:31", while "01:04:31"
			// stays unchanged.
			if (duration != null && duration.startsWith("00:")) {
				duration = duration.substring(3);
			}
			txtClipViewTimer.setText(duration);
		} catch (Exception e) {
			itemImage.setImageDrawable(null);
		}

		return convertView;
	}
}
