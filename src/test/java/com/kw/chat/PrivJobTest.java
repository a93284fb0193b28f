/*
 * Drives a logged-in app and a separate IRC peer connection on the test server through private
 * talks. The first test opens a talk from the menu dialog and sends one message each way. The
 * second has the peer create a talk channel and invite the app, which accepts. The peer then
 * invites the app to a room, which it declines. editIn finds the dialog's text field, and
 * invitation waits until the wanted dialog is the newest one showing.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kw.chat.activity.ChatikPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Private talk: the priv dialog, and invitations from another user to a private talk or a room. */
public class PrivJobTest extends AppTest {

	/**
	 * Depth-first search that returns the first EditText found, checking the view itself before
	 * its children in index order; it returns null when the tree has none.
	 */
	private static EditText editIn(View v) {
		if (v instanceof EditText) return (EditText) v;
		// The instanceof test is part of the loop condition, so a leaf that is not a ViewGroup
		// ends the loop at once and is never cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editIn(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/** Waits for the invitation dialog with this title; returns it. */
	private static AlertDialog invitation(String title) {
		// The title is compared because an earlier dialog can still be the latest one showing;
		// polling stops only once the newest dialog has this exact title.
		waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void privDialogOpensATalkWithTheNick() throws Exception {
		try (IrcPeer ola = new IrcPeer(net.ircPort, newNick("ola"))) {
			ChatikPageActivity main = login(newNick("ala"), null);
			shadowOf(main).clickMenuItem(R.id.action_priv);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The priv dialog is reached only as a window, so its input field is found by walking
			// the decor view.
			editIn(d.getWindow().getDecorView()).setText(ola.nick);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(ola.nick, main.getTitle().toString());

			((EditText) main.findViewById(R.id.editSend)).setText("cześć");
			click(main, R.id.btnSend);
			// The peer waits for a line carrying both the app's current nick and the PRIVMSG with
			// the typed text.
			ola.await(ChatikService.currentNick, "PRIVMSG " + ola.nick + " :cześć");
			ola.send("PRIVMSG " + ChatikService.currentNick + " :hej");
			waitFor("reply", () -> chat(main).contains(ola.nick + "> hej"));
		}
	}

	@Test
	public void invitationsToATalkOrARoomAskFirst() throws Exception {
		try (IrcPeer ola = new IrcPeer(net.ircPort, newNick("ola"))) {
			login(newNick("ala"), null);
			String me = ChatikService.currentNick;
			// ola does what ConnectIrc.invite does: JOIN ^nick, then INVITE nick to the room the server gave
			ola.send("JOIN ^" + me);
			String join = ola.await("JOIN ^" + me);
			// The channel name is the last space-separated token with colons removed; for ":x!u@h
			// JOIN :^abc" that gives "^abc".
			String talk = join.substring(join.lastIndexOf(' ') + 1).replace(":", "");
			ola.send("INVITE " + me + " " + talk);
			AlertDialog d = invitation("Zaproszenie do rozmowy");
			assertEquals(ola.nick + " zaprasza Cię do rozmowy prywatnej. Odebrać?", shadowOf(d).getMessage().toString());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Accepting must make the app JOIN the talk channel; the "me!" prefix ties the awaited
			// line to the app's own connection.
			ola.await(me + "!", "JOIN " + talk);
			waitFor("talk window", () -> talk.equals(ChatikService.getCurrentDialog().name));

			String room = newNick("#klub");
			ola.send("JOIN " + room);
			// The peer waits for numeric 366 (end of NAMES) for this room, so it is in the room
			// before it invites.
			ola.await(" 366 ", room);
			ola.send("INVITE " + me + " " + room);
			d = invitation("Zaproszenie do pokoju");
			assertEquals(ola.nick + " zaprasza Cię do pokoju " + room + "\nWejść?", shadowOf(d).getMessage().toString());
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			// Declining must leave the room out of the server's window list (index below zero),
			// and the talk must stay the current window.
			assertTrue(ChatikService.servers.get(Server.CHATIK).getIndeks(room) < 0);
			assertEquals(talk, ChatikService.getCurrentDialog().name);
		}
	}
}
