/*
 * Changes settings through the settings screen's preference rows and dialogs, then checks their
 * effect after the app restarts. The effects checked are away and private-message replies to a
 * peer, the outgoing text format, the chat background, the font size and the language. A second
 * test uses the large-screen layout: side toggles, their state kept across a relaunch, and picking
 * a room from the channel list. pick finds and taps a preference row by key, and choose taps an
 * entry by label in the dialog that tap opened.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kw.chat.activity.ChannelsActivity;
import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.SettingActivity;
import com.kw.chat.fragment.ChatikFragment;
import com.kw.chat.fragment.ListChatsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The settings and their effect on return, and the tablet layout. */
public class SettingsJobTest extends AppTest {

	@Test
	public void settingsChangedOnTheSettingsScreenApplyOnReturn() throws Exception {
		String room = "#" + newNick("ustaw");
		ChatikPageActivity main = login(newNick("ustaw"), null);
		join(main, room, room);
		try (IrcPeer p = peer(room)) {
			shadowOf(main).clickMenuItem(R.id.action_settings);
			SettingActivity set = hostActivity(SettingActivity.class);
			ListView root = set.getListView();
			// These two switches take effect only after the restart; the replies 301 with "Busy"
			// and 486 below check them.
			pick(root, "prefpriv");
			pick(root, "prefmoder");
			choose(pick(root, "pref_language"), "English");
			ListView look = ((PreferenceScreen) pick(root, "screen_layout")).getDialog().findViewById(android.R.id.list);
			choose(pick(look, "background_color"), "Ciemny");
			EditTextPreference font = (EditTextPreference) pick(look, "font_size");
			font.getEditText().setText("20");
			((AlertDialog) font.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ListView out = ((PreferenceScreen) pick(root, "screen_textout")).getDialog().findViewById(android.R.id.list);
			pick(out, "textout_bold");
			choose(pick(out, "textout_color"), "Czerwony");
			set.onBackPressed();
			assertTrue(set.isFinishing());
			// The settings result is handed back to main by hand; main then finishes and a new
			// main screen is created.
			shadowOf(main).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
			assertTrue(main.isFinishing());
			ChatikPageActivity again = hostActivity(ChatikPageActivity.class);
			// The main looper clock is moved on 700 ms, so work the restarted screen posted with a
			// delay has run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

			String me = ChatikService.currentNick;
			p.send("WHOIS " + me);
			p.await(" 301 ", me, "Busy");
			p.send("PRIVMSG " + me + " :hej");
			p.await(" 486 ", me);

			ChatikFragment.editSend.setText("Czesc");
			click(again, R.id.btnSend);
			// Bold and red make the prefix "%Fb%%Cff0000%".
			p.await("PRIVMSG " + room + " :%Fb%%Cff0000%Czesc");

			ListView chat = again.findViewById(R.id.lvChat);
			assertEquals(Color.BLACK, ((ColorDrawable) chat.getBackground()).getColor());
			ListAdapter lines = chat.getAdapter();
			TextView own = lines.getView(lines.getCount() - 1, null, chat).findViewById(R.id.textView1);
			assertTrue(own.getText().toString(), own.getText().toString().endsWith("> Czesc"));
			// The font size is in sp, so 20 gives 20 × scaledDensity pixels.
			assertEquals(20 * again.getResources().getDisplayMetrics().scaledDensity, own.getTextSize(), 0.01);
			assertEquals("en", again.getResources().getConfiguration().locale.getLanguage());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletShowsThreePanesWithSideTogglesAndReturnsFromTheChannelList() throws Exception {
		// pager is static, so a value left from an earlier phone-layout test is cleared.
		ChatikPageActivity.pager = null; // a tablet never builds the phone pager (the field is static)
		String room = "#" + newNick("tablet");
		ChatikPageActivity main = login(newNick("tablet"), null);
		View left = main.findViewById(R.id.layoutLeft), right = main.findViewById(R.id.layoutRight);
		assertTrue(left.isShown() && main.findViewById(R.id.fragChat).isShown() && right.isShown());
		click(main, R.id.btnLeftSide);
		assertFalse(left.isShown());
		click(main, R.id.btnLeftSide);
		assertTrue(left.isShown());
		click(main, R.id.btnRightSide);
		assertFalse(right.isShown());

		// The relaunched screen must show the panes as last toggled: left shown, right hidden.
		ChatikPageActivity again = (ChatikPageActivity) launch();
		assertTrue(again.findViewById(R.id.layoutLeft).isShown());
		assertFalse(again.findViewById(R.id.layoutRight).isShown());

		try (IrcPeer p = peer(room)) {
			join(again, room, room);
			ListView chats = fragment(again, ListChatsFragment.class).getListView();
			// Row 1 is the system window; selecting it changes the subtitle away from the room.
			chats.performItemClick(chats.getAdapter().getView(1, null, chats), 1, 1); // system window
			assertFalse(room.equals(again.getActionBar().getSubtitle().toString()));
			shadowOf(again).clickMenuItem(R.id.action_listroom);
			ChannelsActivity list = hostActivity(ChannelsActivity.class);
			RecyclerView all = ChannelJobTest.page(list, 0);
			// The room's row reads "room 2 …" once both the app and the peer are in it.
			waitFor("channel list", () -> ChannelJobTest.rows(all).contains(room + " 2 "));
			int pos = ChannelJobTest.rows(all).indexOf(room + " 2 ");
			// The row is scrolled into view first, since findViewHolderForAdapterPosition returns
			// null for a position that has no bound view.
			all.scrollToPosition(pos);
			idle();
			all.findViewHolderForAdapterPosition(pos).itemView.performClick();
			assertTrue(list.isFinishing());
			// Passing the channel list's result back must make the room the current window again.
			shadowOf(again).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			assertEquals(room, again.getActionBar().getSubtitle().toString());
		}
	}

	/** Taps the row of the preference with this key. */
	private static Preference pick(ListView list, String key) {
		// Linear search by key; it clicks the row, runs idle() and returns the preference so the
		// caller can reach its dialog, and it throws AssertionError when no row has the key.
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (key.equals(((Preference) a.getItem(i)).getKey())) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				idle();
				return (Preference) a.getItem(i);
			}
		}
		throw new AssertionError("no setting " + key);
	}

	/** Chooses an entry in the open dialog of a list setting. */
	private static void choose(Preference pref, String entry) {
		// The entry is matched on each item's toString, so the label must match exactly; a missing
		// label throws AssertionError.
		ListView lv = ((AlertDialog) ((DialogPreference) pref).getDialog()).getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (entry.equals(lv.getAdapter().getItem(i).toString())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}
}
