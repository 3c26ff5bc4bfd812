/*
 * Keeps one ImageView per page in a horizontal row and shows the active drawable on the current
 * page's dot. Setting the count, either drawable or the current page redraws every dot through
 * updateDots, so these setters can be called in any order. A touch becomes a forward or backward
 * callback, not a jump to the tapped page.
 */
package com.quararex.inote.lenovo.activity.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots: the current page shows the active drawable, the others the inactive one.
 * A tap right of the current dot goes forwards, left of it backwards.
 */
public class PageControl extends LinearLayout {

    public interface OnPageControlClickListener {
        void goForwards();

        void goBackwards();
    }

    private int pageCount;
    private int currentPage;
    private Drawable activeDrawable;
    private Drawable inactiveDrawable;
    private OnPageControlClickListener listener;

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces all dots with pageCount new ones. currentPage keeps its value, and a count of 0 or
     * less leaves the row empty.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(4, 4, 4, 4);
            addView(dot);
        }
        updateDots();
    }

    public void setActiveDrawable(Drawable drawable) {
        activeDrawable = drawable;
        updateDots();
    }

    public void setInactiveDrawable(Drawable drawable) {
        inactiveDrawable = drawable;
        updateDots();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * A page outside 0..pageCount-1 is ignored, so setPageCount has to come first.
     */
    public void setCurrentPage(int page) {
        if (page >= 0 && page < pageCount) {
            currentPage = page;
            updateDots();
        }
    }

    public void setOnPageControlClickListener(OnPageControlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP && pageCount > 0) {
            // The width is split into pageCount equal slots. With 4 pages on a view 200 px wide, a
            // tap at x = 130 gives 130 * 4 / 200 = 2.6, truncated to slot 2, so from page 1
            // goForwards is called. It is called only once, however far to the right the tap
            // lands.
            int tapped = (int) (event.getX() * pageCount / getWidth());
            if (tapped > currentPage) {
                listener.goForwards();
            } else if (tapped < currentPage) {
                listener.goBackwards();
            }
        }
        // The method returns true for every event, ACTION_DOWN included, so the view keeps
        // receiving the gesture up to ACTION_UP.
        return true;
    }

    private void updateDots() {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(i == currentPage ? activeDrawable : inactiveDrawable);
        }
    }
}
