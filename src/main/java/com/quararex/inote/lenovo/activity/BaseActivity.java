/*
 * Finishes any activity built on this base when the broadcast action FINISH_BROADCAST arrives, so
 * one sender can close all such open screens at once.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver stays registered for the activity's whole life, from here until onDestroy.
		IntentFilter intentFilter = new IntentFilter(FINISH_BROADCAST);		
		registerReceiver(mFinishBroadcastReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishBroadcastReceiver);
	}

	public static final String FINISH_BROADCAST = "com.note.finishself";
	private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (FINISH_BROADCAST.equals(action)) {					
					finish();
				}
			}
		}
	};
}
