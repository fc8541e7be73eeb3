/*
 * Joins several section adapters into one list in which each section is a header followed by its
 * own rows. getItem, getItemViewType and getView walk the sections, subtracting each section's
 * size (its count plus one header) from position until the position falls inside one. Headers all
 * use view type 0. Each section's types are shifted into a range of their own, so a recycled view
 * goes only to a row of the same section and type.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;

/**
 * A list made of sections, each a header row followed by the rows of its own adapter. Position 0
 * is the first header; headers cannot be clicked.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	/**
	 * Header titles, one per section in the same order as sections.
	 */
	private final ArrayAdapter<String> headers;
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title);
	}

	public void addSection(String section, Adapter adapter) {
		// A null title is stored as an empty string, so header and section indices stay aligned.
		headers.add(section == null ? "" : section);
		sections.add(adapter);
	}

	@Override
	public Object getItem(int position) {
		// With sections of 2 and 3 rows, position 0 is header 0, positions 1 and 2 are rows of
		// section 0, position 3 is header 1, and positions 4 to 6 are rows 0 to 2 of section 1.
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0) {
				return headers.getItem(i);
			}
			if (position < size) {
				return sections.get(i).getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section types start at 1 and are shifted by the type counts of earlier sections. If the
		// first adapter has 2 types, the second adapter's type 0 becomes 3.
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// -1 is returned for a position past the end.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so they cannot be clicked or selected.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.getView(i, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the flat position, so it changes when sections change.
		return position;
	}
}
