/*
 * Drives the channel list and channel info screens end to end. IrcPeer connections fill rooms on
 * the test network, the app logs in, and each test steps the UI through Robolectric shadows. Each
 * test checks both what the screens show and which IRC lines the peers receive. ChannelsActivity's
 * page 0 is the full room list and page 1 the AJOIN tab; both are reached through the activity's
 * fragments in index order. registeredLogin waits for the service's identified flag, so features
 * that need a registered nick are used only after identification.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.kw.chat.activity.ChannelInfoActivity;
import com.kw.chat.activity.ChannelsActivity;
import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.fragment.ListChatsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The channel list and the channel info, and the AJOIN replies they rest on. */
public class ChannelJobTest extends AppTest {
	/**
	 * Password registered for the nick in registeredLogin and then sent at login, so
	 * identification can succeed.
	 */
	private static final String PASS = "tajne12";

	@Test
	public void channelListShowsRoomsByUsersAndJoinsTheOneSearchedFor() throws Exception {
		String duzy = "#" + newNick("duzy"), maly = "#" + newNick("maly");
		// Two peers in duzy and one in maly give the expected user counts 2 and 1. Closing the
		// resources at the end makes every peer quit.
		try (IrcPeer p1 = peer(duzy); IrcPeer p2 = peer(duzy); IrcPeer p3 = peer(maly)) {
			p1.send("TOPIC " + duzy + " :Rozmowy o wszystkim");
			// Waiting for the second peer to see the TOPIC means the server holds the topic before
			// the app asks for the list; otherwise the duzy row could show no topic.
			p2.await("TOPIC", duzy);
			ChatikPageActivity main = login(newNick("lista"), null);
			shadowOf(main).clickMenuItem(R.id.action_listroom);
			ChannelsActivity list = hostActivity(ChannelsActivity.class);
			RecyclerView all = page(list, 0);
			// The trailing space is part of the row text: a room without a topic renders as name,
			// count and an empty title joined by spaces, e.g. "#maly 1 ".
			waitFor("channel list", () -> rows(all).contains(maly + " 1 "));
			List<String> rows = rows(all);
			int d = rows.indexOf(duzy + " 2 Rozmowy o wszystkim"), m = rows.indexOf(maly + " 1 ");
			// The busier room must sort above the smaller one. indexOf gives -1 for a missing row,
			// so d > -1 also proves the topic reached the row.
			assertTrue(rows.toString(), d > -1 && d < m);
			// tymczasowy nick: zakladka AJOIN tylko z informacja
			assertEquals(list.getString(R.string.label_chan_unregister), text(pageView(list, 1), R.id.tvChanInfo));

			AutoCompleteTextView search = list.findViewById(R.id.autoCompleteTextView1);
			// Four characters after the '#' must leave exactly one suggestion. The completed text
			// has no '#', as the assertion after performCompletion checks.
			search.setText(maly.substring(1, 5));
			waitFor("suggestion", () -> search.getAdapter().getCount() == 1);
			search.showDropDown(); // Robolectric reports the window as GONE, so the field does not open it itself
			idle();
			search.setListSelection(0);
			search.performCompletion();
			idle();
			assertEquals(maly.substring(1), search.getText().toString());
			// m comes from the earlier rows snapshot, so it is still the adapter position of maly.
			// Tapping that row joins it, and the peer already in the room sees the JOIN.
			all.findViewHolderForAdapterPosition(m).itemView.performClick();
			p3.await("JOIN", maly);
			assertTrue(list.isFinishing());
			// Robolectric does not hand a finished activity's result to its caller, so it is
			// delivered to main by hand before the room window can open.
			shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			waitFor("room window", () -> maly.equals(main.getTitle().toString()));
		}
	}

