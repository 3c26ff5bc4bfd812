/*
 * Extends Robolectric's widget-manager shadow with the provider-wide update, so the app's widget
 * refreshes reach the views the shadow keeps for each created widget.
 */
package com.quararex.inote.lenovo.activity;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's ShadowAppWidgetManager leaves out updateAppWidget(ComponentName, RemoteViews),
 * which WidgetComponent calls: this updates every widget of that provider, as the framework does.
 */
@Implements(AppWidgetManager.class)
public class SettingsShadowAppWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Collects every widget id created for that provider and passes them to the per-id update.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
