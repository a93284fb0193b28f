/*
 * Edits the widget settings kept in the app's private shared preferences. onCreate fills the
 * fields from the stored values, or from defaults for keys never saved. save writes them back and
 * reruns the widget provider's update so it picks up the new values. It then finishes with
 * RESULT_OK and the widget id it was started with.
 */
package com.kw.chat.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.kw.chat.ChatConst;
import com.kw.chat.R;

/**
 * Ustawienia widzetu (pokoj, odswiezanie, tlo, auto) w preferencjach "com.kw.chat", czytanych przez WidgetService.
 */
public class WidgetActivity extends Activity {
	private SharedPreferences SP;
	private EditText edRoom;
	private EditText edTime;
	private SeekBar sbBkg;
	private CheckBox cbUpd;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_widget);
		setTitle (R.string.title_widget);
		SP = getSharedPreferences (ChatConst.TAG_PREFS, Activity.MODE_PRIVATE);
		edRoom = (EditText) findViewById (R.id.edWidgetRoom);
		edTime = (EditText) findViewById (R.id.edWidgetTime);
		sbBkg = (SeekBar) findViewById (R.id.sbWidgetBkg);
		cbUpd = (CheckBox) findViewById (R.id.cbWidgetUpd);
		edRoom.setText (SP.getString (ChatConst.PREF_WIDGET_ROOM, "Towarzyski"));
		edTime.setText (String.valueOf (SP.getInt (ChatConst.PREF_WIDGET_TIME, 10)));
		sbBkg.setProgress (SP.getInt (ChatConst.PREF_WIDGET_BKG, 75));
		cbUpd.setChecked (SP.getBoolean (ChatConst.PREF_WIDGET_UPDATE, false));
		findViewById (R.id.btnWidgetSave).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				save ();
			}
		});
	}

	private void save () {
		// Every '#' is removed, so "#Room" and "Room" are stored the same; if nothing is left, the
		// stored room is kept (see the check before putString).
		String room = edRoom.getText ().toString ().replace ("#", "").trim ();
		int time = SP.getInt (ChatConst.PREF_WIDGET_TIME, 10);
		try {
			// Text that is not a number keeps the previously stored time, 10 if none was saved; a
			// number below 1 is raised to 1, so "0" or "-5" saves 1.
			time = Math.max (1, Integer.parseInt (edTime.getText ().toString ().trim ())); // 0 s: Timer nie przyjmie okresu 0
		} catch (NumberFormatException e) {
			// zostaje poprzednia wartosc
		}
		SharedPreferences.Editor editor = SP.edit ();
		if (room.length () > 0) editor.putString (ChatConst.PREF_WIDGET_ROOM, room);
		editor.putInt (ChatConst.PREF_WIDGET_TIME, time);
		editor.putInt (ChatConst.PREF_WIDGET_BKG, sbBkg.getProgress ());
		editor.putBoolean (ChatConst.PREF_WIDGET_UPDATE, cbUpd.isChecked ());
		editor.apply ();

		// restart serwisu z nowymi ustawieniami
		new WidgetProvider ().onUpdate (this, AppWidgetManager.getInstance (this), null);

		// A widget configuration activity must hand the widget id back with RESULT_OK; when it was
		// opened without that extra, INVALID_APPWIDGET_ID is returned.
		int appWidgetId = getIntent ().getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		setResult (RESULT_OK, new Intent ().putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish ();
	}
}
