/*
 * Extends the base server with a NickServ status pipeline, an avatar cache, a database-backed
 * ignore list and an auto-join channel list. Nicks added to a room are queued in nicksToCheck;
 * addNick sends a status request only when the queue was empty, and each onStatus answer removes
 * that nick and requests the queue's new head, so requests go out one after another. Each status
 * answer is applied to every room through setStatusAll, and status 3 for an uncached nick also
 * triggers an info request. The ignore list is loaded in the constructor and kept in step with the
 * database by addIgnore and delIgnore.
 */
package com.kw.chat;

import android.os.Handler;

import com.kw.chat.common.HandleMesg;
import com.kw.chat.db.DbChatik;
import com.kw.chat.entries.ChannelDesc;
import com.kw.chat.entries.NickIgnore;
import com.kw.chat.entries.NickItem;
import com.kw.chat.entries.TPokoj;
import com.kw.chat.utils.MsgUtils;
import com.kw.chatik.ConfServ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ServerChatik extends Server {
	private static final boolean D = false;
	private static final String TAG = ServerChatik.class.getSimpleName();
	/**
	 * Keyed by nick name; filled in onStatus from the database on status 3, and emptied per nick
	 * by delNickAll.
	 */
	public Map<String, NickItem> avatars = new HashMap<String, NickItem>();
	/**
	 * FIFO whose head is the nick whose status request is awaiting an answer.
	 */
	private Queue<String> nicksToCheck = new LinkedList<String>();
	/** Lista nickow do ignorowania */
	public Map<String, NickIgnore> ignorList = new HashMap<String, NickIgnore>();
	/**
	 * Rebuilt from ajoin events: cleared on AJOIN_START_LIST, then appended by AJOIN_ADDED and
	 * onAjoinItem with count 0 and an empty topic.
	 */
	public ArrayList<ChannelDesc> channelsAjoin = new ArrayList<ChannelDesc>();
	public static final int AJOIN_START_LIST = 1;
	public static final int AJOIN_ADDED = 2;
	public static final int AJOIN_DEL = 3;
	public static final int AJOIN_ALREADY_ON = 4;
	public static final int AJOIN_IS_EMPTY = 5;
	private IrcListeners.OnAjoinListener onAjoinListener;

	private ConnectIrc.OnNsRespListener onStatusListener = new ConnectIrc.OnNsRespListener() {
		/**
		 * Odpowiedz NickServ o statusie nicka
		 * 
		 * @param nickName
		 * @param status
		 */
		public void onStatus(String nickName, int status) {
			setStatusAll(nickName, status);
			// Both branches send nsInfo; only a database hit is cached in avatars first.
			if (status == 3 && avatars.get(nickName) == null) {
				NickItem nickDb = DbChatik.getInstance().getNick(nickName);
				if (nickDb.name.length() > 0) {
					avatars.put(nickDb.name, nickDb);
					conn.nsInfo(nickName);
				} else {
					// jeszcze nie posiada avatara wyslij zapytanie o avatar
					conn.nsInfo(nickName);
				}
			}
			
			/* tutaj przygotuj do info o statusie */
			HandleMesg nmsg = new HandleMesg();
			((ConnectIrc) conn).mHandler.obtainMessage(101, nmsg)
					.sendToTarget();

			// Drops the answered nick and sends the request for the next one, which stays at the
			// head of the queue until its own answer arrives.
			nicksToCheck.remove(nickName);
			if (!nicksToCheck.isEmpty())
				((ConnectIrc) conn).nsStatus(nicksToCheck.peek());
		}

		@Override
		public void onAjoinEvent(int event, String arg) {
			switch (event) {
			case AJOIN_START_LIST:
				channelsAjoin.clear();
				break;
			case AJOIN_ADDED:
				MsgUtils.showToastInfo(arg, R.string.tekst_ajoin_added);
				channelsAjoin.add(new ChannelDesc(arg, 0, ""));
				if (onAjoinListener != null)
					onAjoinListener.onAjoin();
				break;
			case AJOIN_DEL:
				MsgUtils.showToastInfo(arg, R.string.tekst_ajoin_deleted);
				break;
			case AJOIN_ALREADY_ON:
				MsgUtils.showToastInfo(arg, R.string.tekst_ajoin_already_exist);
				break;
			case AJOIN_IS_EMPTY:
				// Notifies the listener without touching channelsAjoin.
				if (onAjoinListener != null)
					onAjoinListener.onAjoin();
				break;
			}
		}

		@Override
		public void onAjoinItem(String chanName, String key) {
			ChannelDesc chan = new ChannelDesc(chanName, 0, "");
			channelsAjoin.add(chan);
			if (onAjoinListener != null)
				onAjoinListener.onAjoin();
		}
	};

	public ServerChatik(int uniqId, ConfServ config, Handler handler) {
		super(uniqId, config, handler);
		// Replaces the field's initial empty map with the database's map.
		ignorList = DbChatik.getInstance().getIgnoreList();
		((ConnectIrc) conn).setOnNsStatusListener(onStatusListener);
	}

	@Override
	public NickItem addNick(int idxRoom, String nickName) {
		NickItem nick = new NickItem();
		if (idxRoom > -1) {
			TPokoj pokoj = channels.get(idxRoom);
			// Example: "@alice" gives name "alice" with mode OP, while "bob" falls to the default
			// case, which restores the full "bob". The ChanServ check uses the stripped name, so
			// "@ChanServ" is skipped too.
			nick.name = nickName.substring(1);
			char firstChar = nickName.charAt(0);
			if (!nick.name.equals("ChanServ")) {
				switch (firstChar) {
				case '@':
					nick.mode = NickMode.OP;
					break;
				case '%':
					nick.mode = NickMode.HALFOP;
					break;
				case '+':
					nick.mode = NickMode.VOICE;
					break;
				case '!':
					nick.mode = NickMode.MOD;
					break;
				case '`':
					nick.mode = NickMode.OWNER;
					break;
				default:
					nick.name = nickName;
					break;
				}
				// Duplicates are skipped. On an empty queue the nick is added and its request sent
				// at once; otherwise onStatus will reach it when earlier answers arrive.
				if (!nicksToCheck.contains(nick.name)) {
					if (nicksToCheck.size() < 1) {
						nicksToCheck.add(nick.name);
						checkStatus();
					} else
						nicksToCheck.add(nick.name);
				}
				pokoj.nicks.add(nick);
			}
			channels.set(idxRoom, pokoj);
		}
		return nick;
	}

	/**
	 * Metoda wysyla zapytanie o status pierwszego nicka z kolejki
	 */
	private void checkStatus() {
		if (!nicksToCheck.isEmpty()) {
			((ConnectIrc) conn).nsStatus(nicksToCheck.peek());
		}
	}

	/**
	 * Metoda ustawia listener informowany po przyjeciu ajoina.
	 * 
	 * @param listener
	 */
	public void setOnAjoinListener(IrcListeners.OnAjoinListener listener) {
		onAjoinListener = listener;
	}

	@Override
	public void delNickAll(String nick) {
		// The avatar goes first, then the nick is removed from every room.
		avatars.remove(nick);
		super.delNickAll(nick);
	}

	// update status nick while reciving status from nickserv
	private void setStatusAll(String nickName, int status) {
		TPokoj pokoj;
		for (int i = 0; i < channels.size(); i++) {
			pokoj = channels.get(i);
			pokoj.setNickStatus(nickName, status);
			channels.set(i, pokoj);
		}
	}

	@Override
	/**
	 * Metoda sprawdza czy nie ignorowac tesktu
	 * 
	 * @param nickName
	 * @return true - ignoruj false - pokaz 
	 */
	public boolean isIgnore(String nickName) {
		// Exact, case-sensitive key match, unlike the case-insensitive room lookup in getIndeks.
		return ignorList.containsKey(nickName);
	}

	public int addIgnore(String nickName) {

		// Only the first add writes to the database; the result is always 0.
		if (!ignorList.containsKey(nickName)) {
			NickIgnore ni = DbChatik.getInstance().addIgnore(nickName);
			ignorList.put(nickName, ni);
		}
		return 0;
	}

	/**
	 * Usuwa nicka z listy ignorów
	 * 
	 * @param nickName
	 */
	public int delIgnore(String nickName) {
		// Always returns 0, whether or not the nick was on the list.
		if (ignorList.containsKey(nickName)) {
			ignorList.remove(nickName);
			DbChatik.getInstance().delIgnore(nickName);
		}
		return 0;
	}

	/**
	 * Get full ignore list
	 * 
	 * @return Full ignore list
	 */
	public Collection<NickIgnore> getIgnorList() {
		// The map's live values view, so later addIgnore and delIgnore calls show through it.
		return ignorList.values();
	}

}
