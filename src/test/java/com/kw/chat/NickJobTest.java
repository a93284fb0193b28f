package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.NickInfoActivity;
import com.kw.chat.entries.NickItem;
import com.kw.chat.fragment.ListNicksFragment;

import org.junit.Test;

/** The nick list and its menu, and the nick card, with the unregistered card and the nick STATUS avatars. */
public class NickJobTest extends AppTest {

	@Test
	public void nickListShowsRanksAndItsMenuReachesTheServer() throws Exception {
		String me = newNick("szef"), room = "#" + newNick("sala");
		net.registerNick(me, "tajne1");
		ChatikPageActivity main = login(me, "tajne1");
		waitFor("identified", () -> ChatikService.nickRegistered);
		joinWithNicks(main, room, me);
		ChatikService.instance.registerChannel(room); // as the channel card does
		waitFor("founder's crown", () -> rank(main, me) == R.drawable.btn_korona);
		try (IrcPeer cel = new IrcPeer(net.ircPort, newNick("cel"))) {
			String n = cel.nick;
			cel.send("JOIN " + room);
			waitFor("peer listed", () -> rank(main, n) == R.drawable.btn_pusty);

			pressNick(main, n, R.string.menu_more, R.string.menu_op); // the long press offers the same menu
			cel.await("MODE " + room + " +h " + n);
			waitFor("op's star", () -> rank(main, n) == R.drawable.btn_star_g);
			int[] more = {R.string.menu_deop, R.string.menu_sop, R.string.menu_desop, R.string.menu_vip, R.string.menu_devip};
			String[] modes = {"-h", "+o", "-o", "+v", "-v"};
			for (int i = 0; i < more.length; i++) {
				tapNick(main, n, R.string.menu_more, more[i]);
				cel.await("MODE " + room + " " + modes[i] + " " + n);
			}
			tapNick(main, n, R.string.menu_more, R.string.menu_unban);
			waitFor("ChanServ unban", () -> lines(0).contains("UNBAN\u0002 " + n + " on"));
			tapNick(main, n, R.string.menu_more, R.string.menu_kick);
			cel.await("KICK " + room + " " + n);
			cel.send("JOIN " + room);
			cel.await(" 366 ");
			waitFor("peer back", () -> rank(main, n) == R.drawable.btn_pusty);
			tapNick(main, n, R.string.menu_more, R.string.menu_ban);
			cel.await("MODE " + room + " +b " + n + "!*@*");
			cel.await("KICK " + room + " " + n);

			cel.send("NICK " + n + "x");
			cel.send("JOIN " + room);
			waitFor("new nick listed", () -> rank(main, n + "x") == R.drawable.btn_pusty);
			tapNick(main, n + "x", R.string.menu_priv_nick);
			cel.await("INVITE " + n + "x", "^");
		}
	}

