/*
 * Turns an EditText into a handwriting pad: finger strokes are stamped as a tinted, resizable
 * particle bitmap onto an off-screen ink bitmap, which onDraw paints beneath the text. When a
 * stroke ends, a runnable delayed by one second shrinks the ink into a thumbnail, inserts it at
 * the cursor as an ImageSpan and wipes the ink. A new touch-down within that second cancels the
 * runnable, so consecutive strokes land in one thumbnail. Pen size and colour indices are stored
 * in the default shared preferences and read back in init. The other public methods insert
 * newlines, spaces or images at the cursor, optionally refusing when the cursor would pass the
 * content height; they also delete the character before the cursor, save the view as a PNG, or
 * draw an image file into the ink.
 */
package com.quararex.inote.lenovo.activity.drawpen.pen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.drawpen.DrawPenConstants;
import com.quararex.inote.lenovo.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

public class PenEditText extends EditText {
	private SharedPreferences mSharedPref;

	private Paint mPenPainter;
	private Paint mEraserPainter;
	private Canvas mCanvas;
	/**
	 * Off-screen ink layer that strokes are stamped into through mCanvas; it is replaced on every
	 * size change and by clear(), and drawn at 0,0 before the text in onDraw.
	 */
	private Bitmap mBitmap;

	private Canvas mBackgroundCanvas;
	private Bitmap mBackgroundBitmap;

	private Paint mPagePainter;
    /**
     * Display width and height, refreshed in drawPageGridOrLines; width/10 becomes the pixel text
     * size of inserted newlines and spaces.
     */
    int width = 0;
    int height = 0;
    int pass = 0;
    
	/**
	 * Scale factors for the particle bitmap, indexed by the size index 0..9; index 2 (0.6) is the
	 * default. An index outside 0..9 throws in init and setPenSize.
	 */
	private float[] pensSize = new float[10];
	private int penSizeIndex = 2;
	private int penColorIndex = 2;
	private float penSize;
	private boolean mUnsaved = false;
	private boolean isChange = false;
	/**
	 * True from a touch-down until that ink is turned into a thumbnail or discarded; deletePen and
	 * onPreExecute use it to tell whether uncommitted ink exists.
	 */
	private boolean startWriting = false;

	/**
	 * pointBitmap keeps the untouched particle image so every resize starts from it;
	 * pointPenBitmap is the scaled and tinted copy actually stamped along strokes.
	 */
	private Bitmap pointBitmap;
	private Bitmap pointPenBitmap;
	private float firstX;
	private float firstY;
	private long firstTime;
	private int penColor;
	private int perWidth;
	private int perHeight;
	  Paint pointPaint;

	public PenEditText(Context context) {
		super(context, null);
		  // Created before init because init configures this paint.
		  pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		init(context);
	}

