/*
 * View that keeps a cursor position (x, y) and the previous one (ox, oy), with a black and a white
 * paint prepared; it overrides no drawing.
 */
package com.quararex.inote.lenovo.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class CursorView extends View {

    private Paint blackPaint = new Paint();

    private Paint whitePaint = new Paint();

    private int width;

    public int x, y, ox, oy;

    boolean isShow = false;

    Timer timer = new Timer();

    TimerTask task = new TimerTask() {
        public void run() {
        }
    };

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.updateOffset(new int[] {
                0, 0
        });
        blackPaint.setColor(Color.BLACK);
        whitePaint.setColor(Color.WHITE);

    }

    /**
     * Moves the current position into ox and oy, then stores the offset shifted one to the right,
     * so the constructor starts at (1, 0).
     */
    public void updateOffset(int offset[]) {
        this.ox = x;
        this.oy = y;
        this.x = offset[0] + 1;
        this.y = offset[1];
    }

    public void stop() {
    }

}
