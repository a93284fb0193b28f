/*
 * Handles home-screen widget broadcasts. Updates start WidgetService with every widget id of this
 * provider, and the play/pause click flips the stored auto-refresh setting and swaps the icons.
 * Removing the last widget stops the service. Service state is shared through WidgetService's
 * static fields and the preferences file.
 */
package com.kw.chat.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.kw.chat.ChatConst;
import com.kw.chat.R;

public class WidgetProvider extends AppWidgetProvider {
	protected static final String TAG = "ChatViewierProvider";
	protected static final boolean D = false;	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int [] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		// All ids are fetched rather than using the appWidgetIds argument, which onReceive passes
		// as null.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Intent i=new Intent (context.getApplicationContext(), WidgetService.class);
		i.putExtra ("isWidget", true);
		i.putExtra ("widgetIds", allWidgetIds);
		context.startService (i);
		super.onUpdate (context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_viewer);
		ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
		if (intent.getAction().equals (ChatConst.ACTION_CLICK_SWITCH)) {			
			boolean prefUpdate;
			SharedPreferences SP = context.getSharedPreferences (ChatConst.TAG_PREFS, Activity.MODE_PRIVATE);
			// Toggle: a stored false becomes true. The new value is written back with apply, whose
			// in-memory update lets a service started right afterwards read it.
			prefUpdate = SP.getBoolean (ChatConst.PREF_WIDGET_UPDATE, false);
			prefUpdate = !prefUpdate;
			WidgetService.prefUpdate = prefUpdate;

			SharedPreferences.Editor editor=SP.edit();				
			editor.putBoolean (ChatConst.PREF_WIDGET_UPDATE, prefUpdate);
			editor.apply();  
			if (prefUpdate) {
				views.setViewVisibility(R.id.imgPlay, View.INVISIBLE);
				views.setViewVisibility(R.id.imgPause, View.VISIBLE);
				// The running timer is stopped in both branches; when enabled, onUpdate restarts
				// the service, whose onStartCommand schedules a fresh timer.
				WidgetService.stopUpdateTimer ();
				onUpdate (context, appWidgetManager, null); // serwis moze jeszcze nie dzialac w tym procesie
			} else {	   
				views.setViewVisibility(R.id.imgPlay, View.VISIBLE);
				views.setViewVisibility(R.id.imgPause, View.INVISIBLE);
				WidgetService.stopUpdateTimer ();
			}

			appWidgetManager.updateAppWidget(watchWidget, views);
		}
		// The base class routes standard widget actions to onUpdate and onDisabled.
		super.onReceive (context, intent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		Intent i=new Intent (context.getApplicationContext(), WidgetService.class);
		context.stopService (i);
		super.onDisabled(context);
	}	
}
