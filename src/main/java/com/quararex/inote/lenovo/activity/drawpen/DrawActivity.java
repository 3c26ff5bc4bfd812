/*
 * Lets the user draw with a pen, an eraser, six colors, a size slider and undo, and stores each
 * drawing as two note attachments. onCreate wires the toolbar and two popups to the view. When the
 * intent carries a nonzero "att_id", it starts a load task that parses the stroke file at "path"
 * into undoBuffer and hands it to the view; mHandler then installs that same buffer with setDraw.
 * saveDraw writes an image snapshot and a JSON stroke file that share one timestamp stem. isChange
 * compares the view's stroke count with the count recorded at load.
 */
package com.quararex.inote.lenovo.activity.drawpen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.drawpen.draw.DrawView;
import com.quararex.inote.lenovo.activity.view.DrawNoteView.Point;
import com.quararex.inote.lenovo.activity.drawpen.draw.UndoDraw;
import com.quararex.inote.lenovo.activity.drawpen.draw.UndoDrawBuffer;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.MessageHandlerUtil;
import com.quararex.inote.lenovo.util.StringUtil;
import com.quararex.inote.lenovo.util.UserTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 画笔
 */
public class DrawActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{
	private final String TAG = DrawActivity.class.getSimpleName();
	
	/**文件ID**/
	private long att_id;
	private Note note;
	/**
	 * The stroke file being edited, set only when isEdit; it stays null for a new drawing, which
	 * is how isChange tells the two cases apart.
	 */
	private File file;
	/**是否编辑标志**/
	private boolean isEdit = false;
	
	/*** Popupwindow **/
	private PopupWindow colorPopupWindow;
	/**
	 * Position in this array is the color index: purple 0, red 1, dark 2, blue 3, green 4, yellow
	 * 5, the same values the color methods pass to setPenColorIndex.
	 */
	private int colorButton [] = {R.id.purpleImage,R.id.redImage,R.id.darkImage,R.id.blueImage,R.id.greenImage,R.id.yellowImage};
	private int sizeImages[] = {R.id.biggerImage,R.id.smallerImage};
	private PopupWindow sizePopupWindow;
	
	/**绘图按钮栏**/
	private LinearLayout drawButtonBar;
	
	/** 橡皮擦 **/
	private ImageView eraserImage;
	
	/**颜色图片**/
	private ImageView colorImage;
	
	/**画笔大小popup布局**/
	private View contentSizeView;
	
	/**画笔大小拖动条**/
	private SeekBar penSeekBar;
	
	/** 绘图类 **/
	private DrawView drawview;
	
	/**
	 * Filled by the load task when editing, and deleted in saveDraw before the new stroke file is
	 * attached.
	 */
	private AttachFile attachFile;
	
	/**画笔粗细**/
	private ImageView sizeImage;
	
	/**屏幕高和宽**/
	private int width = 0;
	/**
	 * Screen size in pixels from display metrics. decodePenFile uses width as the current canvas
	 * width for scaling and as the saved width when the file has none.
	 */
	private int height = 0;
	
	/**加载时的画笔栈大小**/
	private int changeSize;
	
	/**画笔栈**/
	private UndoDrawBuffer undoBuffer = new UndoDrawBuffer();
	
