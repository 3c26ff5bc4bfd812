/*
 * Adapts a list of Category objects to a list view with two view types: header rows for categories
 * flagged as group names, and normal rows for the rest. Headers are disabled, so they cannot be
 * clicked. getView inflates the layout by type and sets the title on both kinds, then passes
 * normal rows to bindItem, which subclasses override to change what a row shows.
 */
package com.quararex.inote.lenovo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.model.Category;

import java.util.List;

/**
 * Category rows (layout categoryitem) with section headers (layout categorygroup) for the
 * categories whose isGroupName is set.
 */
public class CategoryAdapter extends BaseAdapter {
	/**
	 * This is replaced whole by updateCategoryList and is never copied, so changes the caller
	 * makes to the list appear after the next notifyDataSetChanged.
	 */
	private List<Category> categoryList;
	private LayoutInflater mInflater;

	public CategoryAdapter(Activity context, List<Category> _categoryList) {
		categoryList = _categoryList;
		mInflater = context.getLayoutInflater();
	}

	public void updateCategoryList(List<Category> _categoryList) {
		categoryList = _categoryList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return categoryList.size();
	}

	@Override
	public Category getItem(int position) {
		return categoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).get_ID();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a header and 0 a row. Declaring two types makes the list recycle a view only
		// into a position of the same kind, which getView relies on when it reuses convertView
		// without checking its layout.
		return getItem(position).getIsGroupName() ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).getIsGroupName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(category.getIsGroupName() ? R.layout.categorygroup
					: R.layout.categoryitem, parent, false);
		}
		((TextView) convertView.findViewById(R.id.category_title)).setText(category.getName());
		if (!category.getIsGroupName()) {
			bindItem(convertView, category);
		}
		return convertView;
	}

	/**
	 * Shows the note count and hides the selection mark; SimpleCategoryAdapter overrides this.
	 */
	protected void bindItem(View view, Category category) {
		((TextView) view.findViewById(R.id.category_num)).setText(String.valueOf(category.getNoteCount()));
		view.findViewById(R.id.cate_select).setVisibility(View.GONE);
	}
}
