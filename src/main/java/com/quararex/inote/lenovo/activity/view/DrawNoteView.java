/*
 * Captures one handwritten glyph on a transparent surface placed above other views. A touch down
 * opens a new stroke, each move appends a point and redraws the growing path at once, and lifting
 * the finger schedules saveRunable. A new touch down within AUTO_SAVE_TIME milliseconds cancels
 * that save, so strokes made in quick succession join one glyph. When the save runs, it scales the
 * points from screen size to glyph cell size, passes them to the listener as one glyph and clears
 * the surface.
 */
package com.quararex.inote.lenovo.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DrawNoteView extends SurfaceView implements View.OnTouchListener,
        SurfaceHolder.Callback {
    private DrawNoteListener listener;
    /**
     * Milliseconds to wait after the finger lifts before the strokes are handed off.
     */
    private static final int AUTO_SAVE_TIME = 350;
    private Paint paint = new Paint();
    private Path mPath = new Path();
    private SurfaceHolder holder = null;

    public static class Point {
        public float x;
        public float y;
        public int color;

        public Point(float _x, float _y) {
            x = _x;
            y = _y;
        }

        public Point() {
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * Strokes of the glyph being written; each touch down adds one list and each move fills the
     * last one.
     */
    List<List<Point>> listList = new ArrayList<List<Point>>();
    boolean stopDraw = false;
    private Handler saveHandler = new Handler();

    public interface DrawNoteListener {
        boolean hideAllPicker();

        void updateBitmap(List<List<Point>> listPoint);

    }

    public DrawNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(0x00000000);
        DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();

        setOnTouchListener(this);

        paint.setColor(Color.parseColor("#79a14a"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, mDisplayMetrics));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);

        // scaleX maps the screen width onto the cell width that DrawNotePageView sets statically,
        // so that view must be built first for the sized value to apply. For example, a 102 px
        // cell on a 1080 px screen gives about 0.095. scaleY does the same with the height left
        // after the three bars.
        float mScreenHeight = (float) mDisplayMetrics.widthPixels;
        float mSccreenWidth = (float) mDisplayMetrics.heightPixels;
        scaleX = DrawNotePageView.fontWidth / mScreenHeight;

        int statusBarHight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25, mDisplayMetrics);
        int navigtionbatHight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 44, mDisplayMetrics);
        int toolbarHight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 44, mDisplayMetrics);

        scaleY = DrawNotePageView.fontHeight
                / (mSccreenWidth - statusBarHight - toolbarHight - navigtionbatHight);

    }

    public void setListener(DrawNoteListener mDrawNoteListener) {
        this.listener = mDrawNoteListener;
    }

    public void updatePaintColor(String paintColor) {
        paint.setColor(Color.parseColor(paintColor));
    }

    private float x = 0;
    private float y = 0;
    /**
     * The previous point, used as the control point of the next curve segment.
     */
    private float ox = 0;
    private float oy = 0;
    boolean isDown = false;
    float scaleX = 0;
    float scaleY = 0;

    /**
     * Clears the whole surface each frame and repaints the full accumulated path. A down starts a
     * new subpath, and a move adds a quadratic segment from the previous point.
     */
    private void drawViewByCanvas(Canvas canvas) {
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (isDown) {
                mPath.moveTo(x, y);
            } else {
                mPath.quadTo(ox, oy, x, y);
            }

            ox = x;
            oy = y;

            if (listList.size() > 0)
                canvas.drawPath(mPath, paint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int actionID = event.getAction();
        // A move needs an earlier down to have created the stroke list, and it needs the listener
        // to be set.
        if (actionID == MotionEvent.ACTION_MOVE) {

            listener.hideAllPicker();

            Point pos = new Point();
            pos.x = event.getX();
            pos.y = event.getY();
            listList.get(listList.size() - 1).add(pos);
            x = pos.x;
            y = pos.y;
            isDown = false;

            drawNow();

        } else if (actionID == MotionEvent.ACTION_DOWN) {

            saveHandler.removeCallbacks(saveRunable);
            listList.add(new ArrayList<Point>());

            x = event.getX();
            y = event.getY();
            isDown = true;

            drawNow();

        } else if (actionID == MotionEvent.ACTION_UP) {
            // A later ACTION_DOWN removes this callback, so the save runs only after a pause.
            saveHandler.postDelayed(saveRunable, AUTO_SAVE_TIME);
            isDown = false;
        }
        return true;
    }

    /**
     * lockCanvas can return null while the surface is not ready; drawViewByCanvas then skips
     * drawing, and exceptions are ignored.
     */
    private void drawNow() {
        try {
            Canvas canvas = holder.lockCanvas();
            drawViewByCanvas(canvas);
            holder.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder mSurfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder,
            int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    Runnable saveRunable = new Runnable() {
        @Override
        public void run() {
            // Points are rounded to one decimal by formatting and parsing them back. The format
            // uses Locale.US so that the decimal mark is always the point Float.valueOf reads.
            NumberFormat m = NumberFormat.getNumberInstance(Locale.US);
            m.setMaximumFractionDigits(1);
            List<List<Point>> resultList = new LinkedList<List<Point>>();

            final float sx = scaleX;
            final float sy = scaleY;

            // Scaled values are written back into the same Point objects before they are
            // collected. A point whose formatted text fails to parse is logged and left out of its
            // stroke. Example: x 540 with scale 0.095 gives 51.3.
            for (List<Point> point : listList) {
                List<Point> n_point = new ArrayList<Point>();
                for (Point e : point) {
                    try {
                        e.x = Float.valueOf(m.format(e.x * sx));
                        e.y = Float.valueOf(m.format(e.y * sy));
                        n_point.add(e);
                    } catch (NumberFormatException xe) {
                        xe.printStackTrace();
                    }
                }
                resultList.add(n_point);
            }

            listener.updateBitmap(resultList);
            stopDraw = true;
            // Clearing the strokes and the path, then drawing with isDown set, wipes the surface
            // so the next glyph starts fresh.
            listList = new ArrayList<List<Point>>();
            mPath.reset();
            isDown = true;
            drawNow();
            stopDraw = false;
        }
    };
}
