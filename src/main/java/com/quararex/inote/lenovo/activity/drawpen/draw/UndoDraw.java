/*
 * Holds one finished stroke: its path, the paint it was drawn with, and the width and colour that
 * paint had when the stroke ended, plus the touch points along it. DrawView replays these in order
 * to redraw after an undo.
 */
package com.quararex.inote.lenovo.activity.drawpen.draw;

import android.graphics.Paint;
import android.graphics.Path;

import com.quararex.inote.lenovo.activity.view.DrawNoteView.Point;

import java.util.ArrayList;
import java.util.List;

/* 定义的撤销绘图类，记录每一笔绘图的轨迹、画笔、画笔宽度以及颜色 */
public class UndoDraw {

	private Path mCurrentPath;
	private Paint mCurrentPaint;
	/**
	 * The width and colour snapshot is reapplied to the paint on replay, because the paint object
	 * is shared and changes later.
	 */
	private float penSize;
	private int penColor;
	
	//点的数组
	private List<Point> drawPoints = new ArrayList<Point>();

	public UndoDraw(Path mCurrentPath, Paint mCurrentPaint, float penSize,
			int penColor) {
		this.mCurrentPath = mCurrentPath;
		this.mCurrentPaint = mCurrentPaint;
		this.penColor = penColor;
		this.penSize = penSize;
	}

	public Path getCurrentPath() {
		return mCurrentPath;
	}

	public void setCurrentPath(Path mCurrentPath) {
		this.mCurrentPath = mCurrentPath;
	}

	public Paint getCurrentPaint() {
		return mCurrentPaint;
	}

	public void setCurrentPaint(Paint mCurrentPaint) {
		this.mCurrentPaint = mCurrentPaint;
	}

	public float getPenSize() {
		return penSize;
	}

	public void setPenSize(float penSize) {
		this.penSize = penSize;
	}

	public int getPenColor() {
		return penColor;
	}

	public void setPenColor(int penColor) {
		this.penColor = penColor;
	}

	public List<Point> getDrawPoints() {
		return drawPoints;
	}

	public void setDrawPoints(List<Point> drawPoints) {
		this.drawPoints = drawPoints;
	}

}
