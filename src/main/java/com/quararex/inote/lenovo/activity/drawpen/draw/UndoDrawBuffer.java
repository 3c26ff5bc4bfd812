/*
 * An ordered list of strokes used as a stack: DrawView pushes on stroke end, pops on undo, and
 * reads the list to replay.
 */
package com.quararex.inote.lenovo.activity.drawpen.draw;

import java.util.ArrayList;

/* 记录所有的绘图数据 */
public class UndoDrawBuffer {
	private ArrayList<UndoDraw> mBuffer = new ArrayList<UndoDraw>();

	/* 将所有的绘图数据添加到对应的list中 */
	public void addAll(ArrayList<UndoDraw> dataBuffer) {
		mBuffer.addAll(dataBuffer);
	}

	public void clear() {
		mBuffer.clear();
	}

	/**
	 * Takes from the end, so the newest stroke goes first; returns null when empty.
	 */
	public UndoDraw pop() {
		UndoDraw objUndoDraw = null;
		int size = mBuffer.size();
		if (size > 0) {
			objUndoDraw = mBuffer.get(size - 1);
			mBuffer.remove(size - 1);
		}

		return objUndoDraw;
	}

	/**
	 * Reports whether an entry was removed; false when empty.
	 */
	public boolean removeLast() {
		boolean bResult = false;
		int size = mBuffer.size();
		if (size > 0) {
			mBuffer.remove(0);
			bResult = true;
		}
		return bResult;
	}

	public void push(UndoDraw objUndoDraw) {
		mBuffer.add(objUndoDraw);
	}

	public boolean canUndo() {
		return mBuffer.size() > 0;
	}

	public int size() {
		return mBuffer.size();
	}

	/**
	 * Returns the live list, so callers' changes affect the buffer.
	 */
	public ArrayList<UndoDraw> getList() {
		return mBuffer;
	}

}
