/*
 * Drives the larger home-screen widget by reloading the shared static nearlyList from storage,
 * building one RemoteViews with click targets and note text, and pushing it to every instance of
 * this provider. update must fill nearlyList before buildUpdate runs, because buildUpdate and
 * updateTextViewText both read it. Each list position i is drawn into slot i of the three parallel
 * id arrays. On the logout broadcast the note slots lose their open-note clicks, and any slot
 * without a note is left blank.
 */
package com.quararex.inote.lenovo.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.NoteEditActivity;
import com.quararex.inote.lenovo.activity.NoteViewActivity;
import com.quararex.inote.lenovo.activity.TabMainActivity;
import com.quararex.inote.lenovo.activity.WelcomeActivity;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class WidgetComponent extends AppWidgetProvider
{
	public final static String     WIDGET_ACTION_NEW     =  "widget.new.note";
	public final static String     WIDGET_ACTION_CAMEAR     =  "widget.camear.note";
	public final static String     WIDGET_ACTION_RECORD     =  "widget.record.note";
	/**
	 * Shared by all instances and replaced wholesale on each update; its order decides which note
	 * lands in which slot.
	 */
	public static List<Note>       nearlyList = new ArrayList<Note>();
	
	/**
	 * Parallel slot tables: slot i uses titles[i], abstracts[i] and items[i], so there are exactly
	 * three slots.
	 */
	private int[]               titles = new int[] {R.id.nodeitem1_title, R.id.nodeitem2_title,R.id.nodeitem3_title};
	private int[]               abstracts = new int[] {R.id.nodeitem1_abstract, R.id.nodeitem2_abstract,R.id.nodeitem3_abstract};
	private int[]               items = new int[] {R.id.nodeitem1, R.id.nodeitem2,R.id.nodeitem3};
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// The widget ids are ignored because update refreshes every instance by component; false
		// keeps the note slots clickable.
		update(context,false);
	}
	
	@Override
	public void onReceive(Context context,Intent intent)
	{
		// The base class routes the standard widget update broadcast to onUpdate, so the check
		// below only handles the reload, logout and package-data-cleared actions.
		super.onReceive(context, intent);		
		String action = intent.getAction();
		if("com.sdo.note.widget_reload".equals(action) || "com.sdo.note.loginout".equals(action) || Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)){			
			// Only the logout action passes true, which later blanks the note slots' click
			// targets.
			update(context,"com.sdo.note.loginout".equals(action));
		}
	}

	private void update(Context context, boolean login)
	{				
		nearlyList = MaiKuStorageV2.getNearlyNoteList("3");
		RemoteViews updateViews = buildUpdate(context, login);
		// Component identifying this widget provider
		ComponentName thisWidget = new ComponentName(context, WidgetComponent.class);
		// Update the app widget
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);

	}
	
	 /**
     * Builds the updates for the widget
     */
	private RemoteViews buildUpdate (Context context,boolean login) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		Intent logointent = new Intent(context, WelcomeActivity.class);
		logointent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 is reused by the three editor intents below; they still yield separate
		// PendingIntents because their actions differ and actions count in intent matching.
		PendingIntent logPendingIntent = PendingIntent.getActivity(context,  0,logointent, 0);
		views.setOnClickPendingIntent(R.id.logo, logPendingIntent);
		
		Intent fulltextIntent = new Intent(context, NoteEditActivity.class);
		fulltextIntent.setAction(WIDGET_ACTION_NEW);
        fulltextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent fullListPendingIntent = PendingIntent.getActivity(context, 0, fulltextIntent, 0);
        views.setOnClickPendingIntent(R.id.add_plant_note, fullListPendingIntent);
		
        Intent imageIntent = new Intent(context, NoteEditActivity.class);
        imageIntent.setAction(WIDGET_ACTION_CAMEAR);
        imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent imgListPendingIntent = PendingIntent.getActivity(context, 0, imageIntent, 0);
        views.setOnClickPendingIntent(R.id.add_photo_note, imgListPendingIntent);
        
        Intent soundIntent = new Intent(context, NoteEditActivity.class);
        soundIntent.setAction(WIDGET_ACTION_RECORD);
        soundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent soundListPendingIntent = PendingIntent.getActivity(context, 0, soundIntent, 0);
        views.setOnClickPendingIntent(R.id.add_audio_note, soundListPendingIntent);
       
        PendingIntent pendingIntent = null;
		
        // The per-note intents share a component and differ only in extras, which intent matching
        // ignores, so request code i keeps them apart. FLAG_CANCEL_CURRENT makes sure the new id
        // extra replaces a stale one.
        for (int i = 0; i < nearlyList.size(); i++) {
        	Intent intent = new Intent();
			intent.putExtra("id", nearlyList.get(i).get_ID());
			intent.putExtra("from", "widget");
			intent.setClass(context, NoteViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    pendingIntent = PendingIntent.getActivity(context, i,intent, PendingIntent.FLAG_CANCEL_CURRENT);
			views.setOnClickPendingIntent(items[i], pendingIntent);
		}
        if(login){
        	 // Reuses request code i with an empty intent and FLAG_CANCEL_CURRENT, so each slot's
        	 // earlier open-note PendingIntent is cancelled and replaced.
        	 for (int i = 0; i < items.length; i++) {	        	
 				pendingIntent = PendingIntent.getActivity(context, i,new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
 				views.setOnClickPendingIntent(items[i], pendingIntent);
 			}
        }
       
        // Clears all three slots first, so with two notes the third slot shows empty text rather
        // than a leftover note.
        for(int i=0;i<titles.length;i++){
        	views.setTextViewText(titles[i], "");
        	views.setTextViewText(abstracts[i], "");
        }
		updateTextViewText(views,context);
		return views;
					       
	}
	
	private void updateTextViewText(RemoteViews views,Context context){
		// Any exception stops filling the remaining slots, but the texts already set stay in the
		// returned views.
		try
        {
			for (int i = 0; i < nearlyList.size(); i++)
			{
				Note note = nearlyList.get(i);
				views.setTextViewText(titles[i],note.getTitle());
				String content = note.getContent();
				// Content over 141 characters is cut to its first 140: 200 characters become 140,
				// while exactly 141 is kept as is.
				if(content!=null && content.length()>141){
					content = content.substring(0, 140);
				}
				// Only a value of 0 takes the branch that may show content; any other value shows
				// the encrypted tip.
				if(note.getEncrypted()==0){
					// When the app's local lock is required, the lock message replaces the preview
					// so note text is not shown on the home screen.
					if(TabMainActivity.checkNeedShowLockActivity()){
						views.setTextViewText(abstracts[i],context.getString(R.string.local_pwd_seted));
					}else{
						// HTML tags are stripped from the shortened content before display, and a
						// space is appended.
						views.setTextViewText(abstracts[i],StringUtil.removeHtmlTag(content, false)+" ");
					}
					
				}else{
					try
			        {
						// If the resource lookup throws, the hard-coded literal in the catch is
						// shown instead.
						views.setTextViewText(abstracts[i],context.getString(R.string.note_encry_tip));
			        } catch (Exception err) {views.setTextViewText(abstracts[i],"已加密");}
					
				}								
			}
        } catch (Exception err) {err.printStackTrace(); }
	}

	

}
