/*
 * Keeps CategoryAdapter's headers and row layout but binds rows for picking a category: the count
 * and corner views are hidden, and the check mark follows each category's selected flag.
 */
package com.quararex.inote.lenovo.adapter;

import android.app.Activity;
import android.view.View;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.model.Category;

import java.util.List;

/**
 * The rows of CategoryAdapter for choosing a category: no note count, a mark on the selected one.
 */
public class SimpleCategoryAdapter extends CategoryAdapter {

	public SimpleCategoryAdapter(Activity context, List<Category> _categoryList) {
		super(context, _categoryList);
	}

	@Override
	protected void bindItem(View view, Category category) {
		view.findViewById(R.id.category_num).setVisibility(View.GONE);
		view.findViewById(R.id.cate_corner).setVisibility(View.GONE);
		// Visibility is set both ways because rows are recycled and may carry the mark of an
		// earlier category.
		view.findViewById(R.id.cate_select).setVisibility(category.isSelected() ? View.VISIBLE : View.GONE);
	}
}
