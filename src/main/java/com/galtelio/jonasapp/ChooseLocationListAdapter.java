/*
 * Shows a list of Mapping311 entries as rows, each displaying one location string. getView reuses
 * a recycled row or inflates the given layout. bindData then fills the row's location text view,
 * applies the app's menu font and tags the row with its entry, so a click handler can read the
 * entry back with getTag.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ChooseLocationListAdapter extends BaseAdapter {

	private List<Mapping311> items;
	private int resource;
	private LayoutInflater inflater;

	public ChooseLocationListAdapter(Activity act, int textViewResourceId,
			List<Mapping311> objects) {

		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resource = textViewResourceId;
		items = objects;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowLayout;
		if (convertView == null) {
			// Passing parent with false takes layout params from the list without attaching the
			// row, because the list attaches returned views itself.
			rowLayout = inflater.inflate(resource,
					parent, false);
		} else {
			rowLayout = convertView;
		}

		return bindData(rowLayout, position);
	}

	public View bindData(View v, int position) {

		Mapping311 item = items.get(position);

		// A null entry leaves the row as it came in, so a recycled row keeps its earlier text.
		if (item == null) {
			return v;
		}
		String Location = item.getLocation();

		TextView pLocationfield = (TextView) v.findViewById(R.id.MappingLocation);
		// A failure while applying the font is ignored, so the text is still set.
		try {
			pLocationfield.setTypeface(AppManager.getLeftMenuUserFont());
		} catch (Exception localTypefaceException) {
			
		}

		pLocationfield.setText(Location);

		v.setTag(item);

		return v;
	}

}
