/*
 * Feeds the category images of a WidgetRotation to the CoverFlow without end: position p shows
 * category p modulo the count, so the screen can start in the middle, at position 1000.
 */
package com.dallaza.client.lib.view.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dallaza.client.lib.ads.AdItem;
import com.dallaza.client.lib.ads.WidgetRotation;

public class CoverFlowAdapter extends BaseAdapter {
	private final WidgetRotation categories;

	public CoverFlowAdapter(WidgetRotation categories) {
		this.categories = categories;
	}

	public int getCount() {
		return categories.size() > 0 ? Integer.MAX_VALUE : 0;
	}

	public Object getItem(int position) {
		return categories.get(position % categories.size());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
		view.setImageBitmap(((AdItem) getItem(position)).getImage());
		view.setLayoutParams(new Gallery.LayoutParams(96, 96));
		return view;
	}
}
