/*
 * Tests app-wide actions on the running app. The share, mail and about entries must start the
 * expected intents. Exit must clear the session, stop the service, drop the notification and make
 * the nick disappear from the IRC server. A connection dropped by the server must show an error
 * dialog whose button leads to the login form with the nick filled in. IrcPeer acts as a second
 * user and checks presence with WHOIS.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.LoginActivity;
import com.kw.chat.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class AppJobTest extends AppTest {

	@Test
	public void shareMailAndAboutLinksStartTheirIntents() throws Exception {
		ChatikPageActivity main = (ChatikPageActivity) launch();
		hostActivity(LoginActivity.class).onBackPressed();
		shadowOf(main).clickMenuItem(R.id.action_share_link);
		// The share action is wrapped in a chooser, so the ACTION_SEND intent itself is the
		// chooser's EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(main).clickMenuItem(R.id.action_settings);
		ListView list = hostActivity(SettingActivity.class).getListView();
		// The about entries tapped below sit in the last row of the settings list.
		View about = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		tap(about, "Napisz do nas");
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap(about, "Chatik na Facebooku");
		assertEquals("fb://page/100000000000000", started().getDataString());
		tap(about, "Oceń w Google Play");
		assertEquals("market://details?id=com.kw.chat", started().getDataString());
	}

	@Test
	public void exitClearsTheSessionStopsTheServiceAndLeavesTheChat() throws Exception {
		String nick = "~" + newNick("wyjscie");
		ChatikPageActivity main = login(nick.substring(1), null);
		try (IrcPeer peer = new IrcPeer(net.ircPort, newNick("obserwator"))) {
			assertTrue(online(peer, nick));
			NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(bar).size());
			shadowOf(main).clickMenuItem(R.id.action_exit);
			assertTrue(main.isFinishing());
			assertEquals("", ChatikService.currentNick);
			assertTrue(ChatikService.servers.isEmpty());
			assertEquals(ChatikService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			// The test destroys the service itself and clears the field, so stopApp does not
			// destroy it a second time.
			service.destroy(); // the host's part of stopService
			service = null;
			assertEquals(0, shadowOf(bar).size());
			waitFor("QUIT", () -> !online(peer, nick));
		}
	}

	@Test
	public void droppedConnectionOffersReconnectToTheLoginForm() throws Exception {
		String nick = newNick("Zerwany");
		net.registerNick(nick, "haslo1");
		login(nick, "haslo1");
		try (IrcPeer peer = new IrcPeer(net.ircPort, newNick("duch"))) {
			peer.send("PRIVMSG NickServ :RECOVER " + nick + " haslo1"); // serwer zrywa polaczenie aplikacji
			waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Połączenie zostało przerwane.", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(nick, text(hostActivity(LoginActivity.class), R.id.edNick));
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static void tap(View root, String label) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Only the first view showing the label is clicked; get(0) throws when none is found, and
		// the assertion fails when the view has no click listener.
		assertTrue(label, found.get(0).performClick());
	}

	// WHOIS od innego uzytkownika; 401 = nicka nie ma na serwerze
	private static boolean online(IrcPeer p, String nick) throws Exception {
		p.send("WHOIS " + nick);
		// 318 ends the WHOIS reply, so the 401 check runs on the complete answer; removeIf also
		// drops those lines, so the next call starts clean.
		p.await(" 318 ", nick);
		synchronized (p.lines) {
			return !p.lines.removeIf(l -> l.contains(" 401 "));
		}
	}
}
