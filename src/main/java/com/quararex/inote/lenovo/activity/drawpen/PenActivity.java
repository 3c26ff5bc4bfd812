/*
 * Hosts a handwriting editor in which each stroke is an image span in a PenEditText, alongside
 * newline and space marker spans, with pop-ups for pen colour and size. When the intent carries a
 * non-zero attachment id, a background task decodes the existing pen file into bitmapList, and
 * loadImage then replays that list into the editor. The pen file is a series of records, each
 * starting with a 4-byte int from IOUtil: a value above 1 is followed by that many PNG bytes, 1
 * marks a newline and 0 a space. The file is written gzip-compressed, and reading or writing falls
 * back to the uncompressed form on any exception. afterTextChanged keeps isChange current by
 * comparing the editor's record count with changeStartSize, and savePen writes a snapshot image
 * and a new pen file and attaches both to the note.
 */
package com.quararex.inote.lenovo.activity.drawpen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.drawpen.pen.PenEditText;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.StringUtil;
import com.quararex.inote.lenovo.util.UserTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PenActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextWatcher{

	private PenEditText penEditText;
	private final String TAG = "PenActivity";
	/**
	 * Ordered so that each id's position equals the colour index set by the colour methods (purple
	 * 0, red 1, dark 2, blue 3, green 4, yellow 5); onCreate relies on this to pick the toolbar
	 * image for the stored index.
	 */
	private int[] colorButton = new int[]{R.id.purpleImage, R.id.redImage, R.id.darkImage,R.id.blueImage, R.id.greenImage,R.id.yellowImage};
	private PopupWindow colorPopupWindow;
	private int[] sizeImages = new  int[]{R.id.biggerImage, R.id.smallerImage};
	private LinearLayout drawButtonBar;
	private PopupWindow sizePopupWindow;
	private View contentSizeView;
	private ImageView colorImage;
	/**
	 * True when the intent carries a non-zero "att_id", meaning an existing pen attachment is
	 * edited rather than a new one drawn.
	 */
	private boolean isEdit = false;
	/**
	 * The existing pen file named by the "path" extra; set only in edit mode and null otherwise.
	 */
	private File file ;
	/**
	 * Attachment record of the pen file being edited, read on the background thread and deleted
	 * from the note when savePen replaces it.
	 */
	private AttachFile attachFile;
	private long att_id;
	private ImageView sizeImage;
	private Note note;
	private SeekBar penSeekBar;
	/**
	 * Whether the content differs from what was loaded; recomputed on every text change and
	 * exposed through isChange().
	 */
	private boolean isChange = false;
	/**
	 * Filled by the decode methods with one Bitmap per stroke record (null where decoding fails)
	 * and the Integer 1 or 0 per newline or space record; emptied by loadImage after replay.
	 */
	private List<Object> bitmapList = new ArrayList<Object>();
	/**
	 * Set when back is pressed with no pop-up open, telling a decode loop still running to stop
	 * early.
	 */
	private boolean isStop = false;
	/**
	 * Record count of a fully loaded file; stays 0 when loading was stopped early, fell back to
	 * the uncompressed reader, or never ran.
	 */
	private int changeStartSize = 0;
	private ImageView spaceImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		setContentView(R.layout.penlayout);
		drawButtonBar = (LinearLayout) findViewById(R.id.drawButtonBar);
		
		colorImage = (ImageView)findViewById(R.id.colorImage);
		colorImage.setOnClickListener(this);
		
		spaceImage = (ImageView)findViewById(R.id.spaceImage);
		spaceImage.setOnClickListener(this);
		
		findViewById(R.id.deleteImage).setOnClickListener(this);
		findViewById(R.id.enterImage).setOnClickListener(this);
		sizeImage = (ImageView)findViewById(R.id.paintSizeImage);
		sizeImage.setOnClickListener(this);


		penEditText = (PenEditText)findViewById(R.id.penEditText);
		penEditText.setCursorVisible(true);
		penEditText.clearFocus();
		penEditText.addTextChangedListener(this);

		
		View contentView = getLayoutInflater().inflate(R.layout.colorpopuplayou, null);
        colorPopupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
        colorPopupWindow.setAnimationStyle(R.style.AnimationPopup);
        // Registers each colour button and, for the index the editor already holds, shows the
        // matching pen image on the toolbar button.
        for(int i = 0; i < colorButton.length; i++) {
        	contentView.findViewById(colorButton[i]).setOnClickListener(this);
        	if(penEditText.getPenColorIndex() == i) {
				setColorPenImage(DrawPenConstants.colorImages[i]);
			}
        }

        contentSizeView = getLayoutInflater().inflate(R.layout.paintsizepopuplayout, null);
        sizePopupWindow = new PopupWindow(contentSizeView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
        sizePopupWindow.setAnimationStyle(R.style.AnimationPopup);
        for(int i = 0; i < sizeImages.length; i++) {
        	contentSizeView.findViewById(sizeImages[i]).setOnClickListener(this);
        }
        penSeekBar = (SeekBar) contentSizeView.findViewById(R.id.penSeekBar);
        penSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar starts at the editor's stored size index, so both agree before the user
        // touches it.
        penSeekBar.setProgress(penEditText.getSizeIndex());
		long _id = getIntent().getLongExtra("_id", 0);
		note = MaiKuStorageV2.getNoteBy_ID(_id);
		att_id = getIntent().getLongExtra("att_id", 0);
		// Only a non-zero attachment id enables edit mode; with 0 nothing is loaded and the editor
		// starts empty.
		isEdit = att_id == 0 ? false : true;
		if(isEdit) {
			String path = getIntent().getStringExtra("path");
			file = new File(path);
			// The non-cancelable dialog stays up until PenxNoteLoadTask.onPostExecute removes it.
			showDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			new PenxNoteLoadTask().execute();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DrawPenConstants.DIALOG_LOAD_NOTE:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.loading));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	/**
	 * Reads the attachment record and decodes the pen file in doInBackground, then drops the
	 * dialog and replays the decoded list in onPostExecute; params and result are unused.
	 */
	private class PenxNoteLoadTask extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			if(isEdit) {
				attachFile = MaiKuStorageV2.getAttachFileBy_id(att_id);
			}
			decodePenGZIPFile(file);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			removeDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			// Replay happens only after decoding has finished filling bitmapList.
			loadImage();
		}
	}
	
	/**
	 * Replays bitmapList into the editor in order: each live bitmap becomes a stroke image,
	 * Integer 1 a line break and any other Integer a space, all passed false, whereas the toolbar
	 * buttons pass true. Null entries and recycled bitmaps are skipped. Example: [Bitmap, 1, 0]
	 * yields a stroke, then a line break, then a space.
	 */
	private void loadImage() {

		if(!bitmapList.isEmpty()) {
			for (Object obj : bitmapList) {
				if (obj != null) {
					if (obj instanceof Bitmap) {
						Bitmap bitmap = (Bitmap) obj;
						if (bitmap == null || bitmap.isRecycled()) {

						} else {
							penEditText.addImage(bitmap, false);
						}
					} else {
						// 1 表示换行，其余为空格
						if (((Integer) obj) == 1) {
							penEditText.enterLine(false);
						} else {
							penEditText.spaceLine(false);
						}
					}
				}
			}
		}
		// Drops the list's references to the bitmaps once they have been handed to the editor.
		bitmapList.clear();
		
	}
	
	/**
	 * 做向下兼容，以前的写入方式是普通I/O流的问题
	 * @param file
	 */
	private void decodePenFile(File file) {
		
		if(file == null || !file.exists()) {
			return;
		}
		BufferedInputStream zio = null;
		FileInputStream fileInputStream = null;
		Bitmap bitmap = null;
		try {
			fileInputStream = new FileInputStream(file);
			zio = new BufferedInputStream(fileInputStream);
			bitmapList.clear();
			
			while (true) {
				int ch = zio.read();
				if (ch == -1) {
					break;// 表示读完
				}
				if(isStop) {
					break;
				} 
				// The first byte was already consumed to test for end of stream, so it becomes
				// byte 0 of the length and three more reads complete the 4-byte value.
				byte[] bufferType = new byte[4];
                bufferType[0] = (byte) ch;  
				bufferType[1] = (byte) zio.read();
				bufferType[2] =(byte) zio.read();
				bufferType[3] = (byte) zio.read();
				int len = IOUtil.bytesToInt(bufferType);
				
				// Values above 1 are stroke lengths: a value of 500 reads the next 500 bytes and
				// decodes them as one bitmap. Negative values add nothing.
				if(len > 1) {
					byte[] bufferBitmap = new byte[len];  
	                zio.read(bufferBitmap, 0, bufferBitmap.length);
	                
						// decodeByteArray returns null for bytes it cannot decode; the null is
						// still added and loadImage skips it.
						bitmap = BitmapFactory.decodeByteArray(bufferBitmap,0, bufferBitmap.length);  
		                bitmapList.add(bitmap);
					
				} else {
					if(len == 1) {
						bitmapList.add(1);
					} else if(len == 0){
						bitmapList.add(0);
					}
				}
								
			}
			zio.close();
		} catch (Exception e) {
			Log.e("Exception","Exception", e);
		} 
		
	}
	
	/**
	 * 解析压缩的手写文件，失败时按普通I/O流解析
	 * @param file
	 */
	private void decodePenGZIPFile(File file) {
		
		if(file == null || !file.exists()) {
			return;
		}
		BufferedInputStream bis = null;
		FileInputStream fileInputStream = null;
		Bitmap bitmap = null;
		try {
			fileInputStream = new FileInputStream(file);
			// The GZIPInputStream constructor throws when the file has no gzip header, which sends
			// uncompressed files to the catch and its fallback.
			bis = new BufferedInputStream(new GZIPInputStream(fileInputStream));
			bitmapList.clear();
			// Records whether the loop reached end of stream; only then is the record count taken
			// as the baseline.
			boolean isLoadAll = true;
			
			while (true) {
				int ch = bis.read();
				if (ch == -1) {
					break;// 表示读完
				}
				if(isStop) {
					isLoadAll =false;
					break;
				}
				// The byte read for the end-of-stream test is the first of the four length bytes.
				byte[] bufferType = new byte[4];
                bufferType[0] = (byte) ch;  
				bufferType[1] = (byte) bis.read();
				bufferType[2] =(byte) bis.read();
				bufferType[3] = (byte) bis.read();
				int len = IOUtil.bytesToInt(bufferType);
				
				// Same rule as the uncompressed reader: above 1 is a PNG payload length, 1 a
				// newline, 0 a space, anything else ignored.
				if(len > 1) {
					byte[] bufferBitmap = new byte[len];  
	                bis.read(bufferBitmap, 0, bufferBitmap.length);
	                
						bitmap = BitmapFactory.decodeByteArray(bufferBitmap,0, bufferBitmap.length);  
		                bitmapList.add(bitmap);
					
				} else {
					if(len == 1) {
						bitmapList.add(1);
					} else if(len == 0){
						bitmapList.add(0);
					}
				}
								
			}
			bis.close();
			if(isLoadAll) {
				// Example: a file holding a stroke, a newline and a stroke yields three entries,
				// so changeStartSize becomes 3 and afterTextChanged treats any other count as a
				// change.
				changeStartSize = bitmapList.size();
			}
			
		} catch (Exception e) {
			// The fallback re-reads the whole file from the start and clears bitmapList again
			// itself.
			decodePenFile(file);
			Log.e("Exception","Exception", e);
		} 
		
	}
	
	/**
	 * 保存文件
	 * @param file
	 */
	private void saveEncodePenFile(File file) {
		try {
			if(file == null) {
				return;
			}
			if(!file.exists()) {
				return;
			}
			BufferedOutputStream zos = new BufferedOutputStream(new FileOutputStream(file));
			Spannable strSpannable = penEditText.getText();
	    	Object[] objectSpan = strSpannable.getSpans(0, strSpannable.length(), Object.class);
	    	TextAppearanceSpan strSpan;
			ImageSpan imageSpan;
			if(objectSpan != null && objectSpan.length > 0) {
				for(Object obj : objectSpan) {
					if(obj != null) {
						if (obj instanceof ImageSpan) {
		    			imageSpan = (ImageSpan)obj;
		    			if(imageSpan != null) {
		    				// The drawable is cast to BitmapDrawable; any other drawable type
		    				// throws and ends the save in the catch.
		    				Bitmap bitmap = ((BitmapDrawable) imageSpan.getDrawable()).getBitmap();
		    				if(bitmap != null && !bitmap.isRecycled()) {
		    					byte[] buffer = bitmap2Bytes(bitmap);
			    				if(buffer != null && buffer.length > 0) {
				    				// A stroke is written as its PNG length then the PNG bytes; a
				    				// PNG always exceeds one byte, which keeps the length distinct
				    				// from the 1 and 0 marker values.
				    				byte[] bufferLen = IOUtil.intToByte(buffer.length);
				    				zos.write(bufferLen, 0, bufferLen.length);  
				    				zos.write(buffer, 0, buffer.length); 
				    			}
		    				}
		    				
		    			}
						} else if(obj instanceof TextAppearanceSpan) {
		    				strSpan = (TextAppearanceSpan)obj;
							String str = strSpan.getFamily();
							if("\n".equals(str)) {
								// A newline marker is the bare int 1 and a space the bare int 0,
								// with no payload.
								byte[] bufferLen = IOUtil.intToByte(1);
			    				zos.write(bufferLen, 0, bufferLen.length);  
			    				
							} else if(" ".equals(str)) {
								byte[] bufferLen = IOUtil.intToByte(0);
			    				zos.write(bufferLen, 0, bufferLen.length);  
			    				
							}
		    			}
					}
					
				}
			}
			zos.close();
			
			
		} catch (Exception e) {
			Log.e("PenActivity","Exception",e);
		}
	}
	
	/**
	 * 保存手写压缩
	 * @param file
	 */
	private void saveEncodePenGZIPFile(File file) {
		// Same layout as saveEncodePenFile, but through a GZIPOutputStream so decodePenGZIPFile
		// can read it; on any exception the catch rewrites the same file uncompressed, which the
		// reader's fallback can still load.
		try {
			if(file == null) {
				return;
			}
			if(!file.exists()) {
				return;
			}
			BufferedOutputStream zos = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
			Spannable strSpannable = penEditText.getText();
	    	Object[] objectSpan = strSpannable.getSpans(0, strSpannable.length(), Object.class);
	    	TextAppearanceSpan strSpan;
			ImageSpan imageSpan;
			if(objectSpan != null && objectSpan.length > 0) {
				for(Object obj : objectSpan) {
					if(obj != null) {
						if (obj instanceof ImageSpan) {
		    			imageSpan = (ImageSpan)obj;
		    			if(imageSpan != null) {
		    				Bitmap bitmap = ((BitmapDrawable) imageSpan.getDrawable()).getBitmap();
		    				if(bitmap != null && !bitmap.isRecycled()) {
		    					byte[] buffer = bitmap2Bytes(bitmap);
			    				if(buffer != null && buffer.length > 0) {
				    				byte[] bufferLen = IOUtil.intToByte(buffer.length);
				    				zos.write(bufferLen, 0, bufferLen.length);  
				    				zos.write(buffer, 0, buffer.length); 
				    			}
		    				}
		    				
		    			}
						} else if(obj instanceof TextAppearanceSpan) {
		    				strSpan = (TextAppearanceSpan)obj;
							String str = strSpan.getFamily();
							if("\n".equals(str)) {
								byte[] bufferLen = IOUtil.intToByte(1);
			    				zos.write(bufferLen, 0, bufferLen.length);  
			    				
							} else if(" ".equals(str)) {
								byte[] bufferLen = IOUtil.intToByte(0);
			    				zos.write(bufferLen, 0, bufferLen.length);  
			    				
							}
		    			}
					}
					
				}
			}
			zos.close();
			
			
		} catch (Exception e) {
			saveEncodePenFile(file);
			Log.e("PenActivity","Exception",e);
		}
	}
	
	/**
	 * PNG is lossless, so the quality argument 100 has no effect; the bytes become the payload of
	 * one stroke record.
	 */
	private byte[] bitmap2Bytes(Bitmap bm) {  
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
		return baos.toByteArray();  
    }  
	
	/**
	 * Exposes the flag that afterTextChanged maintains.
	 */
	public boolean isChange() {
		return isChange;
	}

	public void setChange(boolean isChange) {
		this.isChange = isChange;
	}

	@Override
	protected void onResume() {
		super.onResume();
		penEditText.setCursorVisible(true);
	}
	
	
	/**
	 * Toggles the colour pop-up after closing the size pop-up, so at most one is open. Both
	 * branches require a parent activity that is not finishing, so without a parent the pop-up
	 * never appears. It is anchored at the bottom-left of penMain and raised by the button bar's
	 * height so it sits just above the bar.
	 */
	private void color() {
		dissmissSize();
		if(colorPopupWindow != null && colorPopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()) {
			colorPopupWindow.dismiss();
		} else if(colorPopupWindow != null && !colorPopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()){
			colorPopupWindow.showAtLocation((View) findViewById(R.id.penMain),Gravity.LEFT | Gravity.BOTTOM, 0, drawButtonBar.getHeight());
		}

	}
	/**
	 * Closes the colour pop-up under the same parent and finishing checks used to show it.
	 */
	private void dissmissColor() {
		if(colorPopupWindow != null && colorPopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()) {
			colorPopupWindow.dismiss();
		} 
	}
	
	/**
	 * Closes the size pop-up under the same parent and finishing checks used to show it.
	 */
	private void dissmissSize() {
		if(sizePopupWindow != null && sizePopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()) {
			sizePopupWindow.dismiss();
		} 
	}
	
	/**
	 * Mirror of color(): closes the colour pop-up, then toggles the size pop-up above the button
	 * bar.
	 */
	private void size() {
		dissmissColor();
		if(sizePopupWindow != null && sizePopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()) {
			sizePopupWindow.dismiss();
		} else if(sizePopupWindow != null && !sizePopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()){
			sizePopupWindow.showAtLocation((View) findViewById(R.id.penMain),Gravity.LEFT | Gravity.BOTTOM, 0, drawButtonBar.getHeight());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	    case (R.id.purpleImage) :    
	    	purple();
	             break;  
	    case (R.id.redImage) :    
	    	red();
	             break;  
	    case (R.id.darkImage) :    
	    	dark();
	             break;  
	    case (R.id.blueImage) :    
	    	blue();
	             break; 
	    case (R.id.greenImage) :    
	    	green();
	             break;  
	    case (R.id.yellowImage) :    
	    	yellow();
	             break;  
	             
	    case (R.id.colorImage):
	    	color();
	    	break;
	    case (R.id.paintSizeImage):
	    	size();
	    	break;
	    case (R.id.deleteImage):
	    	penEditText.deletePen();
	    	break;
		case (R.id.smallerImage):

			smallestSize();
	    	break;    	
		case (R.id.biggerImage):
			
	    	biggestSize();
			break;
		case (R.id.spaceImage):
			penEditText.spaceLine(true);
			break;
	    case (R.id.enterImage):
	    	penEditText.enterLine(true);
	    	break;  
		
		default:
			break;
		}
		
	}
	
	 
	/**
	 * Each colour method closes the pop-up, stores the index matching the button's position in
	 * colorButton, applies the resource colour to the pen and the colour bitmap, and updates the
	 * toolbar image, which also saves the pen settings.
	 */
	private void purple() {
		dissmissColor();
		penEditText.setPenColorIndex(0);
		penEditText.setPenColor(getResources().getColor(R.color.purple_pen));
		setColorPenImage(R.drawable.draw_pen_purple);
		penEditText.setColorBitmap(getResources().getColor(R.color.purple_pen));
	}
	
	public void saveCurrentBitMap(String filePath) {
		penEditText.saveCurrentBitMap(filePath);
	}
	
	private void biggestSize() {
		// 9 and 0 are the size extremes; the seek bar is moved to match, and since
		// onProgressChanged is empty the size is saved later, for example in onStop.
		penEditText.setPenSize(9);
		penSeekBar.setProgress(9);
	}
	
	private void smallestSize() {
		penEditText.setPenSize(0);
		penSeekBar.setProgress(0);
	}
	
	private void blue() {
		dissmissColor();
		penEditText.setPenColorIndex(3);
		penEditText.setPenColor(getResources().getColor(R.color.blue_pen));
		setColorPenImage(R.drawable.draw_pen_blue);
		penEditText.setColorBitmap(getResources().getColor(R.color.blue_pen));
	}
	
	private void green() {
		dissmissColor();
		penEditText.setPenColorIndex(4);
		penEditText.setPenColor(getResources().getColor(R.color.green_pen));
		setColorPenImage(R.drawable.draw_pen_green);
		penEditText.setColorBitmap(getResources().getColor(R.color.green_pen));
	}
	
	private void dark() {
		dissmissColor();
		penEditText.setPenColorIndex(2);
		penEditText.setPenColor(getResources().getColor(R.color.dark_pen));
		setColorPenImage(R.drawable.draw_pen_dark);
		penEditText.setColorBitmap(getResources().getColor(R.color.dark_pen));
	}
	
	private void yellow() {
		dissmissColor();
		penEditText.setPenColorIndex(5);
		penEditText.setPenColor(getResources().getColor(R.color.yellow_pen));
		setColorPenImage(R.drawable.draw_pen_yellow);
		penEditText.setColorBitmap(getResources().getColor(R.color.yellow_pen));
	}
	
	private void red() {
		dissmissColor();
		penEditText.setPenColorIndex(1);
		penEditText.setPenColor(getResources().getColor(R.color.red_pen));
		setColorPenImage(R.drawable.draw_pen_red);
		penEditText.setColorBitmap(getResources().getColor(R.color.red_pen));
	}
	/**
	 * Updates the toolbar colour icon and persists the current pen size and colour; it also runs
	 * from onCreate, so stored values are saved again at start-up.
	 */
	private void setColorPenImage(int resid) {
		colorImage.setImageResource(resid);
		penEditText.savePenSizeColor();
		
	}
	@Override
	protected void onPause() {
		// Checks the colour pop-up first and closes the size pop-up only when the colour one is
		// not showing.
		if(colorPopupWindow != null && colorPopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()) {
			colorPopupWindow.dismiss();
		} else if(sizePopupWindow != null && sizePopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()){
			sizePopupWindow.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(colorPopupWindow != null && colorPopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()) {
				colorPopupWindow.dismiss();
				return true;
			} else if(sizePopupWindow != null && sizePopupWindow.isShowing() && !this.isFinishing() && getParent() != null && !getParent().isFinishing()){
				sizePopupWindow.dismiss();
				return true;
			}
			isStop = true;
			return false;
		}
		return super.onKeyDown(keyCode, event);
		
	}	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Size is applied and saved only when the drag ends, using the progress as the size index.
		int size = seekBar.getProgress();
		penEditText.setPenSize(size);
		penEditText.savePenSizeColor();
	}
	@Override
	public void afterTextChanged(Editable s) {
		if(!isEdit) {
			String context = penEditText.getText().toString();
			if(StringUtil.isEmpty(context)) {
				isChange = false;
			} else {
				isChange = true;
			}
		} else {
			int changeEndSize = 0;
			Spannable strSpannable = penEditText.getText();
	    	Object[] objectSpan = strSpannable.getSpans(0, strSpannable.length(), Object.class);
	    	TextAppearanceSpan strSpan;
			ImageSpan imageSpan;
			if(objectSpan != null) {
				for(Object obj : objectSpan) {
					if(obj != null) {
						if(obj instanceof ImageSpan){
							imageSpan = (ImageSpan)obj;
			    			if(imageSpan != null) {
			    				changeEndSize++;
			    			}
						} else if(obj instanceof TextAppearanceSpan) {
							strSpan = (TextAppearanceSpan)obj;
							String str = strSpan.getFamily();
							if("\n".equals(str)) {
								changeEndSize++;
							} else if(" ".equals(str)) {
								changeEndSize++;
							}
		    			}

					}
					
				}
			}
			if(file != null && file.exists()) {
				if(changeEndSize != changeStartSize) {
					isChange = true;
				} else {
					if(penEditText.isChange()) {
						isChange = true;
					} else {
						isChange = false;
					}
					
				}
			} else {
				isChange = changeEndSize > 0;
			}

		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	public void onPreExecute() {
		penEditText.onPreExecute();
	}
	
	/**
	 * Saves the drawing as two note attachments sharing the name hw_<millis>: a PNG snapshot of
	 * the editor in a file ending in .jpg, added with type 0, and the gzip pen file, added with
	 * type 1. Returns the pen file's name, or null if an exception occurs before it is set.
	 */
	public String savePen() {
		String pen_hw = null;
		try {
				penEditText.buildDrawingCache();
				Bitmap bitmap = penEditText.getDrawingCache();
				
				// Both names use the same millisecond value, e.g. 12345 gives hw_12345.jpg and
				// hw_12345.hw.
				long pen_part_name = System.currentTimeMillis();
				String pngFilePath = "maiku/temp/hw_"+pen_part_name+".jpg";
				String sPath = null;
				if(isEdit) {
					// Cuts the last three characters (".hw") off the edited path and appends
					// ".jpg", e.g. ".../hw_12345.hw" becomes ".../hw_12345.jpg", the snapshot
					// saved with that pen file.
					sPath = file.getPath().substring(0, file.getPath().length()-3) + ".jpg";
				}
				File pngperfile;
				if(isEdit) {
					pngperfile = new File(sPath);
				} else {
					pngperfile = IOUtil.getExternalFile(pngFilePath);
				}
				try {
					if(isEdit) {
						// Only the old snapshot's name is used, to find and delete its attachment
						// on this note; the new snapshot is always written to the new temp path
						// below.
						MaiKuStorageV2.deleteAttachByStatus(MaiKuStorageV2.getAttachByNote_idAndName(pngperfile.getName(), note.get_ID()), false);
					}
					
					pngperfile = IOUtil.getExternalFile(pngFilePath);
					IOUtil.makeLocalDir("maiku/temp/");
					pngperfile.createNewFile();
					FileOutputStream out = new FileOutputStream(pngperfile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				IOUtil.addFileToAttachFileList(note, pngperfile, 0);
				
				
				
				String penFile = "maiku/temp/hw_"+pen_part_name+".hw";
				pen_hw = "hw_"+pen_part_name+".hw";
				File jsonfile = IOUtil.getExternalFile(penFile);
				if(isEdit) {
					// The old pen attachment is deleted before the new pen file is attached.
					MaiKuStorageV2.deleteAttachByStatus(attachFile, false);
				}
				// The pen file must exist first, because both save methods return without writing
				// when it is missing.
				jsonfile.createNewFile();
				
				saveEncodePenGZIPFile(jsonfile);
				IOUtil.addFileToAttachFileList(note, jsonfile, 1);
				
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PenActivity","Exception",e);
		}
		
		
		return pen_hw;
		
	}

	@Override
	protected void onStop() {
		// Persists the pen size and colour every time the activity stops.
		super.onStop();
		penEditText.savePenSizeColor();
	}
	
	/**
	 * Lets code outside the activity persist the current pen size and colour.
	 */
	public void savePenSizeColor() {
		penEditText.savePenSizeColor();
	}
	
	
		
}
