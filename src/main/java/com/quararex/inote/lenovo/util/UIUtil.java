/*
 * Shows or hides the soft keyboard for an EditText through the activity's InputMethodManager;
 * showing is deferred to a background timer thread, while hiding runs at once on the caller's
 * thread.
 */
package com.quararex.inote.lenovo.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

public class UIUtil {

	/**
	 * 拉起键盘
	 * 
	 * @param editText
	 * @param context
	 */
	public static void popKeyboardWithEditText(final EditText editText,
			final Activity context) {
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				try {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				} catch (Exception e) {
				}
			}
		};

		// Each call makes its own Timer, which runs the task once, 200 ms after scheduling, so the
		// show request comes after this method has returned.
		Timer timer = new Timer();
		timer.schedule(tt, 200);
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param editText
	 * @param context
	 */
	public static void hideKeyboardWithEditText(final EditText editText,
			final Activity context) {
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch (Exception e) {

		}
	}
}
