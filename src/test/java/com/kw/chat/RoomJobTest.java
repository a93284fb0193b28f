/*
 * Runs the main screen's room features against the test IRC server, with peer connections that
 * post into the rooms. The tests cover joining from the recent list or by name, the outgoing text
 * format and incoming lines, ignoring, and the chats list with its leave confirmation. They also
 * cover saving and clearing a conversation and switching between its text and list views.
 * statusBar reads the app's status-bar notification, which the mention test and the activity
 * lifecycle test both check.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.fragment.ListChatsFragment;
import com.kw.chat.fragment.ListNicksFragment;
import com.kw.chat.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Rooms on the main screen: join, talk, the chats list, saving and views, the status-bar notification. */
public class RoomJobTest extends AppTest {

	/** A field (Notification.EXTRA_TITLE, EXTRA_TEXT) of the app's status-bar notification. */
	private String statusBar(String field) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id R.layout.fragment_chatik; a missing extra comes
		// back as the text "null" through String.valueOf.
		return String.valueOf(shadowOf(nm).getNotification(R.layout.fragment_chatik).extras.getCharSequence(field));
	}

	@Test
	public void joinDialogOpensARecentOrTypedRoomWithItsNicksAndTopic() throws Exception {
		String kino = newNick("#kino");
		Prefs.initialize(app);
		// Seeding the recent list before login lets join with an empty name take this room.
		Prefs.getInstance().addLastChannel(Prefs.getInstance().getLastChannels(), kino); // z poprzedniej sesji
		try (IrcPeer ola = new IrcPeer(net.ircPort, newNick("ola"))) {
			ola.send("JOIN " + kino);
			ola.send("TOPIC " + kino + " :Nocne seanse");
			ola.await("TOPIC");
			ChatikPageActivity main = login(newNick("ala"), null);

			join(main, "", kino); // the newest recent room is offered
			waitFor("topic", () -> chat(main).contains("Temat: Nocne seanse"));
			assertEquals(kino, main.getTitle().toString());
			// Page 2 of the pager is the nick list, whose title counts the members: the peer and
			// the app make "Nicki 2".
			ChatikPageActivity.pager.setCurrentItem(2);
			idle();
			assertEquals("Nicki 2", main.getTitle().toString());
			assertEquals(kino, main.getActionBar().getSubtitle());
			String nicks = rows(fragment(main, ListNicksFragment.class).getListView());
			assertTrue(nicks, nicks.contains(ola.nick) && nicks.contains(ChatikService.currentNick));

			String film = newNick("film");
			join(main, film, "#" + film);
			// The room joined last must move to the front of the recent list.
			assertEquals("#" + film, Prefs.getInstance().getLastChannels().get(0));
		}
	}

	@Test
	public void messagesGoOutWithTheTextoutFormatAndComeInFormatted() throws Exception {
		// The format preferences are committed before login so the service builds its prefix from
		// them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("textout_bold", true)
				.putBoolean("textout_italic", true).putString("textout_color", "ff0000").commit();
		String room = newNick("#film");
		try (IrcPeer ola = peer(room)) {
			String nick = newNick("ala");
			ChatikPageActivity main = login(nick, null);
			join(main, room, room);

			EditText edit = main.findViewById(R.id.editSend);
			edit.setText("hej //smile");
			click(main, R.id.btnSend);
			// Bold and italic become "%Fbi%" and the colour becomes "%Cff0000%". The "//smile" in
			// the text is sent as "%Ismile%".
			ola.await("PRIVMSG " + room + " :%Fbi%%Cff0000%hej %Ismile%");
			assertEquals("", edit.getText().toString());
			// The local echo keeps the typed text as written and marks the own nick with "~".
			assertTrue(chat(main).contains("~" + nick + "> hej //smile"));

			ola.send("PRIVMSG " + room + " :%Fb%dobry wieczór");
			waitFor("incoming line", () -> chat(main).contains(ola.nick + "> dobry wieczór"));

			// the user leaves the main screen; a line with the user's nick raises a notification
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ola.send("PRIVMSG " + room + " :" + nick + ", jesteś?");
			// The notification's title is the room and its text is "sender: line".
			waitFor("mention", () -> room.equals(statusBar(Notification.EXTRA_TITLE)));
			assertEquals(ola.nick + ": " + nick + ", jesteś?", statusBar(Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void textoutPrefixTakesTheChosenStylesAndOnlyAFullColour() throws Exception {
		// "f00" has only three digits, so the expected prefix keeps the italic style and has no
		// colour part.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("textout_italic", true)
				.putString("textout_color", "f00").commit();
		launch();
		assertEquals("%Fi%", ChatikService.onetTextoutFormat);
	}

	@Test
	public void anIgnoredNicksLinesAreDropped() throws Exception {
		String room = newNick("#cisza");
		try (IrcPeer ola = peer(room)) {
			ChatikPageActivity main = login(newNick("ala"), null);
			join(main, room, room);
			// The ignore is added after joining. The PART is sent after the spam line, so once the
			// PART shows, the spam line has already been handled.
			ChatikService.addIgnore(ola.nick);
			ola.send("PRIVMSG " + room + " :spam");
			ola.send("PART " + room);
			waitFor("part", () -> chat(main).contains(ola.nick + " wychodzi z pokoju"));
			assertFalse(chat(main).contains("spam"));
		}
	}

	@Test
	public void chatsListSwitchesWindowsAndLeavesARoomAfterConfirming() throws Exception {
		String a = newNick("#a"), b = newNick("#b");
		try (IrcPeer ola = peer(a)) {
			ChatikPageActivity main = login(newNick("ala"), null);
			join(main, a, a);
			join(main, b, b);
			ListView chats = fragment(main, ListChatsFragment.class).getListView();
			// The second-to-last row is room a, because b was joined last; with 4 rows, pos is 2.
			int pos = rows(chats).split("\n").length - 2; // a: the row above b, the last one
			assertTrue(rows(chats).split("\n")[pos].contains(a));

			chats.performItemClick(chats.getAdapter().getView(pos, null, chats), pos, pos);
			idle();
			assertEquals(a, main.getTitle().toString());

			// The close icon sits on a freshly built row view; the click must raise a confirmation
			// and not leave the room at once.
			chats.getAdapter().getView(pos, null, chats).findViewById(R.id.ivChatsClose).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Czy na pewno opuścić " + a + "?", shadowOf(d).getMessage().toString());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The peer sees the PART only after the positive button is pressed.
			ola.await("PART " + a);
			idle();
			assertFalse(rows(chats).contains(a));
			assertTrue(rows(chats).contains(b));
		}
	}

	@Test
	public void conversationIsSavedCleanedAndShownAsTextOrList() throws Exception {
		String room = newNick("#zapis");
		try (IrcPeer ola = peer(room)) {
			ChatikPageActivity main = login(newNick("ala"), null);
			join(main, room, room);
			ola.send("PRIVMSG " + room + " :pierwsza");
			ola.send("PRIVMSG " + room + " :do zapisania");
			waitFor("line", () -> chat(main).contains("do zapisania"));

			shadowOf(main).clickMenuItem(R.id.action_savedialog);
			assertEquals("Rozmowa zapisana w katalogu Chatik", ShadowToast.getTextOfLatestToast());
			File[] saved = new File(Environment.getExternalStorageDirectory(), "Chatik")
					.listFiles((dir, name) -> name.startsWith(room.substring(1)) && name.endsWith(".htm"));
			assertEquals(1, saved.length);
			String[] html = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8").split("\n");
			// Each saved line must start with "[" and end with "<br>".
			assertTrue(html.length > 1 && Arrays.stream(html).allMatch(l -> l.startsWith("[") && l.endsWith("<br>")));
			assertTrue(html[html.length - 1].contains("<b>" + ola.nick + "></b> do zapisania"));

			ListView lv = main.findViewById(R.id.lvChat);
			// The index is taken before switching views, so the same last line is compared in both
			// layouts.
			int last = lv.getAdapter().getCount() - 1;
			shadowOf(main).clickMenuItem(R.id.action_view_list);
			View row = lv.getAdapter().getView(last, null, lv);
			assertEquals("do zapisania", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
			assertTrue(((TextView) row.findViewById(R.id.textView2)).getText().toString().endsWith("] " + ola.nick));
			shadowOf(main).clickMenuItem(R.id.action_view_text);
			row = lv.getAdapter().getView(last, null, lv);
			assertTrue(((TextView) row.findViewById(R.id.textView1)).getText().toString().endsWith(ola.nick + "> do zapisania"));

			shadowOf(main).clickMenuItem(R.id.action_clean);
			// Cleaning must empty the chat adapter.
			assertEquals(0, lv.getAdapter().getCount());
		}
	}

	@Test
	public void statusBarShowsTheAppWhileRunningAndBusyOnceTheScreenCloses() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity is built from the launcher intent, and the service is started by hand after
		// it.
		ActivityController<ChatikPageActivity> c = Robolectric.buildActivity(ChatikPageActivity.class, i).setup();
		hostServices();
		idle();
		assertEquals("Chatik", statusBar(Notification.EXTRA_TITLE));
		assertEquals("", statusBar(Notification.EXTRA_TEXT));

		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		// The text switches to the background message only after the finished activity is paused,
		// stopped and destroyed.
		c.pause().stop().destroy();
		assertEquals("Chatik działa w tle", statusBar(Notification.EXTRA_TEXT));
	}
}
