/*
 * Drives the home-screen widget against two IRC peers in a room, using Robolectric's shadow widget
 * manager to create widget views and click their buttons. Each startService the app makes is run
 * by hand through hostWidgetService, which keeps one WidgetService controller in widgetService;
 * that controller is destroyed after each test. The first test saves settings through
 * WidgetActivity and checks the shown log, pause and play through the settings checkbox, and the
 * open-app button. The second test clears the service's static fields to act as a new process,
 * then checks play and a restart with a null intent.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.widget.WidgetActivity;
import com.kw.chat.widget.WidgetProvider;
import com.kw.chat.widget.WidgetService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/** The home-screen widget shows a room's web log; settings, play/pause and open app. */
public class WidgetJobTest extends AppTest {
	/**
	 * Stays null until hostWidgetService first builds the service, and is then reused so that
	 * every later start reaches the same instance.
	 */
	private ServiceController<WidgetService> widgetService;

	@After
	public void stopWidgetService() {
		if (widgetService != null) widgetService.destroy();
	}

	@Test
	public void widgetShowsTheRoomLogAndItsButtonsWork() throws Exception {
		String room = newNick("Widzet");
		try (IrcPeer a = peer("#" + room); IrcPeer b = peer("#" + room)) {
			a.send("TOPIC #" + room + " :Temat widzetu");
			b.await("TOPIC");
			a.send("PRIVMSG #" + room + " :Dzien dobry & \"eko\"");
			b.await("Dzien dobry");

			AppWidgetManager awm = AppWidgetManager.getInstance(app);
			// hostWidgetService expects a WidgetService start queued by this createWidget, so each
			// creation is paired with one call to it.
			int id = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.widget_viewer);
			hostWidgetService();
			int id2 = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.widget_viewer);
			hostWidgetService();
			// each widget's settings button carries its own id
			assertTrue(shadowOf(awm).getViewFor(id2).findViewById(R.id.lleft).performClick());
			// getNextStartedActivity takes this start off Robolectric's queue, which leaves the
			// next queued start to come from the first widget's click.
			assertEquals(id2, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			View widget = shadowOf(awm).getViewFor(id);
			assertTrue(widget.findViewById(R.id.lleft).performClick());
			WidgetActivity set = hostActivity(WidgetActivity.class);
			((EditText) set.findViewById(R.id.edWidgetRoom)).setText("#" + room);
			((EditText) set.findViewById(R.id.edWidgetTime)).setText("1");
			((CheckBox) set.findViewById(R.id.cbWidgetUpd)).setChecked(true);
			click(set, R.id.btnWidgetSave);
			assertTrue(set.isFinishing());
			// Saving queues another WidgetService start, and it runs here before the test waits on
			// the log.
			hostWidgetService();
			waitFor("room log on the widget", () -> text(widget, R.id.textView2).contains("Dzien dobry"));
			assertEquals(room, text(widget, R.id.textView1));
			String log = text(widget, R.id.textView2);
			// The message's & and quotes reach the app escaped inside the room-log XML, so this
			// match holds only if the app decodes them back.
			assertTrue(log, log.contains("Temat: Temat widzetu") && log.contains(a.nick + "> Dzien dobry & \"eko\""));
			assertEquals(View.VISIBLE, widget.findViewById(R.id.imgPause).getVisibility());

			// pause: the widget settings show refreshing off (Robolectric does not apply the provider's own icon update)
			assertTrue(widget.findViewById(R.id.lplay).performClick());
			idle();
			assertTrue(widget.findViewById(R.id.lleft).performClick());
			WidgetActivity paused = hostActivity(WidgetActivity.class);
			assertFalse(((CheckBox) paused.findViewById(R.id.cbWidgetUpd)).isChecked());
			paused.finish();
			// play: the log is refreshed again
			b.send("PRIVMSG #" + room + " :Druga wiadomosc");
			// Once a has received it, the server has also logged it, because relaying and logging
			// happen in one locked handle call; the play refresh below therefore finds it.
			a.await("Druga wiadomosc");
			assertTrue(widget.findViewById(R.id.lplay).performClick());
			idle();
			hostWidgetService();
			waitFor("refreshed log", () -> text(widget, R.id.textView2).contains("Druga wiadomosc"));

			// lRight opens the app, and the started intent must target ChatikPageActivity.
			assertTrue(widget.findViewById(R.id.lRight).performClick());
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(ChatikPageActivity.class.getName(), open.getComponent().getClassName());
		}
	}

	@Test
	public void widgetComesBackAfterTheAppProcessIsRestarted() throws Exception {
		String room = newNick("Restart");
		try (IrcPeer a = peer("#" + room); IrcPeer b = peer("#" + room)) {
			a.send("PRIVMSG #" + room + " :Po restarcie");
			b.await("Po restarcie");
			// Writes the widget settings straight into the preferences, with refreshing off,
			// instead of going through WidgetActivity.
			app.getSharedPreferences("com.kw.chat", 0).edit().putString("prefwroom", room).putInt("prefwtime", 1)
					.putBoolean("prefwupd", false).commit();
			AppWidgetManager awm = AppWidgetManager.getInstance(app);
			int id = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.widget_viewer);
			hostWidgetService();
			newProcess(); // the launcher keeps the widget and its buttons
			// The old controller is dropped without being destroyed, so the next hostWidgetService
			// builds a fresh service as a new process would.
			widgetService = null;
			View widget = shadowOf(awm).getViewFor(id);
			assertTrue(widget.findViewById(R.id.lplay).performClick());
			idle();
			hostWidgetService();
			waitFor("room log after play", () -> text(widget, R.id.textView2).contains("Po restarcie"));

			// the host restarts the killed sticky service with no intent
			widgetService.destroy();
			a.send("PRIVMSG #" + room + " :Znowu tu");
			b.await("Znowu tu");
			widgetService = Robolectric.buildService(WidgetService.class).create();
			// The intent is null here, so the room and timing can come only from state that the
			// service restores on its own; the start id is 2.
			widgetService.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
			waitFor("room log after the restart", () -> text(widget, R.id.textView2).contains("Znowu tu"));
		}
	}

	/** A new app process: the widget service's static state is gone. */
	private static void newProcess() throws ReflectiveOperationException {
		// The three static fields are set to null by reflection, so renaming any of them in
		// WidgetService makes this throw NoSuchFieldException.
		for (String name : new String[] {"context", "reader", "appWidgetIds"}) {
			Field f = WidgetService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** The host's part of startService for the widget's service. */
	private void hostWidgetService() {
		// This takes the oldest queued service start; if nothing is queued, i is null and
		// getComponent throws before the assertion runs.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(WidgetService.class.getName(), i.getComponent().getClassName());
		if (widgetService == null) widgetService = Robolectric.buildService(WidgetService.class, i).create();
		// withIntent replaces the controller's intent, so each later start hands its own intent to
		// the same instance.
		widgetService.withIntent(i).startCommand(0, 1);
	}
}
