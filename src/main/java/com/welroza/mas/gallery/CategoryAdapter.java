/*
 * Binds each JSONObject of the array, read by position with its name, picture and id keys, to a
 * category_item cell, and hands the picture to AppConfig.imageLoader at AppConfig.thumbSize on
 * both sides. The click listener writes the list mode and category name to AppConfig before it
 * starts ClipListActivity with catId and catName extras, so the next screen finds both already
 * set.
 */
package com.welroza.mas.gallery;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home grid's cells, read straight from a JSONArray of categories. A tap on a cell opens that
 * category's clip list.
 */
public class CategoryAdapter extends BaseAdapter {
	private Context context;
	private JSONArray items;
	private LayoutInflater inflater = null;

	public CategoryAdapter(Context context, JSONArray items) {
		this.context = context;
		this.items = items;

		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null array gives an empty grid rather than a failure.
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		return items.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.category_item, null);
		}

		final TextView txtCategoryName = (TextView) convertView.findViewById(R.id.txtCategoryName);
		final ImageView imgCategory = (ImageView) convertView.findViewById(R.id.imgCategory);
		imgCategory.setScaleType(ImageView.ScaleType.FIT_XY);

		try {
			final JSONObject item = items.getJSONObject(position);

			txtCategoryName.setText(item.getString("name"));
			// Each call queues a new fetch, and the loader keeps only the latest url per
			// ImageView, so a recycled cell ends up showing its current category's picture.
			AppConfig.imageLoader.displayImage(item.getString("picture"), imgCategory, AppConfig.thumbSize, AppConfig.thumbSize);

			// The listener captures this position's item; when the cell is reused, the next
			// getView replaces it with a listener for the new item.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The list screen sends categoryName as q, and the tabs set clipListType
						// back to "clip-list" too.
						AppConfig.clipListType = "clip-list";
						AppConfig.categoryName = item.getString("name");

						Intent intent = new Intent(context, ClipListActivity.class);
						intent.putExtra("catId", item.getInt("id"));
						intent.putExtra("catName", item.getString("name"));
						context.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
		}

		return convertView;
	}
}
