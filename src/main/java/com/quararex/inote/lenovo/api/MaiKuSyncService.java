/*
 * Runs a two-way sync between the local note store and the server on the IntentService worker
 * thread. onHandleIntent checks the per-user Wi-Fi-only setting, the screen state and a static
 * in-progress flag before calling syncTask. syncTask uploads local category, note and attachment
 * changes, fetches the server metadata, applies remote notes and removes local categories the
 * server no longer lists. Progress goes out as broadcasts on SYNC_BROADCAST_KEY and, unless the
 * sync was started automatically, as a status-bar notification. The static isSyncing flag is
 * shared by all instances and is cleared when syncTask ends and in onDestroy.
 */
package com.quararex.inote.lenovo.api;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.WelcomeActivity;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaiKuSyncService extends IntentService {
	public final static String SYNC_BROADCAST_KEY = "com.sdo.note.sync";
	private static String TAG = "maiku";
	/**
	 * Static, so other components and later service instances can see whether a sync is running.
	 * It is set true just before syncTask.
	 */
	public static boolean isSyncing = false;
	public static boolean needLock = false;

	private NotificationManager nm;

	int notification_id = 878;

	/**
	 * Read from the intent's isByAuto extra for each handled intent. When true, sendNotifaction
	 * only clears notifications and posts none.
	 */
	boolean isByAuto = false;

	public MaiKuSyncService() {
		super(TAG);
	}

	@Override
	protected synchronized void onHandleIntent(Intent intent) {
		// Screen state cannot be queried below API level 7, so there the screen is treated as on.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean bIscreenOn = true;
		if (Build.VERSION.SDK_INT >= 7)
			bIscreenOn = pm.isScreenOn();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Inote.instance);
		// The Wi-Fi-only setting is stored per user by appending the user ID to the key. It
		// defaults to true when never set.
		String wifiOnlyKey = "wifi_sync_only_prefix"
				+ Inote.getUserSndaID();
		boolean isWifiOnly = prefs.getBoolean(wifiOnlyKey, true);
		if (isWifiOnly) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// isConnectedOrConnecting also accepts a Wi-Fi link that is still being set up.
			boolean isWifi = wifiInfo.isConnectedOrConnecting();
			if (!isWifi) {
				this.stopSelf();
				return;
			}
		}
		// An intent that arrives while isSyncing is set, or while the screen is off, just stops
		// the service without syncing.
		if (isSyncing == false && bIscreenOn) {

			isByAuto = intent.getBooleanExtra("isByAuto", false);
			isSyncing = true;
			syncTask();

		} else {
			this.stopSelf();
		}
	}

	@Override
	public void onCreate() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		nm.cancel(notification_id);
		isSyncing = false;
	}

	private void sendMessage(String key) {
		Intent i = new Intent(SYNC_BROADCAST_KEY);
		i.putExtra("key", key);
		sendBroadcast(i);
	}
	
	/**
	 * Status codes follow syncTask: 0 finished, 1 started, 2 connection error. Any other value
	 * only clears notifications. Clearing first leaves at most one sync notification, but
	 * cancelAll also removes every other notification this app has posted.
	 */
	private void sendNotifaction(int status) {
		nm.cancel(notification_id);
		nm.cancelAll();
		
		if (!isByAuto) {
			if (status == 0) {
				Notification notification = new Notification(
						R.drawable.icon_status, getString(R.string.sync_notifaction_finish),
						System.currentTimeMillis());
				PendingIntent pt = PendingIntent.getActivity(this, 0,
						new Intent(this, WelcomeActivity.class), 0);
				notification = latestEventInfo(notification, getString(R.string.sync_notifaction_finish),
								null, pt);
				nm.notify(notification_id, notification);
			} else if (status == 1) {
				Notification notification = new Notification(
						R.drawable.icon_status, getString(R.string.start_sync_notifaction),
						System.currentTimeMillis());
				PendingIntent pt = PendingIntent.getActivity(this, 0,
						new Intent(this, WelcomeActivity.class), 0);
				notification = latestEventInfo(notification, getString(R.string.start_sync_notifaction),
								null, pt);
				nm.notify(notification_id, notification);
			} else if (status == 2) {
				Notification notification = new Notification(
						R.drawable.icon_status, getString(R.string.connection_error),
						System.currentTimeMillis());
				PendingIntent pt = PendingIntent.getActivity(this, 0,
						new Intent(this, WelcomeActivity.class), 0);
				notification = latestEventInfo(notification, getString(R.string.start_sync_notifaction),
								null, pt);
				nm.notify(notification_id, notification);
			}
		}
	}

	/** Notification.setLatestEventInfo is gone from the SDK: the notification is rebuilt with its title. */
	private Notification latestEventInfo(Notification n, CharSequence title, CharSequence text, PendingIntent pt) {
		return new Notification.Builder(this).setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when)
				.setContentTitle(title).setContentText(text).setContentIntent(pt).build();
	}

	private void syncTask() {
		int status = 1;// 0 finished; 1 started; 2 connection error
		try {
			if (!Inote.isConnected()) {
				status = 2;
			} else {
				
				// A network that answers with a 302 redirect is treated as a connection error. The
				// return still runs the finally block, so the end broadcast and the error
				// notification are sent.
				boolean is302 = MaiKuHttpApiV2.validate302NetWork();
				if (is302) {
					status = 2;
					return;
				}
				
				// status becomes 0 before any transfer, so the finished notification is posted
				// even if a later step throws into the outer catch.
				status = 0;
				
				sendNotifaction(1);
				sendMessage("servie_begin");
				
				// Only Errors are swallowed here. An Exception from the upload reaches the outer
				// catch and skips the download and category cleanup.
				try {
					this.uploadLocalNoteInfo();
				}catch (Error e) {
				}
				
				
				// The response must contain both a metadata array for notes and a categories
				// array, otherwise getJSONArray throws and the sync ends in the outer catch.
				JSONObject dict=new JSONObject(MaiKuHttpApiV2.getSyncMetaDate());
				JSONArray noteMeta = dict.getJSONArray("metadata");
				JSONArray categoriesMeta = dict.getJSONArray("categories");
				
				List<Category> categoryList = MaiKuHttpApiV2.getCategoryList(categoriesMeta);
				
				sendMessage("s_category");
				MaiKuHttpApiV2.syncRemoteNoteByMetaDate(getBaseContext(), noteMeta);
				//notes
				
				// remove local categories that no longer exist on the server
				List<Category>  localCategories = MaiKuStorageV2.getSyncCategoryList();
				for (Category localCategory:localCategories) {
					// List.contains uses Category.equals, so that equality decides which local
					// categories are deleted. If the server returns no categories, every category
					// in the local sync list is deleted.
					if (!categoryList.contains(localCategory)) {
						MaiKuStorageV2.deleteCategoryByStatus(localCategory, true);						
					}
				}
				//categories
				
				MaiKuStorageV2.generateNoteCheckSum();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			
			// This block runs on success, on early return and on exception. It sends the end
			// broadcast, posts the final status, clears isSyncing and stops the service.
			sendMessage("servie_end");
			
			sendNotifaction(status);
			
			isSyncing = false;
			this.stopSelf();
		}
	}		

	/**
	 * Pushes pending local changes in a fixed order: categories created, deleted, then updated;
	 * notes created, deleted, then updated; attachments created, then deleted. Each item is sent
	 * in its own try, so one failed request is dropped and the rest continue. Only an exception
	 * thrown while reading a pending list leaves this method.
	 */
	private void uploadLocalNoteInfo() throws Exception {	
		List<Category> createCategoryList = MaiKuStorageV2.getCreateCategoryList();
		
		
		for (Category category : createCategoryList) {
			try {
				MaiKuHttpApiV2.postCategoryRemote(category);
			}catch (Exception e) {
				e.printStackTrace();
			}			
		}
		//CREATE CATEGORY
		
	
		

		List<Category> localDeleteCategoryList = MaiKuStorageV2.getDeleteCategoryList();
		for(Category localDeleteCategory:localDeleteCategoryList){
			try {
				MaiKuHttpApiV2.deleteCategoryRemote(localDeleteCategory);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//delete Category
		
		
		List<Category> updateCategoryList =MaiKuStorageV2.getUpdateCategoryList();
		for(Category category:updateCategoryList){
			try {
				// Updated categories go through the same post call that is used for new ones.
				MaiKuHttpApiV2.postCategoryRemote(category);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//UPDATE CATEGORY
		
		
		List<Note> createNoteList=MaiKuStorageV2.getCreateNoteList();
		for(Note note:createNoteList){
			try {
				MaiKuHttpApiV2.postNoteRemote(note);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//CREATE NOTE
		
		List<Note> deleteNoteList =MaiKuStorageV2.getDeleteNoteList();
		for(Note note:deleteNoteList){
			try {
				MaiKuHttpApiV2.deleteNoteRemote(note);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//delete Note
		
		
		  List<Note> updateNoteList = MaiKuStorageV2.getUpdateNoteList();
		  for(Note note: updateNoteList){ 
			  try { 
			  // Failures in this loop are dropped without printing a stack trace.
			  MaiKuHttpApiV2.postNoteRemote(note); 
			  } catch (Exception e) {
			  
			  }
		  }
		 
		// update Note

		List<AttachFile> createAttachFileList = MaiKuStorageV2.getCreateAttachFileList();
		for (AttachFile attachFile : createAttachFileList) {
			try {
				MaiKuHttpApiV2.postAttachFile(attachFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//新建附件
		
		
		List<AttachFile> deleteAttachFileList =MaiKuStorageV2.getDeleteAttachFileList();
		for (AttachFile attachFile : deleteAttachFileList) {
			try {
				MaiKuHttpApiV2.deleteAttachRemote(attachFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} //删除附件
	}

}
