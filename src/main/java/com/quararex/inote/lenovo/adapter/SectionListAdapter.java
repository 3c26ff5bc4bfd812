/*
 * Flattens sections into one list. Each section takes one header position followed by its rows,
 * and every position is mapped back to a section and row by counting through the sizes the
 * delegate reports. Headers are disabled, so clicks reach itemSelectedAtIndexPath only for real
 * rows. getCount is 0 until the delegate is set, and the caller must attach itemClickListener to
 * the list view.
 */
package com.quararex.inote.lenovo.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A grouped list: each section is a header row followed by its rows, all views coming from the
 * delegate.
 */
public class SectionListAdapter extends BaseAdapter {

	public interface SectionListAdapterAdapterDelegate {
		int sectionCount();

		int rowsInSection(int section);

		View viewForHeaderInSection(int section);

		View viewForRowAtIndexPath(IndexPath indexPath);

		void itemSelectedAtIndexPath(IndexPath indexPath);
	}

	public static class IndexPath {
		public int section;
		public int row;

		IndexPath(int section, int row) {
			this.section = section;
			this.row = row;
		}
	}

	public SectionListAdapterAdapterDelegate delegate;

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			IndexPath indexPath = indexPathAt(position);
			if (indexPath.row >= 0) {
				delegate.itemSelectedAtIndexPath(indexPath);
			}
		}
	};

	/** Row -1 stands for the section's header. */
	private IndexPath indexPathAt(int position) {
		int sections = delegate.sectionCount();
		for (int section = 0; section < sections; section++) {
			int size = delegate.rowsInSection(section) + 1;
			if (position < size) {
				return new IndexPath(section, position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		if (delegate == null) {
			return 0;
		}
		int count = 0;
		int sections = delegate.sectionCount();
		for (int section = 0; section < sections; section++) {
			count += delegate.rowsInSection(section) + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return indexPathAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return indexPathAt(position).row >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexPath indexPath = indexPathAt(position);
		if (indexPath.row < 0) {
			return delegate.viewForHeaderInSection(indexPath.section);
		}
		return delegate.viewForRowAtIndexPath(indexPath);
	}
}