	@Test
	public void nickCardShowsWhoisAndProfileRoomsAndBigAvatar() throws Exception {
		String room = "#" + newNick("kawiarnia"), inny = "#" + newNick("inny"), ala = newNick("ala");
		net.registerNick(ala, "haslo1");
		try (IrcPeer p = new IrcPeer(net.ircPort, ala); IrcPeer gosc = new IrcPeer(net.ircPort, newNick("gosc"))) {
			p.send("PRIVMSG NickServ :IDENTIFY haslo1");
			p.send("PRIVMSG NickServ :SET city Gdynia");
			p.send("JOIN " + room + "," + inny);
			gosc.send("JOIN " + room);
			p.await("city", "changed");
			gosc.await(" 366 ");
			ChatikPageActivity main = login(newNick("widz"), null);
			joinWithNicks(main, room, ala, gosc.nick);
			// ServerChatik asks NickServ STATUS of each nick: only the identified one gets an avatar on the list
			waitFor("avatar on the list", () -> avatarShown(main, ala));

			pressNick(main, gosc.nick, R.string.menu_nickinfo);
			NickInfoActivity card = hostActivity(NickInfoActivity.class);
			waitFor("unregistered", () -> card.findViewById(R.id.tvUnreg).getVisibility() == View.VISIBLE);
			assertEquals(app.getString(R.string.label_unreg), text(card, R.id.tvUnreg));
			assertEquals(gosc.nick, text(card, R.id.wiz_tvNick));
			assertFalse(avatarShown(main, gosc.nick)); // its STATUS was answered before the WHOIS
			shadowOf(card).clickMenuItem(R.id.action_close);

			tapNick(main, ala, R.string.menu_nickinfo);
			NickInfoActivity card2 = hostActivity(NickInfoActivity.class);
			waitFor("profile", () -> text(card2, R.id.wiz_tvLokalizacja).startsWith("Gdynia"));
			assertEquals(ala, text(card2, R.id.wiz_tvNick));
			assertEquals(View.GONE, card2.findViewById(R.id.tvUnreg).getVisibility());
			ImageView small = card2.findViewById(R.id.wiz_avatar);
			waitFor("avatar", () -> small.getDrawable() instanceof BitmapDrawable
					&& shadowOf(small.getDrawable()).getCreatedFromResId() != R.drawable.ic_aparat
					&& ((BitmapDrawable) small.getDrawable()).getBitmap() != null);
			small.performClick();
			assertEquals(View.VISIBLE, card2.findViewById(R.id.llAvatarBig).getVisibility());
			ImageView big = card2.findViewById(R.id.imgAwatarBig);
			assertEquals(((BitmapDrawable) small.getDrawable()).getBitmap(), ((BitmapDrawable) big.getDrawable()).getBitmap());

			LinearLayout rooms = card2.findViewById(R.id.llRooms);
			assertEquals(2, rooms.getChildCount());
			for (int i = 0; i < rooms.getChildCount(); i++)
				if (((TextView) rooms.getChildAt(i)).getText().toString().equals(inny)) rooms.getChildAt(i).performClick();
			assertTrue(card2.isFinishing());
			p.await("JOIN " + inny);
			waitFor("room window", () -> ChatikService.getCurrentDialog().name.equalsIgnoreCase(inny));
		}
	}

	/** Joins the room as the Join dialog does and waits until the nick list shows the nicks. */
	static void joinWithNicks(ChatikPageActivity main, String room, String... nicks) {
		assertEquals(0, ChatikService.join(room));
		waitFor("nick list of " + room, () -> {
			if (!ChatikService.getCurrentDialog().name.equalsIgnoreCase(room)) return false;
			for (String n : nicks) if (position(main, n) < 0) return false;
			return true;
		});
	}

	static ListView nickList(ChatikPageActivity main) {
		return fragment(main, ListNicksFragment.class).getListView();
	}

	private static int position(ChatikPageActivity main, String nick) {
		ListView lv = nickList(main);
		for (int i = 0; i < lv.getCount(); i++)
			if (((NickItem) lv.getItemAtPosition(i)).name.equals(nick)) return i;
		return -1;
	}

	private static View row(ChatikPageActivity main, String nick) {
		ListView lv = nickList(main);
		int i = position(main, nick);
		return i < 0 ? null : lv.getAdapter().getView(i, null, lv);
	}

	/** The rank icon the nick's row shows, 0 when the nick is not listed. */
	private static int rank(ChatikPageActivity main, String nick) {
		View r = row(main, nick);
		return r == null ? 0 : shadowOf(((ImageView) r.findViewById(R.id.imageViewLeft)).getDrawable()).getCreatedFromResId();
	}

	private static boolean avatarShown(ChatikPageActivity main, String nick) {
		return row(main, nick).findViewById(R.id.imageViewRight).getVisibility() == View.VISIBLE;
	}

	/** Taps the nick on the nick list, then in each menu dialog that opens the entry with that label. */
	static void tapNick(ChatikPageActivity main, String nick, int... labels) {
		ListView lv = nickList(main);
		int pos = position(main, nick);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		for (int label : labels) pick(main, label);
	}

	/** Long-presses the nick on the nick list, then in each context menu that opens the entry with that label. */
	static void pressNick(ChatikPageActivity main, String nick, int... labels) {
		ListView lv = nickList(main);
		assertTrue(lv.getChildAt(position(main, nick) - lv.getFirstVisiblePosition()).performLongClick());
		for (int label : labels) pick(main, label);
	}
}
