/*
 * Tests the friends list and the ignore list, two ListActivity screens whose rows open a menu that
 * tapRow drives. The friends test fills the service's static friends lists by hand. It then checks
 * row colours under the black theme and that add and delete leave the list unchanged. It also
 * checks that the card and private talk entries open NickInfoActivity and send an INVITE. The
 * ignore test hides a peer's channel messages after the nick menu ignores it and shows them again
 * after removal from the list. It also adds a nick typed with surrounding spaces.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.ListFriendsActivity;
import com.kw.chat.activity.ListIgnoreActivity;
import com.kw.chat.activity.NickInfoActivity;
import com.kw.chat.entries.NickIgnore;
import com.kw.chat.utils.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The friends list and the ignore list. */
public class ListsJobTest extends AppTest {

	@Test
	public void friendsListTapOpensCardAndPrivateTalkWhileIrcAddAndDeleteDoNothing() throws Exception {
		String me = newNick("kumpel");
		net.registerNick(me, "haslo1");
		// The peer has to be on the server so the private talk INVITE has someone to reach.
		try (IrcPeer p = new IrcPeer(net.ircPort, newNick("ziom"))) {
			ChatikPageActivity main = login(me, "haslo1");
			// the list as the Onet connection reports friends (a plain IRC server has no friends list)
			ChatikService.listFriendsOn.add(p.nick + "\nonline");
			ChatikService.listFriendsOff.add("daleki\noffline");
			// The theme is stored before the list opens so the rows use the dark palette.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.THEME, "black").commit();
			shadowOf(main).clickMenuItem(R.id.action_listfriends);
			ListFriendsActivity list = hostActivity(ListFriendsActivity.class);
			// a row shown for an offline friend (grey) and reused for an online one takes the dark theme's white again
			ListView lv = list.getListView();
			// Position 1 is the offline entry, since the online list comes first.
			View row = lv.getAdapter().getView(1, null, lv);
			assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.toptext)).getCurrentTextColor());
			row = lv.getAdapter().getView(0, row, lv);
			assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.toptext)).getCurrentTextColor());

			shadowOf(list).clickMenuItem(R.id.action_addfriend);
			AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(add).getView()).setText("nowy");
			add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// assertSame proves no new dialog, such as an error, appeared after the positive
			// click.
			assertSame("no error", add, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(2, list.getListView().getCount());

			tapRow(list, 0, R.string.menu_delfriend);
			assertEquals(2, list.getListView().getCount());
			tapRow(list, 0, R.string.menu_nickinfo);
			Intent card = shadowOf(list).getNextStartedActivity();
			assertEquals(NickInfoActivity.class.getName(), card.getComponent().getClassName());
			assertEquals(p.nick, card.getStringExtra("nick"));
			tapRow(list, 0, R.string.menu_priv_nick);
			// The private talk request reaches the peer as an INVITE naming it, with a "^" in the
			// line.
			p.await("INVITE " + p.nick, "^");
			assertTrue(list.isFinishing());
			// The result intent's action carries the friend's nick back to the calling screen.
			assertEquals(p.nick, shadowOf(list).getResultIntent().getAction());
		}
	}

	@Test
	public void ignoredNickIsHiddenUntilDeletedFromTheIgnoreList() throws Exception {
		String me = newNick("cicha"), room = "#" + newNick("hala");
		net.registerNick(me, "haslo1");
		try (IrcPeer p = new IrcPeer(net.ircPort, newNick("gadula"))) {
			ChatikPageActivity main = login(me, "haslo1");
			p.send("JOIN " + room);
			// 366 ends the NAMES reply, so the peer is fully in the room before the app joins it.
			p.await(" 366 ");
			NickJobTest.joinWithNicks(main, room, p.nick);
			NickJobTest.tapNick(main, p.nick, R.string.menu_addignore);
			p.send("PRIVMSG " + room + " :spam");
			p.send("NOTICE " + room + " :koniec"); // notices are not filtered: once it is shown, so is the spam
			waitFor("notice", () -> lines(0).contains("koniec"));
			assertFalse(lines(1).contains("spam"));

			shadowOf(main).clickMenuItem(R.id.action_listignore);
			ListIgnoreActivity list = hostActivity(ListIgnoreActivity.class);
			int i = position(list, p.nick);
			assertTrue(i > -1);
			tapRow(list, i, R.string.menu_del_ignore);
			assertEquals(-1, position(list, p.nick));
			p.send("PRIVMSG " + room + " :witam");
			waitFor("message shown", () -> lines(1).contains(p.nick + ": witam"));

			shadowOf(list).clickMenuItem(R.id.action_addignore);
			AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(add).getView()).setText(" natret ");
			add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(position(list, "natret") > -1);
		}
	}

	/**
	 * Returns the first row whose NickIgnore nickName equals the nick exactly, or -1.
	 */
	private static int position(ListIgnoreActivity list, String nick) {
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (((NickIgnore) lv.getItemAtPosition(i)).nickName.equals(nick)) return i;
		return -1;
	}

	/** Taps the row (which opens its context menu) and the menu entry with that label. */
	private static void tapRow(ListActivity a, int pos, int label) {
		ListView lv = a.getListView();
		idle();
		// getChildAt takes an index among laid-out children, so the adapter position is shifted by
		// the first visible one. The idle before it gives the list time to lay out its rows.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
		pick(a, label);
	}
}
