/*
 * Gives activity groups the same finish-on-broadcast behaviour: a receiver for FINISH_BROADCAST,
 * registered in onCreate, calls finish when that action arrives.
 */
package com.quararex.inote.lenovo.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class BaseActivityGroup extends ActivityGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter(FINISH_BROADCAST);		
		registerReceiver(mFinishBroadcastReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so the receiver is gone before the group tears
		// down.
		unregisterReceiver(mFinishBroadcastReceiver);
		super.onDestroy();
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
