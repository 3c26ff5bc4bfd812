/*
 * Binds tag rows into list items. Three fixed tag names are swapped for display names from the
 * pre_tag string array, and a per-tag note count is shown when the adapter is built with
 * showCount. Check marks come from a set handed in through setTags; until one is set, the check
 * view's visibility is left as the layout or earlier binds left it. transTags depends on PRETAGS
 * and pre_tag having matching order.
 */
package com.quararex.inote.lenovo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class TagsAdapter extends SimpleCursorAdapter {

	private Set<String> tags;
	
	private boolean showCount;

	/**
	 * Static, so every new adapter reloads it from resources and replaces the array shared by all
	 * instances.
	 */
	private static String[] mPreTags = null;

	/**
	 * Position i in this list maps to entry i of the pre_tag resource array.
	 */
	private static final ArrayList<String> PRETAGS = new ArrayList<String>(Arrays.asList(new String[]{"\u4e50\u4e91",
			"\u4e50\u8bb0\u4e8b", "\u6a02\u8a18\u4e8b"}));
	
	static class TagItem {

		TextView title;
		TextView tagCount;
		View checkView;
		View cate_corner;
	}

	public TagsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, boolean _showCount) {
		super(context, layout, c, from, to);
		showCount = _showCount;
		mPreTags = context.getResources().getStringArray(R.array.pre_tag);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TagItem attachItem;
		if (view.getTag() == null) {
			attachItem = new TagItem();
			attachItem.title = (TextView) view.findViewById(R.id.tag_item_name);
			attachItem.tagCount = (TextView) view.findViewById(R.id.tag_count_textview);
			attachItem.checkView = view.findViewById(R.id.tag_selected);
			attachItem.cate_corner = view.findViewById(R.id.cate_corner);
            view.setTag(attachItem);
		} else {
			attachItem = (TagItem) view.getTag();
		}
		String item = cursor.getString(1);
		if(showCount){
			// The count query and the check-set test both use the raw name from column 1, while
			// only the title shows the translated name.
			int count = MaiKuStorageV2.getNoteCountByTag(item);
			attachItem.title.setText(transTags(item));
			attachItem.tagCount.setText(String.valueOf(count));
			
			attachItem.tagCount.setVisibility(View.VISIBLE);
			attachItem.cate_corner.setVisibility(View.VISIBLE);
		}else{
			attachItem.title.setText(transTags(item));
			attachItem.tagCount.setVisibility(View.GONE);
			attachItem.cate_corner.setVisibility(View.GONE);
		}
		if(tags!=null)
			attachItem.checkView.setVisibility(tags.contains(item)?View.VISIBLE:View.GONE);
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	/**
	 * Matching uses equals through indexOf; any name not in PRETAGS is returned unchanged.
	 */
	private String transTags(String tag) {
		int i = PRETAGS.indexOf(tag);
		if (i != -1) {
			return mPreTags[i];
		} else {
			return tag;
		}
	}

}
