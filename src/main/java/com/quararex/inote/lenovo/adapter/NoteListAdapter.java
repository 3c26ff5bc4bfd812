/*
 * Binds note rows into list items showing the title, date, attachment icon and a text preview with
 * HTML tags removed. When the flag in column 7 equals 1, lock indicators take the place of the
 * date and the preview. Child views are found once per recycled view and kept in a NoteItem holder
 * in its tag. Every bind also queries storage for the note's attachment count.
 */
package com.quararex.inote.lenovo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.util.StringUtil;

public class NoteListAdapter extends SimpleCursorAdapter {

    public NoteListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NoteItem noteItem;
        if (view.getTag() == null) {
            noteItem = new NoteItem();
            noteItem.title = (TextView) view.findViewById(R.id.note_title);
            noteItem.detail = (TextView) view.findViewById(R.id.note_detail);
            noteItem.date = (TextView) view.findViewById(R.id.note_date);
            noteItem.imageView = (ImageView) view.findViewById(R.id.note_attach);
            noteItem.lockView = (ImageView) view.findViewById(R.id.note_lock);
            noteItem.lockTipText = (TextView) view.findViewById(R.id.note_lock_tip);
            view.setTag(noteItem);
        } else {
            noteItem = (NoteItem) view.getTag();
        }
        // Column 3 is read as an int note id here; any count above zero shows the icon, and
        // INVISIBLE rather than GONE keeps its layout space.
        int attachCount = MaiKuStorageV2.getAttachCountByNote_id(cursor.getInt(3));
        noteItem.imageView.setVisibility(attachCount > 0 ? View.VISIBLE : View.INVISIBLE);
        int encry = cursor.getInt(7);
        // The lock icon and tip appear only for flag 1; the date is hidden in that case.
        noteItem.lockView.setVisibility(encry==1?View.VISIBLE:View.INVISIBLE);
        noteItem.lockTipText.setVisibility(encry==1?View.VISIBLE:View.INVISIBLE);
        noteItem.date.setVisibility(encry == 1 ? View.INVISIBLE : View.VISIBLE);
        noteItem.title.setText(cursor.getString(1));
        // The date in column 2 is split on a space, and only a value with exactly two parts, such
        // as "A B", updates the view, with "A". Otherwise setText is not called for the date.
        if (encry == 0) {
            String date = cursor.getString(2);
            if (date != null) {
                String[] dates = date.split(" ");
                if (dates.length == 2) {
                    date = dates[0];
                    noteItem.date.setText(date);
                }
            }
        }
        // For any flag other than 0 the detail is set to empty, so a recycled row carries over no
        // earlier preview.
        if (encry == 0) {
            String text = cursor.getString(8);
            noteItem.detail.setText("                       " + StringUtil.removeHtmlTag(text, false));
        } else {
            noteItem.detail.setText("");
        }
    }

    static class NoteItem {

        TextView title;
        TextView detail;
        TextView date;
        ImageView imageView;
        ImageView lockView;
        TextView lockTipText;
    }
}
