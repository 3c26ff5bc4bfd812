/*
 * Builds the small widget for each id passed in: a logo that opens the welcome screen and three
 * buttons that open the note editor with a new-note, camera or record action. No note data is
 * read, so each id gets an identical freshly built RemoteViews. The action strings match those of
 * the larger widget, so the editor handles both widgets the same way.
 */
package com.quararex.inote.lenovo.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.NoteEditActivity;
import com.quararex.inote.lenovo.activity.WelcomeActivity;

public class WidgetSmallComponent extends AppWidgetProvider
{
	public final static String     WIDGET_ACTION_NEW     =  "widget.new.note";
	public final static String     WIDGET_ACTION_CAMEAR     =  "widget.camear.note";
	public final static String     WIDGET_ACTION_RECORD     =  "widget.record.note";	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		final int N = appWidgetIds.length;        
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);
            Intent logointent = new Intent(context, WelcomeActivity.class);
    		logointent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// CLEAR_TOP is set with setFlags, replacing any flags already on the intent.
    		PendingIntent logPendingIntent = PendingIntent.getActivity(context,  0,logointent, 0);
    		views.setOnClickPendingIntent(R.id.logo, logPendingIntent);
            
    		Intent fulltextIntent = new Intent(context, NoteEditActivity.class);
    		fulltextIntent.setAction(WIDGET_ACTION_NEW);
            fulltextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All three editor PendingIntents use request code 0 and flags 0; they remain distinct
            // only because each intent carries a different action.
            PendingIntent fullListPendingIntent = PendingIntent.getActivity(context, 0, fulltextIntent, 0);
            views.setOnClickPendingIntent(R.id.add_plant_note, fullListPendingIntent);
    		
            Intent imageIntent = new Intent(context, NoteEditActivity.class);
            imageIntent.setAction(WIDGET_ACTION_CAMEAR);
            imageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent imgListPendingIntent = PendingIntent.getActivity(context, 0, imageIntent, 0);
            views.setOnClickPendingIntent(R.id.add_photo_note, imgListPendingIntent);
            
            Intent soundIntent = new Intent(context, NoteEditActivity.class);
            soundIntent.setAction(WIDGET_ACTION_RECORD);
            soundIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent soundListPendingIntent = PendingIntent.getActivity(context, 0, soundIntent, 0);
            views.setOnClickPendingIntent(R.id.add_audio_note, soundListPendingIntent);
           
            // Updates this one id, so other instances are handled by later loop passes.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
