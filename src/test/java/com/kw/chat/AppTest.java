package com.kw.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.LoginActivity;
import com.kw.chat.db.DbChatik;
import com.kw.chat.utils.Prefs;
import com.kw.stub.ChatNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Runs the app as Android would on a device, against the stand-in chat network: the launcher intent, services and
 * activities that the app starts are created by the host part here; the rest is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static ChatNetwork net;
	private static int nickNo;
	protected Application app;
	private final ArrayList<ActivityController<?>> activities = new ArrayList<>();
	protected ServiceController<ChatikService> service;

	@Before
	public void startNetwork() {
		if (net == null) net = ChatNetwork.start();
		System.setProperty("chatik.api", net.apiUrl);
		System.setProperty("chatik.fotoapi", net.fotoApiUrl);
		System.setProperty("chatik.weblog", net.weblogUrl);
		app = RuntimeEnvironment.getApplication();
		// a new start of the app: the singletons would still hold the previous test's preferences and database
		for (Class<?> c : new Class<?>[] {Prefs.class, DbChatik.class}) {
			try {
				Field f = c.getDeclaredField("sInstance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	@After
	public void stopApp() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			try { activities.get(i).pause().stop().destroy(); } catch (Exception ignored) { }
		}
		if (service != null) service.destroy();
		ChatikService.initClear();
		idle();
	}

	/** A nick no other test uses. */
	protected static String newNick(String base) {
		return base + (++nickNo);
	}

	/** Runs the main looper until cond holds, while the network threads work; fails after 15 s. */
	protected static void waitFor(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call()) return;
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part of startService: creates the service the app asked for, once. */
	protected void hostServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(ChatikService.class.getName()) && !ChatikService.isRun) {
				service = Robolectric.buildService(ChatikService.class, i).create().startCommand(0, 1);
			}
		}
	}

	/** The host's part of startActivity: creates and shows the next activity the app started, which must be cls. */
	protected <T extends Activity> T hostActivity(Class<T> cls) {
		hostServices();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertTrue("no activity started", i != null);
		assertTrue("started " + i.getComponent(), cls.getName().equals(i.getComponent().getClassName()));
		return show(cls, i);
	}

	protected <T extends Activity> T show(Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i);
		activities.add(c);
		c.setup();
		hostServices();
		idle();
		return c.get();
	}

	/** Starts the app from the launcher: the intent of the manifest's MAIN/LAUNCHER activity. */
	protected Activity launch() throws Exception {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return show(cls, i);
	}

	/** Starts the app from the launcher and logs in on its login form; a null password means a temporary nick. */
	protected ChatikPageActivity login(String nick, String pass) throws Exception {
		ChatikPageActivity main = (ChatikPageActivity) launch();
		LoginActivity form = hostActivity(LoginActivity.class);
		waitFor("login button", () -> form.findViewById(R.id.btnLogin).isEnabled());
		((EditText) form.findViewById(R.id.edNick)).setText(nick);
		((CheckBox) form.findViewById(R.id.checkBox1)).setChecked(pass == null);
		((EditText) form.findViewById(R.id.edPasswd)).setText(pass == null ? "" : pass);
		click(form, R.id.btnLogin);
		waitFor("login", form::isFinishing);
		return main;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("view not clickable", v.performClick());
		idle();
	}

	/** Another user who joined the room. */
	protected static IrcPeer peer(String room) throws Exception {
		IrcPeer p = new IrcPeer(net.ircPort, newNick("os"));
		p.send("JOIN " + room);
		p.await(" 366 ");
		return p;
	}

	/** The Join dialog from the menu: types the room (empty = keeps the offered one), taps Join, waits for its window. */
	protected static void join(ChatikPageActivity main, String typed, String room) {
		shadowOf(main).clickMenuItem(R.id.action_join);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = d.findViewById(R.id.edDlgChanName);
		if (typed.length() > 0) edit.setText(typed);
		d.findViewById(R.id.btnJoin).performClick();
		waitFor("window " + room, () -> room.equalsIgnoreCase(ChatikService.getCurrentDialog().name));
	}

	/** The support fragment of this class in the activity. */
	protected static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) return cls.cast(f);
		throw new AssertionError(cls.getSimpleName());
	}

	/** The texts a list shows, a row a line. */
	protected static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			texts(lv.getAdapter().getView(i, null, lv), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append(' ');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), sb);
	}

	protected static String chat(ChatikPageActivity main) {
		return rows((ListView) main.findViewById(R.id.lvChat));
	}

	/** Taps the entry with that label in the latest menu dialog (a context menu or a dialog listing a menu). */
	protected static void pick(Activity a, int label) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView menu = d.getListView() != null ? d.getListView() : (ListView) shadowOf(d).getView();
		for (int i = 0; i < menu.getCount(); i++) {
			View r = menu.getAdapter().getView(i, null, menu);
			if (shows(r, a.getString(label))) {
				menu.performItemClick(r, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + a.getString(label));
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView) return ((TextView) v).getText().toString().equals(text);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Texts of the server's window idx (0 = system window). */
	protected static String lines(int idx) {
		StringBuilder sb = new StringBuilder();
		for (com.kw.chat.entries.LineItem l : ChatikService.servers.get(1).channels.get(idx).lines)
			sb.append(l.user).append(": ").append(l.data).append('\n');
		return sb.toString();
	}
}
