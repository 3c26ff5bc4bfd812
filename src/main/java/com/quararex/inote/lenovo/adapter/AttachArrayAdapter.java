/*
 * Feeds a list of AttachFile rows, each showing a thumbnail or type icon, the file name, and the
 * size plus upload date. getView asks getItem for each row. In editable mode getItem may swap a
 * pen, scrawl or hw preview image for its source attachment, and getView maps that source name
 * back to the preview image to title the row and load its thumbnail. Cached images are decoded
 * downsampled through decodeFile and held in a path-keyed map of weak references; other files get
 * an icon chosen by getIcon. setEditable takes effect on the next getView calls.
 */
package com.quararex.inote.lenovo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.util.Setting;
import com.quararex.inote.lenovo.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Get views from adapter
 * 
 */
public class AttachArrayAdapter extends BaseAdapter {
	/**
	 * Matched to extensionList by index, so both lists must keep the same length and order; for
	 * example "pdf" sits at index 17 in extensionList and fi_pdf at index 17 here.
	 */
	private static final int[] iconValue = { R.drawable.fi_acc, R.drawable.fi_avi,
			R.drawable.fi_bmp, R.drawable.fi_docx, R.drawable.fi_docx,
			R.drawable.fi_ini, R.drawable.fi_gif, R.drawable.fi_html,
			R.drawable.fi_mp3, R.drawable.fi_jpeg, R.drawable.fi_jpeg,
			R.drawable.fi_wav, R.drawable.fi_mov, R.drawable.fi_mp3,
			R.drawable.fi_mov, R.drawable.fi_mpeg, R.drawable.fi_mpeg,
			R.drawable.fi_pdf, R.drawable.fi_png, R.drawable.fi_pptx,
			R.drawable.fi_pptx, R.drawable.fi_wav, R.drawable.fi_rar,
			R.drawable.fi_fla, R.drawable.fi_tiff, R.drawable.fi_text,
			R.drawable.fi_wav, R.drawable.fi_wma, R.drawable.fi_xlsx,
			R.drawable.fi_xlsx, R.drawable.fi_zip, R.drawable.fi_mp3,
			R.drawable.fi_wav, R.drawable.fi_wav, R.drawable.defalut_icon };

	/**
	 * Entries are lowercase, so getIcon() must receive a lowercased name to find a match.
	 */
	private static final ArrayList<String> extensionList = new ArrayList<String>(
			Arrays.asList("acc", "avi", "bmp", "doc", "docx", "exe", "gif",
					"html", "imy", "jpg", "jpeg", "mid", "mov", "mp3", "mp4",
					"mpeg", "mpg", "pdf", "png", "ppt", "pptx", "ram", "rar",
					"swf", "tiff", "txt", "wav", "wma", "xls", "xlsx", "zip",
					"amr", "3gpp", "ogg", "apk"));

	private List<AttachFile> attachFileList = new ArrayList<AttachFile>();
	private LayoutInflater mInflater;
	private Context context;
	private boolean isEditable;

	private int width;
	/**
	 * Thumbnail cache keyed by file path; weak references let decoded bitmaps be reclaimed, and
	 * getView then decodes them again.
	 */
	private Map<String, WeakReference> weakReferenceMaps;
	SimpleDateFormat dateFormat = null;

	public AttachArrayAdapter(Context c, List<AttachFile> _attachFileList) {
		weakReferenceMaps = new HashMap<String, WeakReference>();
		context = c;
		attachFileList = _attachFileList;
		mInflater = LayoutInflater.from(c);
		 DisplayMetrics dm = c.getResources().getDisplayMetrics();   
	     // Target thumbnail edge: 60dp converted to pixels, so a display density of 2.0 gives 120.
	     width =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);   
	     dateFormat = Setting.getSystemDateFormat(c);
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	@Override
	public int getCount() {
		return attachFileList.size();
	}

