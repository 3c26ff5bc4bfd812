/*
 * Same finish-on-broadcast base for list screens such as the attachment list: a FINISH_BROADCAST
 * arriving while the activity lives calls finish.
 */
package com.quararex.inote.lenovo.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class BaseListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter(FINISH_BROADCAST);		
		registerReceiver(mFinishBroadcastReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws.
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
