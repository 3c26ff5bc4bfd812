/*
 * Animates a ViewGroup's height as children are added or removed: each change shifts the inherited
 * target height by the child's height and runs the resize animation toward the new value.
 */
package com.quararex.inote.lenovo.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupResizeHierarchyChangeListener extends
		ViewGroupResizeAnimation implements ViewGroup.OnHierarchyChangeListener {

	public ViewGroupResizeHierarchyChangeListener(View parent, int duration) {
		super(parent, duration);
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		// 添加1个view对当前高度的影响是当前高度加已经添加的view的高度
		int addingHeight = findViewHeight(child);
		runAnimation(getToHeight() + addingHeight);

	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		// 删除1个view对当前高度的影响是当前高度减已经添加的view的高度
		int addingHeight = findViewHeight(child);
		runAnimation(getToHeight() - addingHeight);

	}

	private int findViewHeight(View child) {
		// A child not yet laid out reports 0, so measure(0, 0) asks for its size with unspecified
		// specs.
		if (child.getMeasuredHeight() == 0) {
			child.measure(0, 0);
		}
		return child.getMeasuredHeight();
	}

}
