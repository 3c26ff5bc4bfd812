package com.quararex.inote.lenovo.activity;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Shadows that give back to the framework what Robolectric's own shadows do differently. */
public class SettingsShadows {

	/**
	 * Robolectric's ShadowActivity keeps its own parent (null for an ActivityGroup's children) and
	 * builds managed dialogs with onCreateDialog(int) only; this hands both back to the framework, so
	 * a tab's screen reaches its group and a dialog built in onCreateDialog(int, Bundle) shows.
	 */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {

		@Implementation
		protected Activity getParent() {
			return reflector(Framework.class, realActivity).getParent();
		}

		@Implementation
		protected void showDialog(int id) {
			reflector(Framework.class, realActivity).showDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Framework.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Framework.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Framework {
			@Direct
			Activity getParent();

			@Direct
			void showDialog(int id);

			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	/**
	 * Robolectric's ShadowAppWidgetManager leaves out updateAppWidget(ComponentName, RemoteViews),
	 * which WidgetComponent calls: it updates every widget of that provider, as the framework does.
	 */
	@Implements(AppWidgetManager.class)
	public static class AppWidgetManagerShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}
