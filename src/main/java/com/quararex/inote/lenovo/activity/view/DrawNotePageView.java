/*
 * Lays out handwritten glyphs on a scrolling page like characters of text, one fixed-size cell per
 * glyph, filling rows left to right and wrapping when a row is full. Each glyph is a list of
 * strokes, and each stroke is a list of points in cell coordinates. addFont stamps the current pen
 * color on the points and appends the glyph to fontList. Drawing walks fontList in order and
 * advances the shared x and y cursor through refreshOffset, so after a full redraw the cursor
 * marks the next free cell. The same list can be exported as a bitmap or as delimited text.
 */
package com.quararex.inote.lenovo.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ScrollView;

import com.quararex.inote.lenovo.activity.view.DrawNoteView.Point;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class DrawNotePageView extends ScrollView {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The outer list holds glyphs in page order, the middle list holds strokes and the inner list
     * holds points; an empty glyph list is a blank cell used to pad a line break.
     */
    public List<List<List<Point>>> fontList = new LinkedList<List<List<Point>>>();
    private Path mPath = new Path();

    /**
     * Static so that DrawNoteView can read the sized values when it scales captured strokes; both
     * stay at 80 until a page view has been constructed.
     */
    public static float fontHeight = 80;
    public static float fontWidth = 80;

    float x = 0;
    float y = 0;

    private float screenWidth = 0;
    private float screenHeight = 0;

    private int charIndex = 0;

    /**
     * Cells per row, set only in drawFullFont from the canvas width and kept at 1 or more.
     */
    private int charCountAtLine = 0;

    private int currentColor = 0;

    private float scaleSize = 1;
    private float unUseSpaceHeight = 0;
    private boolean isfontDraw;

    public DrawNotePageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2.0f);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setAntiAlias(true);

        DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();

        int statusBarHight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25, mDisplayMetrics);
        int navigtionbatHight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 44, mDisplayMetrics);
        int toolbarHight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 44, mDisplayMetrics);

        unUseSpaceHeight = statusBarHight + navigtionbatHight + toolbarHight;
        // Cell width follows the ratio of screen width to usable height. For example, at density 3
        // the bars take 75 + 132 + 132 = 339 px, and a 1080 x 1920 screen gives 1080 / 1581 ≈
        // 0.683. That makes the width ≈ 0.683 × 50 × 3 ≈ 102 px and the height 150 px.
        float phoneHW = (float) mDisplayMetrics.widthPixels
                / (float) (mDisplayMetrics.heightPixels - unUseSpaceHeight);
        fontWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, phoneHW * 50f, mDisplayMetrics);
        fontHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50f, mDisplayMetrics);
    }

    public void addFont(List<List<Point>> poList) {
        for (List<Point> mList : poList) {
            for (Point po : mList) {
                po.color = currentColor;
            }
        }
        fontList.add(poList);
    }

    /**
     * The flag selects drawOneFont in onDraw. With only one glyph the whole view is invalidated;
     * otherwise only the cell at the cursor is, which after the previous redraw is where the new
     * last glyph goes.
     */
    public void updateDrawArea() {
        isfontDraw = true;
        int lastIndex = fontList.size();

        if (lastIndex == 1)
            invalidate();
        else
            invalidate((int) (x), (int) (y), (int) (x + getFontWidth()),
                    (int) (y + getFontHeight()));

        refrashDrawScrollArea();
        isfontDraw = false;
    }

    /**
     * Scrolls down when the row below the cursor would pass the usable height. Example: screen
     * 1000, bars 200, cursor y 700, cell 80 gives 700 + 160 − 800 = 60, so the view scrolls to 60.
     * The local x shadows the field: the field supplies the horizontal scroll and the local
     * supplies the vertical one.
     */
    public void refrashDrawScrollArea() {
        float w_height = screenHeight - unUseSpaceHeight;
        float x = y + getFontHeight() + getFontHeight() - w_height;
        if (x > 0)
            scrollTo((int) this.x, (int) x);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        super.onDraw(canvas);
        if (isfontDraw) {
            drawOneFont(canvas);
        } else {
            drawFullFont(canvas);
        }
    }

    private void drawFullFont(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Example: a 1080 px canvas with 102 px cells at scale 1 gives 10 cells per row.
        charCountAtLine = (int) (canvas.getWidth() / getFontWidth());
        if (charCountAtLine == 0)
            charCountAtLine = 1;
        x = 0;
        y = 0;

        for (int i = 0; i < fontList.size(); i++) {
            drawFontByListIndex(canvas, i);
            refreshOffset(i);
        }
    }

    private void drawOneFont(Canvas canvas) {
        int i = fontList.size() - 1;
        if (i >= 0) {
            drawFontByListIndex(canvas, i);
            refreshOffset(i);
        }
    }

    private void drawFontByListIndex(Canvas canvas, int i) {
        mPath.reset();
        List<List<Point>> pointListList = fontList.get(i);
        drawFont(canvas, pointListList);
        canvas.drawPath(mPath, paint);
    }

    private void refreshOffset(int i) {
        x += getFontWidth();
        // Wraps after every charCountAtLine-th glyph; with 10 per row, index 9 moves the cursor to
        // x 0 on the next row.
        if ((i + 1) % charCountAtLine == 0) {
            x = 0;
            y += getFontHeight();
        }
    }

    /**
     * A single-point stroke is drawn at once as a dot. Longer strokes become quadratic segments on
     * mPath, each using the current point as control and the next point as end, and
     * drawFontByListIndex paints them later. Every point is scaled by scaleSize and offset by the
     * cell corner.
     */
    private void drawFont(Canvas canvas, List<List<Point>> pointListList) {
        for (List<Point> pointList : pointListList) {
            int pointCount = pointList.size();
            if (pointCount == 1) {
                Point point = pointList.get(0);
                refreshColor(point);
                canvas.drawPoint(x + point.x * scaleSize, y + point.y * scaleSize, paint);

            } else {
                for (int i = 0; i < pointCount - 1; i++) {
                    Point point = pointList.get(i);
                    refreshColor(point);
                    float currentX = point.x * scaleSize;
                    float currentY = point.y * scaleSize;
                    if (i == 0) {

                        mPath.moveTo(x + currentX, y + currentY);
                    }
                    Point n_point = pointList.get(i + 1);
                    mPath.quadTo(x + currentX, y + currentY, n_point.x
                            * scaleSize + x, n_point.y * scaleSize + y);
                }
            }
        }
    }

    private void refreshColor(Point point) {
        // Color 0 counts as unset and is replaced with black, and that change is written back into
        // the point.
        if (point.color == 0)
            point.color = Color.BLACK;

        if (point.color != paint.getColor()) {
            paint.setColor(point.color);
        }
    }

    public void deleteFont() {
        int lastIndex = fontList.size() - 1;
        if (lastIndex >= 0) {
            fontList.remove(lastIndex);

            refrashDrawScrollArea();
            invalidate();
        }
    }

    public void deleteAllFont() {
        fontList.clear();
        refrashDrawScrollArea();
        invalidate();
    }

    /**
     * Pads the current row with empty glyphs so the next glyph starts a new row. Example: with 10
     * per row and 3 glyphs the column is 2, so 7 blanks fill the row to 10. When the last glyph
     * ends a row (column 9) the count is 0, so a whole blank row is added instead.
     */
    public void addBrFont() {
        refreshFontInfo();
        int count = charCountAtLine - charIndex - 1;
        if (count == 0)
            count = charCountAtLine;
        for (int i = 0; i < count; i++) {
            fontList.add(new LinkedList<List<Point>>());
        }
        refrashDrawScrollArea();
        invalidate();

    }

    /**
     * The height is the larger of the content height and the last screen height, and the width is
     * the last screen width, so onDraw must have run first; the full redraw also resets the
     * cursor.
     */
    public Bitmap saveImage2Attach() {

        PaintFlagsDrawFilter mSetfil = new PaintFlagsDrawFilter(0, 2);

        float setHeight;
        if (y + getFontHeight() > screenHeight) {
            setHeight = y + getFontHeight();
        } else {
            setHeight = screenHeight;
        }

        Bitmap mBitmap = Bitmap.createBitmap((int) screenWidth,
                (int) setHeight, Bitmap.Config.ARGB_4444);
        Canvas newCanvas = new Canvas(mBitmap);
        newCanvas.setDrawFilter(mSetfil);

        drawFullFont(newCanvas);
        return mBitmap;
    }

    /**
     * Each point is written as x|y|color plus a space, each stroke ends with a comma and each
     * glyph ends with ]. For example, one glyph with one two-point stroke gives "1.0|2.0|c
     * 3.0|4.0|c ,]", and a blank padding glyph is a bare ].
     */
    public String saveStr2Attach() throws JSONException {

        StringBuilder rootArray = new StringBuilder();
        for (List<List<Point>> mpl : fontList) {
            StringBuilder json = new StringBuilder();
            for (List<Point> po : mpl) {
                StringBuilder mPoStr = new StringBuilder();
                for (Point point : po) {
                    mPoStr.append(point.x).append("|");
                    mPoStr.append(point.y).append("|");
                    mPoStr.append(point.color).append(" ");
                }
                json.append(mPoStr.toString()).append(",");
            }
            rootArray.append(json.toString()).append("]");
        }

        return rootArray.toString();
    }

    private void refreshFontInfo() {
        int fontIndex = fontList.size() - 1;
        // Java's % keeps the sign, so with no glyphs this gives −1 and addBrFont pads a full row.
        charIndex = fontIndex % charCountAtLine;

    }

    /**
     * The scale moves in steps of 0.2 between 1 and 1.8; at a limit it is clamped and the method
     * returns without redrawing.
     */
    public void updateFontSize(boolean isPlus) {
        if (isPlus) {
            if (scaleSize >= 1.8) {
                scaleSize = 1.8f;
                return;
            }
            scaleSize += 0.2;
        } else {
            if (scaleSize <= 1) {
                scaleSize = 1f;
                return;
            }
            scaleSize -= 0.2;
        }
        refrashDrawScrollArea();
        invalidate();
    }

    private float getFontWidth() {
        return fontWidth * scaleSize;
    }

    private float getFontHeight() {
        return fontHeight * scaleSize;
    }

    /**
     * Affects only glyphs added later; points already stored keep their color.
     */
    public void updatePaintColor(String paintColor) {
        currentColor = Color.parseColor(paintColor);
    }
}