	public Object getItem(int position) {
		// A position past the end is clamped to the last item.
		if (position >= attachFileList.size())
			position = attachFileList.size() - 1;

		AttachFile att = attachFileList.get(position);
		// In editable mode, a preview image named as a pen, scrawl or hw rendering is swapped for
		// the matching source attachment of the same note when storage has one; otherwise the
		// preview itself is returned.
		if (this.isEditable) {
			String fileName = att.getFileName();
			if (fileName.startsWith("pen_") && fileName.endsWith("png")) {
				// Drops the four-character extension: "pen_12.png" becomes "pen_12" and is looked
				// up as "pen_12.pen".
				fileName = fileName.substring(0, fileName.length() - 4);
				AttachFile af = MaiKuStorageV2.getAttachByNote_idAndName(fileName + ".pen", att.getNote_id());
				if (af != null) return af;
			} else if (fileName.startsWith("scrawl_") && fileName.endsWith("jpg")) {
				fileName = fileName.substring(0, fileName.length() - 4);
				AttachFile af = MaiKuStorageV2.getAttachByNote_idAndName(fileName + ".scrawl", att.getNote_id());
				if (af != null) return af;
			} else if (fileName.startsWith("hw_") && fileName.endsWith("jpg")) {
				fileName = fileName.substring(0, fileName.length() - 4);
				AttachFile af = MaiKuStorageV2.getAttachByNote_idAndName(fileName + ".hw", att.getNote_id());
				if (af != null) return af;
			}
		}

		return attachFileList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public List<AttachFile> getAttachFileList() {
		return attachFileList;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		// In editable mode this may be the source attachment rather than the preview, so the
		// branches below map its name back to the image.
		AttachFile attach = (AttachFile) getItem(i);
		AttachItem item;
		if (convertView == null) {
			try {
				convertView = mInflater.inflate(R.layout.attachitem, null);
			} catch (Exception e) {
				convertView = mInflater.inflate(R.layout.attachitem, null);
			}
			item = new AttachItem();
			item.title = (TextView) convertView.findViewById(R.id.attach_title);
			item.size = (TextView) convertView.findViewById(R.id.attach_size);
			item.cacheIcon = (ImageView) convertView
					.findViewById(R.id.list_select_icon);
			convertView.setTag(item);
		} else {
			item = (AttachItem) convertView.getTag();
		}

		String attName = attach.getFileName();
		File attachFile = attach.getFile();
		// Existence is checked on the file of the item returned by getItem, before any renaming
		// below.
		boolean isCached = attachFile.exists();
		if (isCached) {
			item.cacheIcon.setVisibility(View.VISIBLE);
			String lowerCaseFileName = attach.getFileName().toLowerCase();
			// In editable mode every cached file attempts a decode; a file that does not decode as
			// an image leaves a null bitmap and falls back to the extension icon below.
			if (lowerCaseFileName.endsWith("png")
					|| lowerCaseFileName.endsWith("jpg")
					|| lowerCaseFileName.endsWith("jpeg")
					|| lowerCaseFileName.endsWith("bmp") || this.isEditable) {
				try {
					String pathString = attachFile.getPath();
					if (this.isEditable) {
						if (lowerCaseFileName != null
								&& lowerCaseFileName.startsWith("pen")
								&& lowerCaseFileName.endsWith(".pen")) {
							// Maps a source file back to its preview in the same folder:
							// "pen_12.pen" becomes "pen_12.png", "hw_3.hw" becomes "hw_3.jpg" and
							// "scrawl_5.scrawl" becomes "scrawl_5.jpg"; the row title then shows
							// the preview name.
							attName = attName.substring(0,
									attName.length() - 4)
									+ ".png";
							attachFile = new File(attachFile.getParentFile(),
									attName);
							pathString = attachFile.getPath();
							attName = attachFile.getName();
						} else if (lowerCaseFileName != null
								&& lowerCaseFileName.startsWith("hw_")
								&& lowerCaseFileName.endsWith(".hw")) {
							attName = attName.substring(0,
									attName.length() - 3)
									+ ".jpg";
							attachFile = new File(attachFile.getParentFile(),
									attName);
							pathString = attachFile.getPath();
							attName = attachFile.getName();
						} else if (lowerCaseFileName != null
								&& lowerCaseFileName.startsWith("scrawl_")
								&& lowerCaseFileName.endsWith(".scrawl")) {
							attName = attName.substring(0,
									attName.length() - 7)
									+ ".jpg";
							attachFile = new File(attachFile.getParentFile(),
									attName);
							pathString = attachFile.getPath();
							attName = attachFile.getName();
						}
					}

					WeakReference<Bitmap> weakReference = null;
					// On a hit whose bitmap was reclaimed, the file is decoded again and the entry
					// replaced; on a miss, a new entry is decoded and stored.
					if (weakReferenceMaps.containsKey(pathString)) {
						weakReference = weakReferenceMaps.get(pathString);
						if (weakReference.get() == null) {
							weakReference = new WeakReference<Bitmap>(decodeFile(attachFile));
							weakReferenceMaps.put(pathString,
									weakReference);
						}
					} else {
						weakReference = new WeakReference<Bitmap>(decodeFile(attachFile));
						weakReferenceMaps.put(pathString, weakReference);
					}
					if (weakReference.get() != null) {
						item.cacheIcon.setImageBitmap((Bitmap) weakReference
								.get());
					} else {
						// The icon is chosen from the attachment's own name, not the remapped
						// preview name.
						int imageRes = getIcon(attach.getFileName()
								.toLowerCase());
						item.cacheIcon.setImageResource(imageRes);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				int imageRes = getIcon(attach.getFileName().toLowerCase());
				item.cacheIcon.setImageResource(imageRes);
			}
		} else {
			// Without a local file, only the title uses the remapped preview name; the icon is the
			// text icon for every such row.
			if (this.isEditable) {
				String lowerCaseFileName = attach.getFileName().toLowerCase();
				if (lowerCaseFileName != null
						&& lowerCaseFileName.startsWith("pen")
						&& lowerCaseFileName.endsWith(".pen")) {
					attName = attName.substring(0, attName.length() - 4)
							+ ".png";
					attachFile = new File(attachFile.getParentFile(), attName);
					attName = attachFile.getName();
				} else if (lowerCaseFileName != null
						&& lowerCaseFileName.startsWith("hw_")
						&& lowerCaseFileName.endsWith(".hw")) {
					attName = attName.substring(0, attName.length() - 3)
							+ ".jpg";
					attachFile = new File(attachFile.getParentFile(), attName);
					attName = attachFile.getName();
				} else if (lowerCaseFileName != null
						&& lowerCaseFileName.startsWith("scrawl_")
						&& lowerCaseFileName.endsWith(".scrawl")) {
					attName = attName.substring(0, attName.length() - 7)
							+ ".jpg";
					attachFile = new File(attachFile.getParentFile(), attName);
					attName = attachFile.getName();
				}
			}
			item.cacheIcon.setImageResource(R.drawable.fi_text);
			item.cacheIcon.setVisibility(View.VISIBLE);
		}
		item.title.setText(attName);
		StringBuilder stringBuilder = new StringBuilder();
		// The second line reads as the formatted size, a comma, and the upload time in the system
		// date format read in the constructor.
		stringBuilder.append(StringUtil.formatSize(context, (long) attach.getFileSize()))
		             .append(", ").append(dateFormat.format(attach.getUploadTime()));
		item.size.setText(stringBuilder.toString());
		return convertView;
	}

	public void setAttachFileList(List<AttachFile> attachFileList) {
		this.attachFileList = attachFileList;
		// The given list is kept as the backing list itself and then redrawn.
		notifyDataSetChanged();
	}

	// subview of listview item
	static class AttachItem {
		ImageView cacheIcon;
		TextView title;
		TextView size;
	}

	public int getIcon(String fileName) {
		// The type is the text after the last dot: "report.tar.gz" gives "gz", and a name with no
		// dot gives "".
		int index = fileName.lastIndexOf(".");
		String fileType;
		if (index == -1)
			fileType = "";
		else
			fileType = fileName.substring(index + 1);

		int iconPos = extensionList.indexOf(fileType);
		int res;
		if (iconPos != -1)
			res = iconValue[iconPos];
		else {
			res = R.drawable.fi_text;
			// For an unlisted extension, the MIME type picks the icon: image gives fi_bmp, audio
			// fi_mp3 and video fi_avi, while text or no known type keeps fi_text.
			String type = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(fileType);

			 if ((type != null) && (type.startsWith("text"))) ;
			 else if ((type != null) && (type.startsWith("image"))) res = R.drawable.fi_bmp;
			 else if ((type != null) && (type.startsWith("audio"))) res = R.drawable.fi_mp3;
			 else if ((type != null) && (type.startsWith("video"))) res = R.drawable.fi_avi;
		}
		return res;
	}

	private Bitmap decodeFile(File f) {
		if (f == null || !f.exists()) return null;
        
		Bitmap b = null;
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the image dimensions, without allocating pixels.
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(f.getAbsolutePath(), o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = width;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Halves while both halves stay at least width. With width 120 and a 1000x800 image, scale
		// goes to 2 (500x400), then 4 (250x200), then stops because 125x100 has 100 below 120. The
		// bitmap therefore decodes at about 250x200.
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
        
		// Decode with inSampleSize
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		// The second pass decodes the pixels at the chosen sample size and returns null if the
		// file is not a decodable image.
		b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);

		return b;
	}
}
