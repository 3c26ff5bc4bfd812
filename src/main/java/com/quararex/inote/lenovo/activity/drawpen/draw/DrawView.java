/*
 * A touch-driven drawing View that paints on two layers. The background bitmap is filled with the
 * page colour, and the stroke bitmap receives pen or eraser paths as the finger moves; onDraw
 * shows both. Each finished stroke is recorded as an UndoDraw in UndoDrawBuffer. Because the
 * stroke bitmap holds only flattened pixels, undo and setDraw rebuild it by replaying the buffer.
 * Pen size and colour indices are read from default SharedPreferences in init and written back by
 * savePenSizeColor. onSizeChanged must run first, because touch, undo, setDraw and loadBitMap all
 * need the bitmaps it creates.
 */
package com.quararex.inote.lenovo.activity.drawpen.draw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.drawpen.DrawPenConstants;
import com.quararex.inote.lenovo.activity.view.DrawNoteView.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnTouchListener {
	private static final String TAG = "DrawView";

	/**
	 * Strokes in drawing order. setDraw replaces this object outright, and addAllUndoBuffer
	 * appends to it.
	 */
	private UndoDrawBuffer undoBuffer = new UndoDrawBuffer();

	/**
	 * Draws into mBitmap. It is null until onSizeChanged runs and again after clearBitmaps.
	 */
	private Canvas mCanvas;
	/**
	 * A new path is made on each ACTION_DOWN. The same object is stored in the UndoDraw at
	 * ACTION_UP, so it is never reused for another stroke.
	 */
	Path mCurrentPath;
	private Paint mPenPainter;
	private Paint mEraserPainter;
	private Paint mPagePainter;
	private Canvas mBackgroundCanvas;
	/**
	 * mBitmap is the stroke layer, which stays transparent where nothing is drawn;
	 * mBackgroundBitmap is the opaque page fill beneath it.
	 */
	private Bitmap mBitmap, mBackgroundBitmap;
	int width = 0;
	int height = 0;
	int pass = 0;

	// current pen size (from pensSize) and colour
	private float penSize;
	private int penColor;
	/**
	 * Ten widths from dimension resources, selected by penSizeIndex, so valid indices are 0 to 9.
	 */
	private float[] pensSize = new float[10];

	private int penSizeIndex = 2;

	private SharedPreferences mSharedPref;

	/**
	 * Set by every touch event and cleared by a successful save or load.
	 */
	private boolean mUnsaved = false;
	private boolean mEraserMode = false;
	private int penColorIndex = 2;
	// point list
	List<Point> points = null;

	// Constructor
	public DrawView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	public DrawView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		init(c);
	}

	public DrawView(Context context) {
		this(context, null);
	}

	// get undo buffer's draw
	public UndoDrawBuffer getUndoBuffer() {
		return undoBuffer;
	}

	/**
	 * Appends the strokes without redrawing, so they appear only after undo or setDraw replays the
	 * buffer.
	 */
	public void addAllUndoBuffer(UndoDrawBuffer undoBuffer) {
		this.undoBuffer.addAll(undoBuffer.getList());
	}

	public void setEraserMode(boolean isEraseMode) {
		this.mEraserMode = isEraseMode;
	}

	public boolean isEraserMode() {
		return mEraserMode;
	}

	/**
	 * commit writes synchronously; init reads back the same keys.
	 */
	public void savePenSizeColor() {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt("DrawPenSize", penSizeIndex);
		editor.putInt("DrawPenColor", penColorIndex);
		editor.commit();
	}

	/**
	 * Stored indices must lie within pensSize and DrawPenConstants.pensColor, or the array lookups
	 * below throw.
	 */
	private void init(Context context) {

		// EVENTS & FOCUS
		setFocusable(true);
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// PAGE
		// background paint
		mPagePainter = new Paint();
		mPagePainter.setAntiAlias(true);
		int m = getResources().getColor(R.color.page_colour);
		mPagePainter.setColor(m);

		// PEN
		// paint object use for drawing locus
		mPenPainter = new Paint();
		// pens dimensions
		pensSize[0] = getResources().getDimension(R.dimen.draw_1);
		pensSize[1] = getResources().getDimension(R.dimen.draw_2);
		pensSize[2] = getResources().getDimension(R.dimen.draw_3);
		pensSize[3] = getResources().getDimension(R.dimen.draw_4);
		pensSize[4] = getResources().getDimension(R.dimen.draw_5);
		pensSize[5] = getResources().getDimension(R.dimen.draw_6);
		pensSize[6] = getResources().getDimension(R.dimen.draw_7);
		pensSize[7] = getResources().getDimension(R.dimen.draw_8);
		pensSize[8] = getResources().getDimension(R.dimen.draw_9);
		pensSize[9] = getResources().getDimension(R.dimen.draw_10);

		// initial pen size index
		penSizeIndex = mSharedPref.getInt("DrawPenSize", 2);
		penColorIndex = mSharedPref.getInt("DrawPenColor", 2);

		// initial pen size and color
		penSize = pensSize[penSizeIndex];
		penColor = getResources().getColor(DrawPenConstants.pensColor[penColorIndex]);

		// pen paint properties
		mPenPainter.setStrokeWidth(penSize);
		mPenPainter.setStyle(Paint.Style.STROKE);
		mPenPainter.setStrokeCap(Paint.Cap.ROUND);
		mPenPainter.setColor(penColor);

		// ERASER
		float mEraserWidth = getResources().getDimension(R.dimen.eraser_size);
		mEraserPainter = new Paint();
		mEraserPainter.setColor(Color.TRANSPARENT);
		mEraserPainter.setStrokeWidth(mEraserWidth);
		mEraserPainter.setStyle(Paint.Style.STROKE);
		// The CLEAR mode zeroes the stroke-layer pixels it covers, so the page background shows
		// through; the transparent colour has no effect on the output.
		mEraserPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		setPenSize(penSizeIndex);
	}

	public int getPenSizeIndex() {
		return penSizeIndex;
	}

	public int getPenColorIndex() {
		return penColorIndex;
	}

	/**
	 * Returns the same value as getPenSizeIndex.
	 */
	public int getSizeIndex() {
		return penSizeIndex;
	}

	/**
	 * Stores only the index; the paint colour changes only through setPenColor.
	 */
	public void setPenColorIndex(int sizeIndex) {
		this.penColorIndex = sizeIndex;
	}

	// this method set paint properties according to pen size and pen colour
	public void setPenSize(int penSize) {
		penSizeIndex = penSize;
		this.penSize = pensSize[penSizeIndex];

		mPenPainter.setStrokeWidth(this.penSize);
		mPenPainter.setColor(penColor);

	}

	public void setPenColor(int pencolor) {
		this.penColor = pencolor;

		mPenPainter.setColor(pencolor);
		mPenPainter.setStrokeWidth(penSize);
	}

	// Draw screen
	@Override
	protected void onDraw(Canvas canvas) {
		// The background canvas and bitmap are always set and cleared together, so checking the
		// canvas guards the bitmap. The page is drawn first and the strokes over it.
		if (mBackgroundCanvas != null) {
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}

		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	// Moving on the screen
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			// Each stroke gets a fresh list and path, so strokes already saved keep their own.
			points = new ArrayList<Point>();
			mCurrentPath = new Path();
			float xDown = event.getX();
			float yDown = event.getY();

			if (points != null) {
				points.add(new Point(xDown, yDown));
			}

			mCurrentPath.moveTo(xDown, yDown);
		} else if (action == MotionEvent.ACTION_MOVE) {

			// Batched samples since the last event, oldest first, come before the current
			// position; only pointer 0 is followed.
			int N = event.getHistorySize();
			for (int i = 0; i < N; i++) {
				float mCurX = event.getHistoricalX(0, i);
				float mCurY = event.getHistoricalY(0, i);

				if (points != null) {
					points.add(new Point(mCurX, mCurY));
				}

				if (mCurrentPath != null) {
					mCurrentPath.lineTo(mCurX, mCurY);
				}
			}

			if (mCurrentPath != null) {
				float xDown = event.getX();
				float yDown = event.getY();
				if (points != null) {
					points.add(new Point(xDown, yDown));
				}

				mCurrentPath.lineTo(xDown, yDown);

				// The whole path so far is redrawn onto the stroke layer on each move, not just
				// the newest segment.
				if (mEraserMode) {
					mCanvas.drawPath(mCurrentPath, mEraserPainter);
				} else {
					mCanvas.drawPath(mCurrentPath, mPenPainter);
				}

				invalidate();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			/* Save current drawing tool path and paint style */
			if (mEraserMode) {
				// The entry keeps a reference to the shared paint plus a snapshot of its width and
				// colour, which replay restores before drawing. The eraser stores Color.WHITE,
				// which the CLEAR mode ignores.
				UndoDraw mUndoDraw = new UndoDraw(mCurrentPath, mEraserPainter,
						mEraserPainter.getStrokeWidth(), Color.WHITE);
				if (points != null) {
					mUndoDraw.setDrawPoints(points);
				}

				undoBuffer.push(mUndoDraw);
			} else {
				UndoDraw mUndoDraw = new UndoDraw(mCurrentPath, mPenPainter,
						mPenPainter.getStrokeWidth(), mPenPainter.getColor());

				if (points != null) {
					mUndoDraw.setDrawPoints(points);
				}

				undoBuffer.push(mUndoDraw);
			}

		}

		mUnsaved = true;
		return true;
	}

	/**
	 * Does nothing and returns false; drawing is handled in onTouchEvent.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Both layers are recreated at the new size; the new stroke layer is empty and the buffer is
	 * not replayed here.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		/* Create new background Canvas and Bitmap Object to draw paper */
		createNewDrawingCanvasAndBitMap(w, h);
		/* Draw page grid or lines */
		drawPageGridOrLines(w, h);
	}

	/**
	 * Pops the newest stroke and rebuilds the stroke layer from the rest. With three strokes
	 * buffered, two are replayed in order. Without a prior onSizeChanged the size is 0×0, which
	 * Bitmap.createBitmap rejects.
	 */
	public void undo() {
		int mBitmapW = 0;
		int mBitmapH = 0;
		if (mBitmap != null) {
			mBitmapW = mBitmap.getWidth();
		}

		if (mBitmap != null) {
			mBitmapH = mBitmap.getHeight();
		}
		/* Create new background Canvas and Bitmap Object to draw paper */
		createNewDrawingCanvasAndBitMap(mBitmapW, mBitmapH);
		/* Draw page grid or lines */
		drawPageGridOrLines(mBitmapW, mBitmapH);

		// Popping an empty buffer returns null, and the replay below still runs.
		undoBuffer.pop();

		for (int i = 0; i < undoBuffer.size(); i++) {

			UndoDraw mUndoDraw = undoBuffer.getList().get(i);
			if (mUndoDraw != null) {
				if (mUndoDraw.getCurrentPaint() != null
						&& mUndoDraw.getCurrentPath() != null) {
					// The stored paint is the live pen or eraser paint, so this also changes the
					// current tool. setPenIndexByColor keeps penColor and its index in step.
					mUndoDraw.getCurrentPaint().setColor(
							mUndoDraw.getPenColor());
					setPenIndexByColor(mUndoDraw.getPenColor());
					mUndoDraw.getCurrentPaint().setStrokeWidth(
							mUndoDraw.getPenSize());
					mCanvas.drawPath(mUndoDraw.getCurrentPath(),
							mUndoDraw.getCurrentPaint());
					invalidate();
				}
			}
		}

		// Replay left the shared pen paint at the last stroke's width, so the current width is
		// restored. Its colour remains that of the last replayed pen stroke.
		mPenPainter.setStrokeWidth(penSize);
		invalidate();
	}

	/**
	 * Maps a pen colour to its index; for example red_pen gives 1. A colour matching none of the
	 * six leaves both fields unchanged.
	 */
	private void setPenIndexByColor(int color) {
		int purple_pen = getResources().getColor(R.color.purple_pen);
		int yellow_pen = getResources().getColor(R.color.yellow_pen);
		int dark_pen = getResources().getColor(R.color.dark_pen);
		int red_pen = getResources().getColor(R.color.red_pen);
		int blue_pen = getResources().getColor(R.color.blue_pen);
		int green_pen = getResources().getColor(R.color.green_pen);
		if (purple_pen == color) {
			penColor = purple_pen;
			penColorIndex = 0;
		} else if (yellow_pen == color) {
			penColor = yellow_pen;
			penColorIndex = 5;
		} else if (dark_pen == color) {
			penColor = dark_pen;
			penColorIndex = 2;
		} else if (red_pen == color) {
			penColor = red_pen;
			penColorIndex = 1;
		} else if (blue_pen == color) {
			penColor = blue_pen;
			penColorIndex = 3;
		} else if (green_pen == color) {
			penColor = green_pen;
			penColorIndex = 4;
		}
	}

	/**
	 * Adopts the given buffer object itself and replays every entry without popping. Unlike undo,
	 * it does not sync penColor or restore the pen width.
	 */
	public void setDraw(UndoDrawBuffer buffer) {
		this.undoBuffer = buffer;

		int mBitmapW = 0;
		int mBitmapH = 0;
		if (mBitmap != null) {
			mBitmapW = mBitmap.getWidth();
		}

		if (mBitmap != null) {
			mBitmapH = mBitmap.getHeight();
		}
		createNewDrawingCanvasAndBitMap(mBitmapW, mBitmapH);
		drawPageGridOrLines(mBitmapW, mBitmapH);

		for (int i = 0; i < undoBuffer.size(); i++) {
			UndoDraw mUndoDraw = (UndoDraw) buffer.getList().get(i);
			if (mUndoDraw != null) {
				if (mUndoDraw.getCurrentPaint() != null
						&& mUndoDraw.getCurrentPath() != null) {
					mUndoDraw.getCurrentPaint().setColor(
							mUndoDraw.getPenColor());
					mUndoDraw.getCurrentPaint().setStrokeWidth(
							mUndoDraw.getPenSize());
					mCanvas.drawPath(mUndoDraw.getCurrentPath(),
							mUndoDraw.getCurrentPaint());
					invalidate();
				}
			}
		}
		invalidate();
	}

	public int undoSize() {
		return undoBuffer.size();
	}

	/* Create Drawing Area */
	private void createNewDrawingCanvasAndBitMap(int w, int h) {
		Bitmap newBitmap;
		/* Fall back to smaller bitmap configs when memory runs out */
		try {

			newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		} catch (OutOfMemoryError ex) {

			try {

				newBitmap = Bitmap.createBitmap(w, h,
						Bitmap.Config.ARGB_4444);

			}

			catch (OutOfMemoryError ex2) {

				newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

			}

		}

		Canvas newCanvas = new Canvas();
		newCanvas.setBitmap(newBitmap);

		// The old bitmap is recycled only once its replacement exists. Its strokes are discarded,
		// so callers replay the buffer.
		if (mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();

		mBitmap = newBitmap;
		mCanvas = newCanvas;

	}

	/* Draw Page Grid Or Lines */
	private void drawPageGridOrLines(int w, int h) {
		// RGB_565 has no alpha channel, which suits an opaque page; the drawPaint below fills it
		// entirely with the page colour.
		Bitmap newBackgroundBitmap = Bitmap.createBitmap(w, h,
				Bitmap.Config.RGB_565);
		Canvas newBackgroundCanvas = new Canvas();
		newBackgroundCanvas.setBitmap(newBackgroundBitmap);
		if (mBackgroundBitmap != null) {
			newBackgroundCanvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}

		mBackgroundBitmap = newBackgroundBitmap;
		mBackgroundCanvas = newBackgroundCanvas;
		/* Paint With CustomColor */
		mBackgroundCanvas.drawPaint(mPagePainter);

		// get the current display
		Display display = ((Activity) this.getContext()).getWindowManager()
				.getDefaultDisplay();
		width = display.getWidth(); // deprecated
		height = display.getHeight(); // deprecated
	}

	/* Save Current Bitmap */
	public void saveCurrentBitMap(String path) {
		/* Save Only If Draw Over Canvas */
		if (mUnsaved) {

			try {
				FileOutputStream out = new FileOutputStream(new File(path));
				/* Write the bitmap as PNG */
				mBitmap.compress(Bitmap.CompressFormat.PNG, 99, out);
				out.close();
				/* Reset flag */
				mUnsaved = false;

			} catch (Exception e) {
				Log.e("saveCurrentBitMap", "saveCurrentBitMap", e);
				e.printStackTrace();
			}
		}
	}

	/* Load BitMap */
	public void loadBitMap(String path) {

		// The path is relative to the external storage root. The image is drawn at the origin over
		// the current strokes but not added to the buffer, so the next undo or setDraw replay
		// drops it.
		Bitmap loadedBM = BitmapFactory.decodeFile(Environment
				.getExternalStorageDirectory() + File.separator + path);
		if (loadedBM != null) {
			mCanvas.drawBitmap(loadedBM, 0, 0, null);
			/* Reset flag */
			mUnsaved = false;
			invalidate();
		} else
			Log.e(TAG, "bitmap file not found!");
	}

	/* Clear Bitmaps */
	public void clearBitmaps() {

		/* Clear Main Bitmap */
		mCanvas = null;
		if (mBitmap != null)
			mBitmap.recycle();

		mBitmap = null;

		/* Clear Background BitMap */
		mBackgroundCanvas = null;
		if (mBackgroundBitmap != null)
			mBackgroundBitmap.recycle();

		mBackgroundBitmap = null;

	}

}
