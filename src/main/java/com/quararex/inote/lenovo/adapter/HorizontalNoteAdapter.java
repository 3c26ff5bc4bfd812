/*
 * Binds note rows from a cursor into tiles. Each tile shows either a downscaled thumbnail from the
 * note's first readable image attachment, or a preview of the note text with HTML tags removed.
 * bindView keeps child views in a holder stored in the view tag and looks up attachments using the
 * note id in column 3. It decodes matching files through decodeFile, which samples them down
 * toward a 100dp target computed once in the constructor. Decoded bitmaps are cached per file path
 * behind weak references, so a later bind can reuse one until the garbage collector clears it.
 */
package com.quararex.inote.lenovo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalNoteAdapter extends SimpleCursorAdapter {

    /**
     * Keyed by absolute-or-relative file path as returned by getPath; because values are weak,
     * this map never keeps a bitmap alive by itself, and a cleared entry is decoded again on the
     * next bind.
     */
    private Map<String, WeakReference> weakReferenceMaps = new HashMap<String, WeakReference>();
    private int width;
    private long selectID = 0;

    public long getSelectID() {
        return selectID;
    }

    public void setSelectID(long selectID) {
        this.selectID = selectID;
    }

    public HorizontalNoteAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        Resources r = context.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // applyDimension multiplies 100 by the screen density, so on a density-2.0 display width
        // becomes 200 pixels; decodeFile uses it as the minimum edge to keep.
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NoteItem noteItem;
        // The first bind of a view finds its children once and stores them in the tag; binds of a
        // recycled view read the holder back instead of searching the hierarchy again.
        if (view.getTag() == null) {
            noteItem = new NoteItem();
            noteItem.title = (TextView) view.findViewById(R.id.note_title);
            noteItem.detail = (TextView) view.findViewById(R.id.note_detail);
            noteItem.thumbnail = (ImageView) view.findViewById(R.id.note_thumbnail);
            noteItem.bgView = view;
            view.setTag(noteItem);
        } else {
            noteItem = (NoteItem) view.getTag();
        }
        // Column 7 is a flag; when it equals 1 no attachment lookup happens and the detail view
        // shows the tip string instead of note text.
        int encry = cursor.getInt(7);
        boolean visable = false;
        if (encry != 1) {
            List<AttachFile> attachFiles = MaiKuStorageV2.getAttachFileListByNote_ID(cursor.getLong(3));
            for (AttachFile f : attachFiles) {
                File file = f.getFile();
                if (file.exists()) {
                    String fileName = f.getFileName().toLowerCase();
                    // The suffix test runs on the lowercased name, so "Photo.JPG" matches; files
                    // with other endings are skipped.
                    if (fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("bmp")) {
                        try {
                            String path = file.getPath();
                            WeakReference<Bitmap> weakReference;
                            // A cached reference is reused only while it still holds a bitmap; a
                            // cleared one is replaced by a fresh decode under the same path.
                            if (weakReferenceMaps.containsKey(path)) {
                                weakReference = weakReferenceMaps.get(path);
                                if (weakReference.get() == null) {
                                    weakReference = new WeakReference<Bitmap>(decodeFile(file));
                                    weakReferenceMaps.put(path, weakReference);
                                }
                            } else {
                                weakReference = new WeakReference<Bitmap>(decodeFile(file));
                                weakReferenceMaps.put(path, weakReference);
                            }
                            // The first image that gets through this block wins, and break ends
                            // the loop. An exception here is printed and the loop moves on to the
                            // next attachment.
                            visable = true;
                            noteItem.thumbnail.setImageBitmap((Bitmap) weakReference.get());
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        noteItem.title.setText(cursor.getString(1));
        // Exactly one of thumbnail and detail is visible, so a recycled tile never shows both.
        if (visable) {
            noteItem.thumbnail.setVisibility(View.VISIBLE);
            noteItem.detail.setVisibility(View.GONE);
        } else {
            noteItem.thumbnail.setVisibility(View.GONE);
            noteItem.detail.setVisibility(View.VISIBLE);
            if (encry == 1) {
                noteItem.detail.setText(context.getResources().getString(R.string.note_encry_tip));
            } else {
                // Column 8 holds the body; null becomes an empty string before tag stripping.
                String text = cursor.getString(8);
                if (text == null) {
                    text = "";
                }
                noteItem.detail.setText(StringUtil.removeHtmlTag(text, false));
            }
        }
    }

    /**
     * Holder kept in each row's tag; bgView is the row view itself.
     */
    static class NoteItem {

        TextView title;
        TextView detail;
        ImageView thumbnail;
        View bgView;
    }

    /**
     * Uses two passes: the first reads only the image bounds, and the second decodes pixels with a
     * power-of-two inSampleSize. Returns null when the file is null or missing.
     */
    private Bitmap decodeFile(File f) {
        if (f != null && f.exists()) {
            Bitmap b = null;
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = width;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves while both halved edges stay at least the target. Example with target 200 and
            // a 1600x1200 image: 800x600 gives scale 2, then 400x300 gives scale 4. Halving again
            // would make the height 150, which is below 200, so the loop stops and decodes at
            // about 400x300.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inJustDecodeBounds = false;
            o2.inSampleSize = scale;
            b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
            return b;
        }
        return null;
    }
}
