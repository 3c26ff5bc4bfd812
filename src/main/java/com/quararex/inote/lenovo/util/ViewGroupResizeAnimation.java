/*
 * Animates a view's layout height. Each runAnimation takes the current height as the start, and
 * every frame sets the height by linear interpolation toward the target.
 */
package com.quararex.inote.lenovo.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the height of a view group from its current height to a target height.
 */
public class ViewGroupResizeAnimation extends Animation {

	private final View parent;
	private int fromHeight;
	private int toHeight;

	public ViewGroupResizeAnimation(View parent, int duration) {
		this.parent = parent;
		// Before the first runAnimation, getToHeight reports the view's height at construction,
		// which is 0 if the view has not been laid out yet.
		this.toHeight = parent.getHeight();
		setDuration(duration);
	}

	public int getToHeight() {
		return toHeight;
	}

	public void runAnimation(int toHeight) {
		this.fromHeight = parent.getHeight();
		this.toHeight = toHeight;
		// clearAnimation stops this animation if it is still running, so a new target starts from
		// the height reached so far.
		parent.clearAnimation();
		parent.startAnimation(this);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = parent.getLayoutParams();
		// From 100 to 300 at interpolatedTime 0.5, the height is 100 + 200 * 0.5 = 200.
		// setLayoutParams asks for a new layout on every frame.
		lp.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		parent.setLayoutParams(lp);
	}
}
