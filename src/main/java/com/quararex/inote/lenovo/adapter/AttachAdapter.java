/*
 * Binds attachment rows from a cursor, keeping each row's child views in a holder stored as the
 * view's tag so later binds skip the findViewById lookups. For each row it rebuilds an AttachFile
 * from the note id and file name to locate the local copy. It shows the cached marker only when
 * that file exists.
 */
package com.quararex.inote.lenovo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.model.AttachFile;

import java.io.File;

public class AttachAdapter extends SimpleCursorAdapter {
	
	public AttachAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		AttachItem item;
		if (view.getTag() == null) {
			item = new AttachItem();
			item.title = (TextView) view.findViewById(R.id.attach_title);
			item.size = (TextView) view.findViewById(R.id.attach_size);
			item.cacheIcon = view.findViewById(R.id.list_select_icon);
			view.setTag(item);
		} else
			item = (AttachItem) view.getTag();
		
		// cursor columns: 2 = file name, 4 = file size, 6 = note id
		String attName = cursor.getString(2);
		AttachFile attach = new AttachFile();
		attach.setNote_id(cursor.getLong(6));
		attach.setFileName(attName);
		
		File attachFile = attach.getFile();
		boolean isCached= attachFile.exists();
		
		// INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not the
		// file is cached.
		int cacheShow = View.INVISIBLE;
		if (isCached) cacheShow = View.VISIBLE;
		item.cacheIcon.setVisibility(cacheShow);

		item.title.setText(attName);
		// The size is shown as the raw number from column 4, with no unit formatting.
		item.size.setText(String.valueOf(cursor.getInt(4)));
	}
	
	// subview of listview item
	static class AttachItem
	{
		View cacheIcon;
		TextView title;
		TextView size;
	}
}