	@Test
	public void channelInfoRegistersTheRoomSavesItsSettingsAndAddsItToAjoin() throws Exception {
		String room = "#" + newNick("moj");
		ChatikPageActivity main = registeredLogin();
		join(main, room, room);
		try (IrcPeer p = peer(room)) {
			View chats = fragment(main, ListChatsFragment.class).getView();
			waitFor("chats list row", () -> find(chats, room) != null);
			// The matching text view sits inside the chats row; the loop below climbs parents
			// until it reaches the view that holds the info icon.
			View row = find(chats, room);
			while (row.findViewById(R.id.ivChatsInfo) == null) row = (View) row.getParent();
			assertTrue(row.findViewById(R.id.ivChatsInfo).performClick());
			ChannelInfoActivity info = hostActivity(ChannelInfoActivity.class);
			// An unregistered room shows the temporary panel. Its button registers the room, after
			// which the scroll view appears and the register text gets filled in.
			waitFor("unregistered panel", () -> info.findViewById(R.id.lChanInfoTemp).isShown());
			click(info, R.id.btnChanInfoTemp);
			waitFor("channel info", () -> info.findViewById(R.id.scChanInfo).isShown()
					&& text(info, R.id.tvChanInfoRegister).length() > 0);

			// Edit mode makes the fields editable; the M and L checkboxes map to channel modes m
			// and l, with the L field as the limit.
			shadowOf(info).clickMenuItem(R.id.action_edit);
			((EditText) info.findViewById(R.id.edChanInfoTopic)).setText("Nowy temat");
			((EditText) info.findViewById(R.id.edChanInfoUrl)).setText("http://example.com/pokoj");
			((EditText) info.findViewById(R.id.edChanInfoDesc)).setText("Opis pokoju");
			((CheckBox) info.findViewById(R.id.cbChanInfoM)).setChecked(true);
			((CheckBox) info.findViewById(R.id.cbChanInfoL)).setChecked(true);
			((EditText) info.findViewById(R.id.edChanInfoL)).setText("20");
			click(info, R.id.fabChanInfoSave);
			assertEquals(info.getString(R.string.tekst_save_chaninfo), ShadowToast.getTextOfLatestToast());
			p.await("TOPIC " + room + " :Nowy temat");
			// Only M and L were ticked, yet the expected line also clears i and s. The save sends
			// the full mode state, with the limit 20 as the argument.
			p.await("MODE " + room + " -is+ml 20");

			shadowOf(info).clickMenuItem(R.id.action_ajoin_add);
			waitFor("ajoin toast", () -> (room + " " + info.getString(R.string.tekst_ajoin_added)).equals(ShadowToast.getTextOfLatestToast()));

			// A fresh activity from the same intent must show the saved values again, not values
			// left in the edited views.
			ChannelInfoActivity again = show(ChannelInfoActivity.class, info.getIntent());
			waitFor("saved info", () -> text(again, R.id.tvChanInfoDesc).equals("Opis pokoju"));
			waitFor("saved modes", () -> ((CheckBox) again.findViewById(R.id.cbChanInfoM)).isChecked());
			assertEquals("http://example.com/pokoj", text(again, R.id.tvChanInfoUrl));
			assertEquals("Nowy temat", text(again, R.id.tvChanInfoTopic));
			assertEquals("20", text(again, R.id.tvChanInfoL));
		}
	}