	/**
	 * Only message 1, sent by the load task once decoding is done, has an effect.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			/** 加载完成 **/
			case 1:
				drawview.setDraw(undoBuffer);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Sets up the views, the popups and the initial pen state, then starts the load if an existing
	 * drawing is being edited.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawlayout);
		drawview = (DrawView) findViewById(R.id.drawview);
		
		drawButtonBar = (LinearLayout)findViewById(R.id.drawButtonBar);
		
		eraserImage = (ImageView)findViewById(R.id.eraserImage);
		eraserImage.setOnClickListener(this);
		
		colorImage = (ImageView)findViewById(R.id.colorImage);
		colorImage.setOnClickListener(this);
		
		width = getResources().getDisplayMetrics().widthPixels;
		height = getResources().getDisplayMetrics().heightPixels;
		
		findViewById(R.id.deleteImage).setOnClickListener(this);
		
		sizeImage = (ImageView)findViewById(R.id.paintSizeImage);
		sizeImage.setOnClickListener(this);
		
		/**颜色popupwindow**/
		View contentView = getLayoutInflater().inflate(R.layout.colorpopuplayou, null);
		colorPopupWindow = new PopupWindow(contentView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		colorPopupWindow.setAnimationStyle(R.style.AnimationPopup);
		
		for (int i = 0; i < colorButton.length; i++) {
			contentView.findViewById(colorButton[i]).setOnClickListener(this);
			// The toolbar icon starts at the color the view already holds. setColorPenImage also
			// makes the view save its pen size and color.
			if(drawview.getPenColorIndex() == i){
				setColorPenImage(DrawPenConstants.colorImages[i]);
			}
		}
		
		contentSizeView = getLayoutInflater().inflate(R.layout.paintsizepopuplayout, null);
		sizePopupWindow = new PopupWindow(contentSizeView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		sizePopupWindow.setAnimationStyle(R.style.AnimationPopup);
		
		for (int i = 0; i < sizeImages.length; i++) {
			contentSizeView.findViewById(sizeImages[i]).setOnClickListener(this);
		}
		
		penSeekBar = (SeekBar) contentSizeView.findViewById(R.id.penSeekBar);
		penSeekBar.setOnSeekBarChangeListener(this);
		// The seek bar starts at the view's size index. onProgressChanged is empty, so this does
		// not change the pen.
		penSeekBar.setProgress(drawview.getSizeIndex());
		
		/**ID**/
		long _id = getIntent().getLongExtra("_id", 0);
		note = MaiKuStorageV2.getNoteBy_ID(_id);
		att_id = getIntent().getLongExtra("att_id", 0);
		// A missing "att_id" extra reads as 0, which means a new, empty drawing with no load.
		isEdit = att_id != 0;
		if(isEdit){
			String path = getIntent().getStringExtra("path");
			file = new File(path);
			/**显示对话框**/
			showDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			new DrawNoteLoadTask().execute();
		}
	}
	
	/**
	 * 解析数据文件
	 * @param file
	 */
	private void decodePenFile(File file){
		// Only the first line is read. It must be a JSON array of strokes, colors, sizes and an
		// optional [width, height], where entry i of the colors and sizes belongs to stroke i. An
		// empty line leaves undoBuffer and changeSize untouched. A parse failure is logged and
		// ends decoding; strokes pushed before it stay in undoBuffer, but addAllUndoBuffer is not
		// reached.
		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new FileReader(file));
			String penData = fileReader.readLine();
			if(StringUtil.isEmpty(penData)){
				
			}else{
				JSONArray jsonArray = new JSONArray(penData);
				undoBuffer.clear();
				
				/**路径**/
				JSONArray mJsonPaths = new JSONArray(jsonArray.get(0).toString());
				/**画笔颜色0-1**/
				JSONArray mJsonPaintColor = new JSONArray(jsonArray.get(1).toString());
				/**画笔粗细**/
				JSONArray mJsonPaintSize = new JSONArray(jsonArray.get(2).toString());
				/**画布大小**/
				int oldWidth = width;
				int oldHeight = height;
				/** 画布大小可缺省 **/
				try {
					// If the file has no fourth element, get throws, the empty catch swallows it,
					// and oldWidth stays equal to width, so the zoom is 1.
					JSONArray mJsonCanvas = new JSONArray(jsonArray.get(3).toString());
					if(mJsonCanvas != null){
						oldWidth = mJsonCanvas.getInt(0);
						oldHeight = mJsonCanvas.getInt(1);
					}
				} catch (Exception e) {}
				// The zoom is the current width over the saved one: saved at 1080 and shown at 720
				// gives 0.667, saved at 480 and shown at 720 gives 1.5. Height is not used.
				float pointZoom = (float)width /(float) oldWidth;
				// Each stroke is a list of segments, and each segment is a list of [x, y] pairs
				// stored as strings. x and y are scaled by the same zoom, and every point is also
				// kept in mPoint so it can be saved again.
				for (int i = 0; i < mJsonPaths.length(); i++) {
					
					Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					mCurrentPaint.setStyle(Paint.Style.STROKE);
					mCurrentPaint.setStrokeCap(Paint.Cap.ROUND);
					/**路径**/
					Path mCurrentPath = new Path();
					
					/**一个路径**/
					JSONArray  mPathArray = new JSONArray(mJsonPaths.get(i).toString());
					List<Point> mPoint = new ArrayList<Point>();
					for (int j = 0; j < mPathArray.length(); j++) {
						JSONArray pointJsonArray = new JSONArray(mPathArray.get(j).toString());
						
						// j2 restarts at 0 for every segment, so each segment opens a new subpath
						// with moveTo. Two segments of one stroke are not joined.
						for (int j2 = 0; j2 < pointJsonArray.length(); j2++) {
							JSONArray PointXJsonArray = new JSONArray(pointJsonArray.get(j2).toString());
							if(j2 == 0){
								float x = Float.parseFloat(PointXJsonArray.get(0).toString()) * pointZoom;
								float y = Float.parseFloat(PointXJsonArray.get(1).toString()) * pointZoom;
								mPoint.add(new Point(x,y));
								mCurrentPath.moveTo(x, y);
							}else{
								float x = Float.parseFloat(PointXJsonArray.get(0).toString()) * pointZoom;
								float y = Float.parseFloat(PointXJsonArray.get(1).toString()) * pointZoom;
								mPoint.add(new Point(x,y));
								mCurrentPath.lineTo(x, y);
							}
						}
						
		            }
					
					JSONArray mJsonColorArray =  new JSONArray(mJsonPaintColor.get(i).toString());
					
					float red = Float.parseFloat(mJsonColorArray.get(0).toString());
					float green = Float.parseFloat(mJsonColorArray.get(1).toString());
					float blue = Float.parseFloat(mJsonColorArray.get(2).toString());
					// Channels are stored as fractions from 0 to 1, and the cast truncates: 0.5
					// gives 127, 1.0 gives 255.
					int paintColor = Color.rgb((int)(red*255), (int)(green*255), (int)(blue*255));
					
					float penSize = Float.parseFloat(mJsonPaintSize.getString(i));
					
					// -1 is the int value of opaque white: [1, 1, 1] gives rgb(255, 255, 255) =
					// 0xFFFFFFFF = -1. Such strokes are rebuilt as eraser strokes: a fresh paint
					// without anti-aliasing or round caps, transparent, in CLEAR mode and at the
					// eraser dimension width. The stored size and the -1 color still go into the
					// UndoDraw.
					if(paintColor == -1){
						/** 获取橡皮擦大小 **/
						float mEraserWidth = getResources().getDimension(R.dimen.eraser_size);

						/** 清空paints **/
						mCurrentPaint = new Paint();

						/** 设置透明颜色 **/
						mCurrentPaint.setColor(Color.TRANSPARENT);

						/** 设置粗细大小 **/
						mCurrentPaint.setStrokeWidth(mEraserWidth);
						mCurrentPaint.setStyle(Paint.Style.STROKE);

						/** 清除模式 **/
						mCurrentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

					}
					/** 加入到缓存栈 **/
					UndoDraw undoDraw = new UndoDraw(mCurrentPath, mCurrentPaint, penSize,paintColor);
					undoDraw.setDrawPoints(mPoint);
					undoBuffer.push(undoDraw);
				}
				// The stroke count right after loading is the baseline that isChange compares
				// against.
				changeSize = undoBuffer.size();
				drawview.addAllUndoBuffer(undoBuffer);
			}
		} catch (Exception e) {
			Log.e("Exception", "Exception", e);
		}finally{
			if(fileReader != null){
				try {
					fileReader.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * 通过颜色索引初始化画笔颜色
	 * @param i
	 */
	private void indexByColorValue(int i){
		// Any index outside 0 to 5 falls back to dark.
		switch (i) {
		case 0:
			purple();
			break;
		case 1:
			red();
			break;
		case 2:
			dark();
			break;
		case 3:
			blue();
			break;
		case 4:
			green();
			break;
		case 5:
			yellow();
			break;
		default:
			dark();
			break;
		}
	}
	
	/**获取对话框**/
	protected Dialog onCreateDialog(int id) {

		ProgressDialog dialog;
		// Only the load dialog is built here; other ids go to the default handling.
		if (id == DrawPenConstants.DIALOG_LOAD_NOTE) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			return dialog;
		} else {

			return super.onCreateDialog(id);
		}
	}
	
	public void onClick(View v) {
		// One listener serves the toolbar buttons and the buttons in both popups.
		switch (v.getId()) {
		case R.id.purpleImage:
			purple();
			break;
		case R.id.redImage:
			red();
			break;
		case R.id.darkImage:
			dark();
			break;
		case R.id.blueImage:
			blue();
			break;
		case R.id.greenImage:
			green();
			break;
		case R.id.yellowImage:
			yellow();
			break;
		case R.id.colorImage:
			color();
			break;
		case R.id.paintSizeImage:
			size();
			break;
		case R.id.eraserImage:
			eraser();
			break;
		case R.id.deleteImage:
			undo();
			break;
		case R.id.smallerImage:
			smallestSize();
			break;
		case R.id.biggerImage:
			biggestSize();
			break;
		}
	}
	
	public void saveCurrentBitMap(String p){
		drawview.saveCurrentBitMap(p);
	}
	
	private void biggestSize(){
		// The view and the seek bar are set together so the slider shows the pen's size.
		// setProgress alone would not reach the pen, because onProgressChanged does nothing.
		drawview.setPenSize(9);
		penSeekBar.setProgress(9);
	}
	
	private void smallestSize(){
		drawview.setPenSize(0);
		penSeekBar.setProgress(0);
	}

//	紫色
	private void purple(){
		// dissmissColor runs first and also turns the eraser off, so picking any color returns to
		// pen mode. The other five color methods follow the same steps with their own index, color
		// and icon.
		dissmissColor();
		drawview.setPenColorIndex(0);
		drawview.setPenColor(getResources().getColor(R.color.purple_pen));
		setColorPenImage(R.drawable.draw_pen_purple);
	}
//	蓝色
	private void blue(){
		dissmissColor();
		drawview.setPenColorIndex(3);
		drawview.setPenColor(getResources().getColor(R.color.blue_pen));
		setColorPenImage(R.drawable.draw_pen_blue);
	}
//	绿色
	private void green(){
		dissmissColor();
		drawview.setPenColorIndex(4);
		drawview.setPenColor(getResources().getColor(R.color.green_pen));
		setColorPenImage(R.drawable.draw_pen_green);
	}
//	深黑色
	private void dark(){
		dissmissColor();
		drawview.setPenColorIndex(2);
		drawview.setPenColor(getResources().getColor(R.color.dark_pen));
		setColorPenImage(R.drawable.draw_pen_dark);
	}
//	黄色
	private void yellow(){
		dissmissColor();
		drawview.setPenColorIndex(5);
		drawview.setPenColor(getResources().getColor(R.color.yellow_pen));
		setColorPenImage(R.drawable.draw_pen_yellow);
	}
//	红色
	private void red(){
		dissmissColor();
		drawview.setPenColorIndex(1);
		drawview.setPenColor(getResources().getColor(R.color.red_pen));
		setColorPenImage(R.drawable.draw_pen_red);
	}
	
	/**橡皮擦**/
	private void eraser(){
		// The icon is chosen from the state read back after the toggle, so it matches what the
		// view reports.
		drawview.setEraserMode(!drawview.isEraserMode());
		if(drawview.isEraserMode()){
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		}else{
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}
	}

	/** 画笔大小 **/
	private void size() {
		// Closes the color popup first, so at most one popup is open. Both branches need a parent
		// activity that is not finishing; without a parent, the popup is neither shown nor
		// dismissed here. It is anchored at the bottom-left of drawMain and raised by the button
		// bar's height.
		dissmissColor();
		if (sizePopupWindow != null && sizePopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			sizePopupWindow.dismiss();
		} else if (sizePopupWindow != null && !sizePopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			sizePopupWindow.showAtLocation(
					(View) findViewById(R.id.drawMain),
					Gravity.BOTTOM | Gravity.LEFT, 0, drawButtonBar.getHeight());
		}
	}

	private void setColorPenImage(int drawableId) {
		colorImage.setImageResource(drawableId);
		// Every icon change also makes the view save the current pen size and color.
		drawview.savePenSizeColor();
	}

	/**颜色**/
	private void color(){
		// Mirrors size(): it closes the size popup, then toggles the color popup under the same
		// parent checks.
		dissmissSize();
		if (colorPopupWindow != null && colorPopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			colorPopupWindow.dismiss();
		} else if (colorPopupWindow != null && !colorPopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			colorPopupWindow.showAtLocation(
			(View) findViewById(R.id.drawMain),
			Gravity.BOTTOM | Gravity.LEFT, 0, drawButtonBar.getHeight());
		}
	}
	
	/** 收起颜色 **/
	private void dissmissColor() {
		// The eraser was just switched off, so this check always picks the inactive icon.
		drawview.setEraserMode(false);
		if(drawview.isEraserMode()){
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		}else{
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}

		if (colorPopupWindow != null && colorPopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			colorPopupWindow.dismiss();
		}
	}

	/** 收起大小 **/
	private void dissmissSize() {
		// Like dissmissColor, this turns the eraser off and resets its icon before closing its own
		// popup.
		drawview.setEraserMode(false);
		if(drawview.isEraserMode()){
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		}else{
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}

		if (sizePopupWindow != null && sizePopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			sizePopupWindow.dismiss();
		}

	}

	protected void onPause() {
		// Because of the else-if, at most one popup is dismissed, and the color popup is checked
		// first.
		if (colorPopupWindow != null && colorPopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			colorPopupWindow.dismiss();
		}else if (sizePopupWindow != null && sizePopupWindow.isShowing()
				&& !isFinishing() && getParent() != null
				&& !getParent().isFinishing()) {
			sizePopupWindow.dismiss();
		}
		super.onPause();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when it closes a popup. With no popup open it returns false
		// without calling super. All other keys go to super.
		boolean isconsum = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (colorPopupWindow != null && colorPopupWindow.isShowing()
					&& !isFinishing() && getParent() != null
					&& !getParent().isFinishing()) {
				colorPopupWindow.dismiss();
				isconsum = true;
			} else if (sizePopupWindow != null && sizePopupWindow.isShowing()
					&& !isFinishing() && getParent() != null
					&& !getParent().isFinishing()) {
				sizePopupWindow.dismiss();
				isconsum = true;
			}
			break;
		default:
			isconsum = super.onKeyDown(keyCode, event);
			break;
		}
		return isconsum;
	}

	/**
	 * 上一步
	 */
	private void undo() {
		// After undo, the color is reapplied from the index the view now reports, so the pen color
		// and toolbar icon follow it. indexByColorValue calls dissmissColor again along the way.
		dissmissColor();
		dissmissSize();
		drawview.setEraserMode(false);
		drawview.undo();
		indexByColorValue(drawview.getPenColorIndex());
		
	}

	/**
	 * 是否改变
	 * @return
	 */
	public boolean isChange() {
		// When editing, a change means a different stroke count: 5 strokes loaded and 1 added
		// gives 6, which differs from 5, so true. When not editing, any stroke at all counts as a
		// change.
		if (file != null && file.exists()) {
			int size = drawview.undoSize();
			if (changeSize == size) {
				return false;
			} else {
				return true;
			}
		} else {
			if (drawview.undoSize() > 0) {
				return true;
			} else {
				return false;
			}
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The pen size changes only when the drag ends, and the view then saves it.
		int size = seekBar.getProgress();
		drawview.setPenSize(size);
		drawview.savePenSizeColor();
	}
	
	public String saveDraw(){
		String filePath = null;
		try {
			// The image is taken from the view's drawing cache, so it shows what the view
			// currently renders.
			drawview.buildDrawingCache();
			Bitmap b = drawview.getDrawingCache();
			// One timestamp names both outputs: 1000 gives scrawl_1000.jpg and scrawl_1000.scrawl.
			long pen_part_name = System.currentTimeMillis();

			String pngFilePath = null;
			if (isEdit) {
				// Here file is still the field, because the local declared below is not yet in
				// scope. "/a/scrawl_5.scrawl" becomes "/a/scrawl_5.jpg", the old image's name.
				pngFilePath = file.getPath()
						.substring(
								0,
								file.getPath().length()
								- ".scrawl"
								.length())
								+ ".jpg";
			}
			File file = null;
			if (isEdit) {
				file = new File(pngFilePath);
			} else {
				file = IOUtil.getExternalFile("maiku/temp/"
						+ "scrawl_" + pen_part_name
						+ ".jpg");
			}

			try {
				/** 删除以前的 **/
				if (isEdit) {
					// Removes this note's attachment whose name matches the old image file.
					MaiKuStorageV2.deleteAttachByStatus(
							MaiKuStorageV2.getAttachByNote_idAndName(
									file.getName(), note.get_ID()), false);
				}
				// Edited or not, the new image always goes to a fresh temp file under the new
				// timestamp.
				file = IOUtil.getExternalFile("maiku/temp/"
						+ "scrawl_" + pen_part_name
						+ ".jpg");
				IOUtil.makeLocalDir("maiku/temp/");
				file.createNewFile();
				FileOutputStream outFile = new FileOutputStream(file);

				// The bitmap is encoded as PNG, for which Android ignores the 90 quality value.
				b.compress(Bitmap.CompressFormat.PNG, 90, outFile);

				outFile.close(); // 关闭当前输出流
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The image is added with 0 here, and the stroke file is added with 1 below.
			IOUtil.addFileToAttachFileList(note, file, 0);
			
			String penFile = "maiku/temp/" + "scrawl_" + pen_part_name
					+ ".scrawl";
			// The caller gets the bare stroke file name, not the temp path. It gets null if an
			// exception occurs before this point.
			filePath = "scrawl_" + pen_part_name
					+ ".scrawl";
			File jsonfile = IOUtil.getExternalFile(penFile);
			/** 删除以前的 **/
			if (isEdit) {
				MaiKuStorageV2.deleteAttachByStatus(attachFile, false);
			}
			// The file is created first because saveEncodePenFile writes only to a file that
			// already exists.
			jsonfile.createNewFile();
			saveEncodePenFile(jsonfile);
			IOUtil.addFileToAttachFileList(note, jsonfile, 1);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception", e);
		}
		return filePath;
	}
	
	/**
	 * 保存坐标文件
	 * @param file
	 */
	private void saveEncodePenFile(File file){
		// Writes the layout decodePenFile reads: strokes, colors, sizes, then [view width, view
		// height]. Each stroke becomes a single segment [[points]], so it reloads with one moveTo.
		// Null strokes are skipped in all three passes, which keeps index i aligned across the
		// arrays. Any exception is swallowed.
		if(file != null && file.exists()){
			try {
				BufferedOutputStream zos = new BufferedOutputStream(new FileOutputStream(file));

				/**画笔栈**/
				ArrayList<UndoDraw> mBuffer = drawview.getUndoBuffer().getList();
				
				JSONArray allJSONArray = new JSONArray();
				/**路径**/
				JSONArray pathsJSONArray = new JSONArray();
				/**一条路径**/
				JSONArray pathJSONArray = null;
				/**路径上面的点**/
				JSONArray pointJSONArray = null;
				
				for(UndoDraw path : mBuffer){
					if(path != null){
						pathJSONArray  = new JSONArray();
						for(Point point :path.getDrawPoints()){
							pointJSONArray = new JSONArray();
							pointJSONArray.put(String.valueOf(point.getX()));
							pointJSONArray.put(String.valueOf(point.getY()));
							pathJSONArray.put(pointJSONArray);
						}
						pathsJSONArray.put(new JSONArray().put(pathJSONArray));
					}
				}
				
				allJSONArray.put(pathsJSONArray);
				
				pathsJSONArray = new JSONArray();
				for(UndoDraw path : mBuffer){
					if(path != null){
						pathJSONArray = new JSONArray();
						
						/**画笔颜色值-数组形式**/
						float red = ((float) Color.red(path.getPenColor())) / 255;
						float green = ((float) Color.green(path.getPenColor()))/ 255;
						float blue = ((float) Color.blue(path.getPenColor())) / 255;
						pathJSONArray.put(String.valueOf(red));
						pathJSONArray.put(String.valueOf(green));
						pathJSONArray.put(String.valueOf(blue));
						pathsJSONArray.put(pathJSONArray);
					}
				}
				allJSONArray.put(pathsJSONArray);
				
				pathsJSONArray = new JSONArray();
				for(UndoDraw path : mBuffer){
					if(path != null){
						/**画笔大小**/
						pathsJSONArray.put((int)path.getPenSize());
					}
				}
				allJSONArray.put(pathsJSONArray);
				
				pathJSONArray = new JSONArray();
				/** 画布宽和高**/
				pathJSONArray.put(drawview.getWidth());
				pathJSONArray.put(drawview.getHeight());
				allJSONArray.put(pathJSONArray);
				
				String content = allJSONArray.toString();
				
				if(!StringUtil.isEmpty(content)){
					byte [] buffer = content.getBytes();
					zos.write(buffer, 0, buffer.length);
				}
				zos.close();
			} catch (Exception e) {
			}

		}
	}
	
	protected void onStop() {
		super.onStop();
		// The pen size and color are saved each time the activity stops.
		drawview.savePenSizeColor();
	}
	
	public void savePenSizeColor(){
		drawview.savePenSizeColor();
	}
	
	/**
	 * 加载文件
	 *
	 */
	private class DrawNoteLoadTask extends UserTask<String, Void, String>{

		@Override
		public String doInBackground(final String... params) {
			// The attachment record is loaded before decoding so saveDraw can delete it later.
			if (isEdit){
				attachFile = MaiKuStorageV2.getAttachFileBy_id(att_id);
			}
			decodePenFile(file);
			return null;
		}

		@Override
		public void onPostExecute(final String result) {
			// Removes the dialog, then asks mHandler to put the decoded buffer into the view.
			removeDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			MessageHandlerUtil.sendMessageToHandler(mHandler, 1);
		}
	}
	
}