	public PenEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		  pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		init(context);
	}

	public PenEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		  pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		init(context);
	}

	/**
	 * 保存手写笔大小和颜色
	 */
	public void savePenSizeColor(){
		// commit() writes synchronously; init reads the same keys back with a default index of 2.
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt("HandWritingPenSize", penSizeIndex);
		editor.putInt("HandWritingPenColor", penColorIndex);
		editor.commit();
	}
	
	/**
	 * Commits the ink as a thumbnail; posted one second after a touch-up and removed by the next
	 * touch-down, by deletePen or by onPreExecute.
	 */
	private Runnable addThumbRunnable=new Runnable(){

		@Override
		public void run() {
			addThumb();
		}};
		
	/**
	 * Created without a Looper argument, so it runs the thumbnail runnable on the thread that
	 * constructed the view.
	 */
	private Handler mHandler = new Handler();

	/**
	 * 初始化操作
	 */
	private void init(Context context) {
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPagePainter = new Paint();
		mPagePainter.setAntiAlias(true);
		mPagePainter.setColor(getResources().getColor(R.color.white));
		mPenPainter = new Paint();

		pensSize[0] = 0.4f;
		pensSize[1] = 0.5f;
		pensSize[2] = 0.6f;
		pensSize[3] = 0.7f;
		pensSize[4] = 0.8f;
		pensSize[5] = 0.9f;
		pensSize[6] = 1f;
		pensSize[7] = 1.1f;
		pensSize[8] = 1.2f;
		pensSize[9] = 1.3f;

		// Both stored indices must stay within pensSize and DrawPenConstants.pensColor, or the
		// lookups below throw.
		penSizeIndex = mSharedPref.getInt("HandWritingPenSize", 2);
		penColorIndex = mSharedPref.getInt("HandWritingPenColor", 2);
		penSize = pensSize[penSizeIndex];
		int color = getResources().getColor(DrawPenConstants.pensColor[penColorIndex]);

		mPenPainter.setStrokeCap(Paint.Cap.ROUND);
		mPenPainter.setStrokeWidth(penSize);
		mPenPainter.setStyle(Paint.Style.STROKE);
		mPenPainter.setAntiAlias(true);

		mPenPainter.setFilterBitmap(true);

		float mEraserWidth = getResources().getDimension(
				R.dimen.eraser_size);

		mEraserPainter = new Paint();

		mEraserPainter.setColor(Color.TRANSPARENT);
		mEraserPainter.setStrokeWidth(mEraserWidth);
		mEraserPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		pointBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.particle);
		pointPenBitmap = pointBitmap;

		pointPaint.setFilterBitmap(true);
		pointPaint.setAntiAlias(true);
		pointPaint.setStrokeWidth(penSize);
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStyle(Paint.Style.STROKE);
		pointPaint.setDither(false);
		// DARKEN keeps the darker colour where a new dab overlaps ink already on the canvas.
		pointPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

		perWidth = pointBitmap.getWidth() / 2;
		perHeight = pointBitmap.getHeight() / 2;

		// Order matters: the tint is recorded in penColor here, and setPenSize then rebuilds
		// pointPenBitmap from the untouched particle at the chosen scale and reapplies that tint.
		setColorBitmap(color);
		setPenSize(penSizeIndex);
	}

	/**
	 * 颜色设置
	 * @param index
	 */
	public void setPenColorIndex(int index){
		// Only records the index that savePenSizeColor persists; the stamped colour changes
		// through setColorBitmap.
		penColorIndex = index;
	}
	
	public int getPenColorIndex(){
		return penColorIndex;
	}
	
	/**
	 * 删除操作
	 */
	public void deletePen(){
		// While ink is pending, delete throws that ink away and cancels its thumbnail; otherwise
		// it acts as a backspace on the character before the cursor, doing nothing at position 0
		// or on empty text.
		if (startWriting) {
			startWriting = false;
			clear();
			mHandler.removeCallbacks(addThumbRunnable);
		} else {
			if (!StringUtil.isEmpty(getText().toString()) && getEditTextCursorIndex() > 0) {
				getText().delete(getEditTextCursorIndex() - 1, getEditTextCursorIndex());
			}
		}
	}
	
	private int getEditTextCursorIndex(){
		return this.getSelectionStart();
	}
	
	/**
	 * 回车换行
	 */
	public void enterLine(boolean isMeasuring){
		if(isMeasuring){
			int[] locatcionTop = new int[2];
			this.getLocationOnScreen(locatcionTop);
			
			// The cursor's layout y, offset by the view's top on screen, is compared with the
			// content height (height minus vertical padding). getCursorY returns -1 before a
			// layout exists, which lets the insert proceed.
			float y= locatcionTop[1]+getCursorY();
			if (y<(this.getHeight()-this.getPaddingTop()-this.getPaddingBottom())||!isMeasuring) {
				SpannableString mSpan1 = new SpannableString("\n");
				int start = this.getSelectionStart();
				// The span sets the newline's text size to width/10 pixels, e.g. 108 on a
				// 1080-pixel-wide display.
				mSpan1.setSpan(new TextAppearanceSpan("\n", 0,
						width/10, null, null), mSpan1.length() - 1, mSpan1.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Editable et = this.getText();
				et.insert(start, mSpan1);
				// setText re-applies the same Editable; the cursor is then placed just past the
				// inserted character.
				this.setText(et);
				this.setSelection(mSpan1.length() + start);
				
				// The check is repeated after inserting: if the cursor now lies past the limit,
				// the character just inserted, the one before the cursor, is removed again and the
				// page-full tip is shown.
				y= locatcionTop[1]+getCursorY();
				if (y>=(this.getHeight()-this.getPaddingTop()-this.getPaddingBottom())) {
					getText().delete(getEditTextCursorIndex() - 1, getEditTextCursorIndex());
					Toast.makeText(getContext(), getContext().getString(R.string.handwrite_full_tip), Toast.LENGTH_SHORT).show();
				}
			} else if(isMeasuring){
				Toast.makeText(getContext(), getContext().getString(R.string.handwrite_full_tip), Toast.LENGTH_SHORT).show();
			}
		} else{
			// Without measuring, the newline is inserted with no room check.
			SpannableString mSpan1 = new SpannableString("\n");
			int start = this.getSelectionStart();
			mSpan1.setSpan(new TextAppearanceSpan("\n", 0,
					width/10, null, null), mSpan1.length() - 1, mSpan1.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Editable et = this.getText();
			et.insert(start, mSpan1);
			this.setText(et);
			this.setSelection(mSpan1.length() + start);
			
		}
	}

	/**
	 * 插入空格
	 */
	
	public void spaceLine(boolean isMeasuring){
		// Same flow as enterLine with a single space: unchecked insert when not measuring,
		// otherwise insert, re-measure and roll back if the cursor passes the content height.
		if(!isMeasuring){
			SpannableString mSpan1 = new SpannableString(" ");
			int start = this.getSelectionStart();
			mSpan1.setSpan(new TextAppearanceSpan(" ", 0,
					width/10, null, null), mSpan1.length() - 1, mSpan1.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Editable et = this.getText();
			et.insert(start, mSpan1);
			this.setText(et);
			this.setSelection(mSpan1.length() + start);
		} else{
			int[] locatcionTop = new int[2];
			this.getLocationOnScreen(locatcionTop);
			float y= locatcionTop[1]+getCursorY();
			if(y<(this.getHeight()-this.getPaddingTop()-this.getPaddingBottom())){ //比较开始y坐标
				SpannableString mSpan1 = new SpannableString(" ");
				int start = this.getSelectionStart();
				mSpan1.setSpan(new TextAppearanceSpan(" ", 0,
						width/10, null, null), mSpan1.length() - 1, mSpan1.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Editable et = this.getText();
				et.insert(start, mSpan1);
				this.setText(et);
				this.setSelection(mSpan1.length() + start);
				
				y=locatcionTop[1]+getCursorY();
				if (y>=(this.getHeight()-this.getPaddingTop()-this.getPaddingBottom())) {
					getText().delete(getEditTextCursorIndex() - 1, getEditTextCursorIndex());
					Toast.makeText(getContext(), getContext().getString(R.string.handwrite_full_tip), Toast.LENGTH_SHORT).show();
				}
			}
			else{
				Toast.makeText(getContext(), getContext().getString(R.string.handwrite_full_tip), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 保存当前值图片
	 */
	public void saveCurrentBitMap(String filename) {
		FileOutputStream out;
		try {
			// The cursor is hidden while the drawing cache is built so it is not captured. The
			// file is opened before the cache is read, so it is created even when no cache is
			// available; any failure is only logged.
			this.setCursorVisible(false);
			out = new FileOutputStream(new File(filename));
			this.buildDrawingCache();
			Bitmap mBitmap = this.getDrawingCache();
			if (mBitmap != null) {
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.close();
			this.setCursorVisible(true);
		} catch (Exception e) {
			Log.e("saveCurrentBitMap", "saveCurrentBitMap", e);
			e.printStackTrace();
		}
	}

	/**
	 * 获取EditText光标所在的位置Y
	 */
	public float getCursorY() {
		// Returns the top of the cursor's line in layout coordinates: the ascent is negative, so
		// baseline 40 with ascent -30 gives 10. Any exception, such as a missing layout before the
		// first layout pass, yields -1.
		float ret = -1;
		try {
			int pos = this.getSelectionStart(); // 通过EditText对象获取光标所在位置
			Layout layout = this.getLayout(); // 获取文本布局
			int line = layout.getLineForOffset(pos); // 获取光标所在行数
			int ascent = layout.getLineAscent(line); // 获取该行上坐标
			int baseline = layout.getLineBaseline(line); // 获取该行基线坐标
			ret = baseline + ascent; // 获取光标Y坐标
		} catch (Exception e) {
			Log.d("getCursorX", e.toString());			
		}
		return ret;
	}

	/**
	 * 添加图片
	 */
	public void addImage(Bitmap thumbnailBitmap,boolean isMeasuring) {
		if(!isMeasuring){
			if (thumbnailBitmap != null) {
				// A one-character placeholder carries the ImageSpan, so the thumbnail occupies one
				// character and a single backspace removes it.
				SpannableString mSpan1 = new SpannableString("1");
				int start = this.getSelectionStart();
				mSpan1.setSpan(new ImageSpan(thumbnailBitmap), mSpan1.length() - 1,
									mSpan1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				Editable et = this.getText();
				et.insert(start, mSpan1);
				this.setText(et);
				this.setSelection(mSpan1.length() + start);
			}
		}
		else{
			int[] locatcionTop = new int[2];
			this.getLocationOnScreen(locatcionTop);
			float y= locatcionTop[1]+getCursorY();
			if(y<(this.getHeight()-this.getPaddingTop()-this.getPaddingBottom())){ //比较开始y坐标
				// When measuring, a null bitmap inserts nothing, yet the page-full tip is still
				// shown if the cursor is already past the limit.
				if (thumbnailBitmap != null) {
					SpannableString mSpan1 = new SpannableString("1");
					int start = this.getSelectionStart();
					mSpan1.setSpan(new ImageSpan(thumbnailBitmap), mSpan1.length() - 1,
										mSpan1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Editable et = this.getText();
					et.insert(start, mSpan1);
					this.setText(et);
					this.setSelection(mSpan1.length() + start);
					
					y=locatcionTop[1]+getCursorY();
					if (y>=(this.getHeight()-this.getPaddingTop()-this.getPaddingBottom())) {
						getText().delete(getEditTextCursorIndex() - 1, getEditTextCursorIndex());
						Toast.makeText(getContext(), getContext().getString(R.string.handwrite_full_tip), Toast.LENGTH_SHORT).show();
					}
				}
			} else{
				Toast.makeText(getContext(), getContext().getString(R.string.handwrite_full_tip), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Recolours every non-zero pixel of pointPenBitmap to the given colour, alpha included, and
	 * leaves zero pixels transparent. With colour 0 every pixel becomes 0, so later tints have
	 * nothing to recolour until penSize rebuilds from the particle. A zero-sized bitmap is kept as
	 * is.
	 */
	public void setColorBitmap(int color) {
		this.penColor = color;
		Bitmap resetBitmap = null;
		int[] allpixels = new int[pointPenBitmap.getWidth()
				* pointPenBitmap.getHeight()];
		pointPenBitmap.getPixels(allpixels, 0, pointPenBitmap.getWidth(), 0, 0,
				pointPenBitmap.getWidth(), pointPenBitmap.getHeight());
		for (int i = 0; i < pointPenBitmap.getHeight()
				* pointPenBitmap.getWidth(); i++) {
			if (allpixels[i] != 0) {
				allpixels[i] = color;
			}
		}
		
		if (pointPenBitmap.getWidth()>0&&pointPenBitmap.getHeight()>0) {
			resetBitmap = Bitmap.createBitmap(allpixels,
					pointPenBitmap.getWidth(), pointPenBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
		}
		
		if (resetBitmap != null && !resetBitmap.isRecycled()) {
			pointPenBitmap = resetBitmap;
		}
	}

	/**
	 * sizeIndex must be 0..9. The particle is rescaled from pointBitmap, not from the current pen
	 * bitmap, so repeated size changes do not compound.
	 */
	public void setPenSize(int sizeIndex) {
		this.penSizeIndex = sizeIndex;
		this.penSize = pensSize[penSizeIndex];
		penSize(pointBitmap, penSize);
	}
	
	public int getSizeIndex(){
		return penSizeIndex;
	}

	public void setPenColor(int penColor) {
		mPenPainter.setColor(penColor);
	}
	
	public void setCurrentPenColour (String penColourname) {
		 // A display name maps to a colour resource name, e.g. "Dark Blue" becomes dark_blue; when
		 // no such resource exists the identifier is 0 and nothing changes.
		 String colourIdentName = penColourname.toLowerCase().replace(" ","_");
		 int colourIdentifier = getResources().getIdentifier(colourIdentName, "color", getContext().getPackageName());
		 if(colourIdentifier !=0){
			 int penColour = getResources().getColor(colourIdentifier);
		  
			 SharedPreferences.Editor ed = PreferenceManager.
			   getDefaultSharedPreferences(getContext()).edit();
		  
			 ed.putInt("penColour", new Integer(penColour));
			 ed.commit();
		  
			 mPenPainter.setColor(penColour);
		    }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ink is drawn first so typed text and inserted thumbnails appear on top of it.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		super.onDraw(canvas);
	}
	
	/**
	 * Stroke thinning factor, reset to 1 on each touch-down and kept between 0.6 and 1 while
	 * moving.
	 */
	private float _scale = 1.0f;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event counts as a change, and super.onTouchEvent is never called, so the
		// EditText's own touch handling such as cursor placement does not run.
		isChange = true;
		final int action = event.getAction();
		float x;
		float y;

		float mCurX1;
		float mCurY1;
		float mCurX2;
		float mCurY2;
		long mEventTime;

		if (action == MotionEvent.ACTION_DOWN) {
			startWriting = true;
			firstX = event.getX();
			firstY = event.getY();
			// firstTime is only set here, so the speed below divides by time since the stroke
			// began, not since the previous sample.
			firstTime = event.getEventTime();

			// Cancelling the pending thumbnail lets a stroke started within a second join the
			// previous ones in one thumbnail.
			mHandler.removeCallbacks(addThumbRunnable);
			
			_scale = 1.0f;
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Without history, one segment runs from the last point to the current sample; with
			// history, one segment per historical sample is drawn.
			final int N = event.getHistorySize();
			if (N == 0) {
				mCurX1 = x = firstX;
				mCurY1 = y = firstY;
				mEventTime = event.getEventTime();
				mCurX2 = event.getX();
				mCurY2 = event.getY();

				float dx = mCurX2 - mCurX1;
				float dy = mCurY2 - mCurY1;
				double distance_heuristic = Math.sqrt(dx * dx + dy * dy);
				long btweenTime = mEventTime - (firstTime);
				// About one dab per pixel of distance, never fewer than six. For dx=3, dy=4 the
				// distance is 5, so 6 dabs are placed 0.5 and about 0.67 pixels apart, from the
				// start point up to but excluding the end, which starts the next segment.
				int pointCount = Math.max(6,
						(int) Math.ceil(distance_heuristic / 1));

				float _dx = dx / pointCount;
				float _dy = dy / pointCount;

				// 笔速越快，笔迹越细
				double kb= distance_heuristic / (double)btweenTime;
				// kb is pixels per millisecond. 10 px after 100 ms gives kb 0.1 and 0.01/kb 0.1,
				// so the 0.9 floor applies and _scale drops from 1 to 0.9; 1 px after 1000 ms
				// gives 10, capped at 1.8, and _scale is clamped back to 1. Each segment thins the
				// stroke by at most 10%, down to 0.6.
				float scale_delta = (float) Math.min(1.8,0.01/kb);

				_scale *= Math.max(0.9f, scale_delta);
				_scale = Math.min(1,_scale);

				_scale = Math.max(0.6f,_scale);
				Bitmap resetBitmap = null;
				if (pointPenBitmap != null
						&& !pointPenBitmap.isRecycled()) {

					int resetWidth = (int) (pointPenBitmap.getWidth()*_scale);
					int resetHeight = (int) (pointPenBitmap
							.getHeight()*_scale);
					// A factor that rounds a side to 0 falls back to the unscaled dab.
					if (resetWidth>0&&resetHeight>0) {
						resetBitmap = Bitmap.createScaledBitmap(
								pointPenBitmap, resetWidth,
								resetHeight, true);							
					}else {
						resetBitmap = pointPenBitmap;
					}
					
				}
				for (int z = 0; z < pointCount; z++) {
					x = mCurX1 + z * _dx;
					y = mCurY1 + z * _dy;

					if (resetBitmap != null
							&& !resetBitmap.isRecycled()) {
						// Each dab is centred on the interpolated point, shifted one more pixel up
						// and left.
						mCanvas.drawBitmap(resetBitmap, x
								- (resetBitmap.getWidth() / 2 + 1), y
								- (resetBitmap.getHeight() / 2 + 1),
								pointPaint);

					}
					invalidate();
				}
				// The end point becomes the start of the segment drawn for the next move event.
				firstX = mCurX2;
				firstY = mCurY2;
			} else {
				for (int i = 0; i < N; i++) {

					if (i == 0) {
						mCurX1 = firstX;
					} else {
						// Segments chain: segment i starts where segment i-1 ended, using pointer
						// 0's historical positions. The last historical sample, not the event's
						// current position, becomes the next start.
						mCurX1 = event.getHistoricalX(0, i - 1);
					}
					if (i == 0) {
						mCurY1 = firstY;
					} else {
						mCurY1 = event.getHistoricalY(0, i - 1);
					}

					mEventTime = event.getHistoricalEventTime(i);
					mCurX2 = event.getHistoricalX(0, i);
					mCurY2 = event.getHistoricalY(0, i);
					x = mCurX2;
					y = mCurY2;
					firstX = x;
					firstY = y;

					float dx = mCurX2 - mCurX1;
					float dy = mCurY2 - mCurY1;
					double distance_heuristic = Math.sqrt(dx * dx + dy * dy);
					long btweenTime = mEventTime - (firstTime);
					int pointCount = Math.max(6,
							(int) Math.ceil(distance_heuristic / 1));

					float _dx = dx / pointCount;
					float _dy = dy / pointCount;

					double kb= distance_heuristic / (double)btweenTime;
					float scale_delta = (float) Math.min(1.8,0.01/kb);

					_scale *= Math.max(0.9f, scale_delta);
					_scale = Math.min(1,_scale);

					_scale = Math.max(0.6f,_scale);
					Bitmap resetBitmap = null;
					if (pointPenBitmap != null
							&& !pointPenBitmap.isRecycled()) {

						int resetWidth = (int) (pointPenBitmap.getWidth()*_scale);
						int resetHeight = (int) (pointPenBitmap
								.getHeight()*_scale);
						if (resetWidth>0&&resetHeight>0) {
							resetBitmap = Bitmap.createScaledBitmap(
									pointPenBitmap, resetWidth,
									resetHeight, true);							
						}else {
							resetBitmap = pointPenBitmap;
						}
						
					}
					for (int z = 0; z < pointCount; z++) {
						x = mCurX1 + z * _dx;
						y = mCurY1 + z * _dy;

						if (resetBitmap != null
								&& !resetBitmap.isRecycled()) {
							mCanvas.drawBitmap(resetBitmap, x
									- (resetBitmap.getWidth() / 2 + 1), y
									- (resetBitmap.getHeight() / 2 + 1),
									pointPaint);

						}
						invalidate();
					}
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// Ink is committed one second after the finger lifts unless another touch-down cancels
			// it first.
			mHandler.postDelayed(addThumbRunnable, 1000);
		}
		mUnsaved = true;
		return true;
	}
	/**
	 * Commits pending ink at once instead of waiting for the delayed runnable, and hides the
	 * cursor in both cases.
	 */
	public void onPreExecute(){
		mHandler.removeCallbacks(addThumbRunnable);
		if (startWriting) {
			addImage(getThumbBitmap(),true); 
			clear();
			setCursorVisible(false);
			startWriting = false;
		} else{
			setCursorVisible(false);
		}
	}

	/**
	 * Inserts the shrunk ink with the room check, wipes the ink layer and shows the cursor again,
	 * ending the writing session.
	 */
	private void addThumb(){
		addImage(getThumbBitmap(),true);
		clear();
		setCursorVisible(true);
		startWriting = false;
	}
	
	/**
	 * Returns null when the ink layer is missing or recycled, which addImage treats as nothing to
	 * insert.
	 */
	private Bitmap getThumbBitmap(){
		if (mBitmap != null&&!mBitmap.isRecycled()) {
			return small(mBitmap);
		}
		return null;
	}
	
	/**
	 * 按比例缩放笔迹点图并重新着色
	 * @param bitmap
	 * @param scale
	 * @return 改变大小bitmap
	 */
	private Bitmap penSize(Bitmap bitmap, float scale) {
		// Example: a 40-pixel particle at factor 0.6 becomes 24 pixels; the result is then tinted
		// with the stored penColor.
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// create the bitmap
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		perWidth = resizeBmp.getWidth() / 2;
		perHeight = resizeBmp.getHeight() / 2;
		pointPenBitmap = resizeBmp;
		setColorBitmap(penColor);
		return resizeBmp;
	}
	/**
	 * 
	 * 将bitmap变成缩略图
	 * 
	 * @param bitmap
	 * 
	 * @return 改变大小bitmap
	 */

	private Bitmap small(Bitmap bitmap) {
		Matrix matrix = new Matrix();

		// The scale is 0.1 times the screen density: at density 2 a 1080×1500 ink layer becomes a
		// 216×300 thumbnail.
		float density = getResources().getDisplayMetrics().density;
		float deltaScale = 1f;
		matrix.postScale(0.1f * deltaScale * density, 0.1f * deltaScale * density);

		// create the bitmap
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return resizeBmp;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Every size change replaces the ink with a blank bitmap of the new size, so uncommitted
		// strokes are lost.
		createNewDrawingCanvasAndBitMap(w, h);
		drawPageGridOrLines(w, h);
	}

	public void clear() {
		// The canvas is recreated at its current size. If there is no bitmap yet, the view's size
		// is used, and nothing is created while that size is empty.
		int curW = mBitmap != null ? mBitmap.getWidth() : getWidth();
		int curH = mBitmap != null ? mBitmap.getHeight() : getHeight();
		if (curW > 0 && curH > 0) {
			createNewDrawingCanvasAndBitMap(curW, curH);
			drawPageGridOrLines(curW, curH);
		}
		invalidate();
	}

	private void createNewDrawingCanvasAndBitMap(int w, int h) {
		Bitmap newBitmap = null;
		try {
			// Falls back to lower-quality configs on OutOfMemoryError; a failure of the last
			// attempt propagates. The old bitmap is recycled only after the new one exists, so a
			// failed allocation leaves the previous ink in place.
			newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			try {
				newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e2) {
				newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			}
		}
		Canvas newCanvas = new Canvas();
		newCanvas.setBitmap(newBitmap);

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = newBitmap;
		mCanvas = newCanvas;
	}

	private void drawPageGridOrLines(int w, int h) {
		Bitmap newBackgroundBitmap = Bitmap.createBitmap(w, h,
				Bitmap.Config.RGB_565);
		Canvas newBackgroundCanvas = new Canvas();
		newBackgroundCanvas.setBitmap(newBackgroundBitmap);
		if (mBackgroundBitmap != null) {
			newBackgroundCanvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}
		mBackgroundBitmap = newBackgroundBitmap;
		mBackgroundCanvas = newBackgroundCanvas;

		mBackgroundCanvas.drawPaint(mPagePainter);

		// The context must be an Activity, or this cast throws; the display size read here feeds
		// the span text sizes.
		Display display = ((Activity)this.getContext()).getWindowManager().getDefaultDisplay(); 
	    width =  display.getWidth(); //screen width
	    height = display.getHeight();

	}

	public void loadBitMap(String filename) {
		// The path is relative to the external storage root. The decoded image is drawn over the
		// current ink at 0,0, so mCanvas must already exist, meaning the view has been sized.
		Bitmap mBitmap = BitmapFactory.decodeFile(Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ filename);
		if (mBitmap != null) {
			mCanvas.drawBitmap(mBitmap, 0, 0, null);
			mUnsaved = false;
			invalidate();
		}
	}
	
	/**
	 * Releases both layers; afterwards onDraw draws no ink, and clear() can rebuild the layers
	 * from the view's size.
	 */
	public void clearBitmaps(){
		this.mCanvas = null;
		if (this.mBitmap != null){
			this.mBitmap.recycle();
		}
		this.mBitmap = null;
		this.mBackgroundCanvas = null;
		if (mBackgroundBitmap != null){
			mBackgroundBitmap.recycle();
		}
		mBackgroundBitmap = null;
	}
	
	/**
	 * Set true by the first touch event and never reset in this class.
	 */
	public boolean isChange(){
		return isChange;
	}

}