	/** AJOIN replies of NickServ (added, already on, removed, empty list) and what the AJOIN tab shows. */
	@Test
	public void ajoinRepliesKeepTheAjoinTabInStep() throws Exception {
		String room = "#" + newNick("ulub"), nowy = "#" + newNick("nowy");
		ChatikPageActivity main = registeredLogin();
		shadowOf(main).clickMenuItem(R.id.action_listroom);
		ChannelsActivity list = hostActivity(ChannelsActivity.class);
		((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select();
		RecyclerView ajoin = page(list, 1);
		String empty = list.getString(R.string.label_chan_empty);
		// An empty AJOIN list shows the empty label and keeps the RecyclerView hidden.
		waitFor("empty AJOIN list", () -> empty.equals(text(pageView(list, 1), R.id.tvChanInfo)) && !ajoin.isShown());

		// The info screen is opened directly with a room name and server id; the room need not
		// exist to be added to AJOIN.
		Intent i = new Intent(app, ChannelInfoActivity.class).putExtra("name", room).putExtra("server_id", Server.CHATIK);
		ChannelInfoActivity info = show(ChannelInfoActivity.class, i);
		shadowOf(info).clickMenuItem(R.id.action_ajoin_add);
		waitFor("added", () -> (room + " " + info.getString(R.string.tekst_ajoin_added)).equals(ShadowToast.getTextOfLatestToast()));
		// A second add gets the already-on reply instead of a second row.
		shadowOf(info).clickMenuItem(R.id.action_ajoin_add);
		waitFor("already on", () -> (room + " " + info.getString(R.string.tekst_ajoin_already_exist)).equals(ShadowToast.getTextOfLatestToast()));
		info.finish();
		idle();
		// After the info screen closes, the AJOIN tab holds exactly the one room and is visible.
		assertEquals(Arrays.asList(room), rows(ajoin));
		assertTrue(ajoin.isShown());

		// The close icon first opens a confirmation dialog; only its positive button goes on to
		// remove the room.
		ajoin.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivAjoinClose).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("removed", () -> (room + " " + list.getString(R.string.tekst_ajoin_deleted)).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(empty, text(pageView(list, 1), R.id.tvChanInfo));

		try (IrcPeer p = peer(nowy)) {
			// A refresh reloads both pages. Its empty AJOIN reply must leave the empty label and
			// end the progress indicator.
			shadowOf(list).clickMenuItem(R.id.action_refresh_listroom);
			RecyclerView all = page(list, 0);
			waitFor("refreshed list", () -> rows(all).contains(nowy + " 1 "));
			assertEquals(0, rows(ajoin).size());
			assertEquals(empty, text(pageView(list, 1), R.id.tvChanInfo));
			assertFalse(pageView(list, 1).findViewById(R.id.progressChan).isShown()); // only the empty-list reply ends it
		}
	}

	/**
	 * Registers a unique nick with PASS, logs in with it and returns once the service reports the
	 * nick identified.
	 */
	private ChatikPageActivity registeredLogin() throws Exception {
		String nick = newNick("Staly");
		net.registerNick(nick, PASS);
		ChatikPageActivity main = login(nick, PASS);
		waitFor("identified", () -> ChatikService.nickRegistered);
		return main;
	}

	private static View pageView(Activity list, int page) {
		// Takes the fragment manager's order as page order: index 0 is the room list and index 1
		// the AJOIN tab.
		return ((FragmentActivity) list).getSupportFragmentManager().getFragments().get(page).getView();
	}

	static RecyclerView page(Activity list, int page) {
		// The RecyclerView inside a page. The AJOIN test reads it even while it is hidden.
		return pageView(list, page).findViewById(R.id.listChan);
	}

	/** Rows of a channel list as its adapter shows them: "name count topic" (AJOIN rows: the name). */
	static List<String> rows(RecyclerView rv) {
		RecyclerView.Adapter a = rv.getAdapter();
		List<String> r = new ArrayList<>();
		for (int i = 0; i < a.getItemCount(); i++) {
			// Each position gets a newly created and bound view holder, so rows that are off
			// screen or not laid out are read as well.
			RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
			a.bindViewHolder(h, i);
			View v = h.itemView;
			// AJOIN rows are recognised by having tvAjoinName. Other rows join name, count and
			// title with single spaces.
			r.add(v.findViewById(R.id.tvAjoinName) != null ? text(v, R.id.tvAjoinName)
					: text(v, R.id.tvChanName) + " " + text(v, R.id.tvChanCount) + " " + text(v, R.id.tvChanTitle));
		}
		return r;
	}

	/**
	 * Depth-first search for a shown TextView whose text equals the string. It returns the first
	 * match in child order, or null.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
