package com.kw.chat;

import android.os.Handler;

import com.kw.chat.db.DbChatik;
import com.kw.chat.entries.ChannelDesc;
import com.kw.chat.entries.LineItem;
import com.kw.chat.entries.NickIgnore;
import com.kw.chat.entries.NickItem;
import com.kw.chat.entries.Rozmowa;
import com.kw.chat.entries.TPokoj;
import com.kw.chatik.ConfServ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the rooms of one connection. Index 0 of channels is always the system room that initRooms
 * creates, and the status rules in addContent depend on that.
 */
public class Server {
	public static final int ONET = 0;
	public static final int CHATIK = 1;
	public static final int IRC = 2;
	public static final String EXTRA_ID = "server_id";
	private static final String TAG = Server.class.getSimpleName();
	private static final boolean D = false;
	private static final int MAX_LINES = 80; // maksymalna liczba wierszy w
												// pamieci
	public int id;
	public ConfServ config = new ConfServ();
	ConnectServer conn;
	public ArrayList<TPokoj> channels = new ArrayList<TPokoj>();
	public ArrayList<ChannelDesc> channelsAll = new ArrayList<ChannelDesc>();
	public ArrayList<String> channelsName = new ArrayList<String>();
	public String currentDialog = "system";
	public Integer currentIndeks = 0;
	protected IrcListeners.OnListChannelsListener onListChannelsListener;
	private final ConnectServer.OnIrcRespListener onIrcRespListener = new ConnectServer.OnIrcRespListener() {
		@Override
		public void onListStart() {
			channelsAll.clear();
			channelsName.clear();
		}

		@Override
		public void onList(String name, int count, String topic) {
			ChannelDesc chan = new ChannelDesc(name, count, topic);
			channelsAll.add(chan);
			// All '#' characters are removed here. After the sort in onListEnd, positions in
			// channelsName no longer match those in channelsAll.
			channelsName.add(chan.name.replace("#", ""));
		}

		@Override
		public void onListEnd() {
			// Runs only after every onList entry has arrived, so listeners see the full list
			// already sorted.
			Collections.sort(channelsAll, channelComparator);
			if (onListChannelsListener != null)
				onListChannelsListener.onList();
		}
	};

	// sortuje malejaco wg liczby osob w pokoju
	private Comparator<? super ChannelDesc> channelComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			Integer count0 = ((ChannelDesc) o1).count;
			Integer count1 = ((ChannelDesc) o2).count;
			// Operands are swapped to sort in descending order. For counts 5 and 12, 12 comes
			// first.
			return count1.compareTo(count0);
		}
	};

	@Deprecated
	public Server(int uniqId, int protocol, String name, String serverName,
			int port, String password, Handler handler) {
		id = uniqId;
		config.protocol = protocol;
		config.name = name;
		config.address = serverName;
		config.port = port;
		config.password = password;
		switch (protocol) {
		case ONET:
			conn = new ConnectOnet(handler, uniqId, config);
			break;
		case CHATIK:
		case IRC:
			conn = new ConnectIrc(handler, uniqId, config);
			break;
		default:
			break;
		}
		initRooms();
		conn.setOnIrcRespListener(onIrcRespListener);
	}

	public Server(int uniqId, ConfServ config, Handler handler) {
		id = uniqId;
		this.config = config;
		switch (config.protocol) {
		case ONET:
			conn = new ConnectOnet(handler, uniqId, config);
			break;
		case CHATIK:
		case IRC:
			conn = new ConnectIrc(handler, uniqId, config);
			break;
		default:
			break;
		}
		initRooms();
		conn.setOnIrcRespListener(onIrcRespListener);
	}

	/**
	 * Metoda ustawia listener informowany po przyjeciu listy pokoi.
	 * 
	 * @param listener
	 */
	public void setOnListChannelsListener(
			IrcListeners.OnListChannelsListener listener) {
		onListChannelsListener = listener;
	}

	/**
	 * Zwraca pozycje w tablicy channelsAll
	 * 
	 * @param roomName
	 * @return -1 gdy nie znalazlo pokoju
	 */
	public int getPosByName(String roomName) {
		int indeks = -1;
		boolean znaleziono = false;
		int i = 0;
		// Case-insensitive match. The first matching position wins.
		while (i < channelsAll.size() && !znaleziono) {
			ChannelDesc chan = channelsAll.get(i);
			if (chan.name.equalsIgnoreCase(roomName)) {
				indeks = i;
				znaleziono = true;
			}
			i++;
		}
		return indeks;
	}

	/**
	 * Inicjalizacja pokoju systemowego
	 */
	public void initRooms() {
		currentDialog = config.name;
		currentIndeks = 0;
		channels.clear();
		// The system room uses config.name as both name and alias and starts with status -1.
		channels.add(new TPokoj(currentDialog, config.name, -1));
	}

	public void addChan(String chanName) {
		if (getIndeks(chanName) < 0) {
			TPokoj pokoj = new TPokoj(chanName);
			channels.add(pokoj);
		}
	}

	public int delChan(String roomName) {
		int indeks = getIndeks(roomName);
		// Returns 0 when the room was removed and -7 when no room matches.
		if (indeks > -1) {
			channels.remove(indeks);
			indeks = 0;
		} else
			indeks = -7;
		return indeks;
	}

	/**
	 * Metoda zwraca liste pokoi
	 * 
	 * @return lista - zwraca liste nazw i statusow pokoi
	 */
	public ArrayList<Rozmowa> listaRozmow(int serverIdx) {
		ArrayList<Rozmowa> nazwy = new ArrayList<Rozmowa>();
		for (int i = 0; i < channels.size(); i++) {
			TPokoj pokoj = channels.get(i);
			String nazwa = pokoj.alias;
			Integer status = pokoj.status;
			// Each entry carries its position in channels, which matches the index expected by
			// addContent(Integer, LineItem).
			Rozmowa rozmowa = new Rozmowa(nazwa, status, serverIdx, i);
			nazwy.add(rozmowa);
		}
		return nazwy;
	}

	/**
	 * Wyszukuje w tablicy pokoi na serwerze pokoj o nazwie roomName
	 * 
	 * @param roomName
	 *            nazwa szukanego pokoju
	 * @return indeks szukanego pokoju, -1 nie znalazl
	 */
	public int getIndeks(String roomName) {
		int indeks = -1;
		boolean znaleziono = false;
		int i = 0;
		while (i < channels.size() && !znaleziono) {
			TPokoj pokoj = channels.get(i);
			if (pokoj.name.equalsIgnoreCase(roomName)) {
				indeks = i;
				znaleziono = true;
			}
			i++;
		}
		return indeks;
	}

	/**
	 * Dodaje nick do listy nickow danego kanalu
	 * 
	 * @param roomName
	 * @param nick
	 * @return indeks pokoju, -1 gdy nie znaleziono
	 */
	public int addNick(String roomName, String nick) {
		int indeks = getIndeks(roomName);
		if (indeks > -1) {
			addNick(indeks, nick);
		}
		return indeks;
	}

	/**
	 * Dodaje nick do listy nickow danego kanalu
	 * 
	 * @param idxRoom
	 * @param nickName
	 *            - w formacie na przyklad +nick
	 * @return dodany nick
	 */
	public NickItem addNick(int idxRoom, String nickName) {
		NickItem nickDb = new NickItem();
		if (idxRoom > -1) {
			TPokoj pokoj = channels.get(idxRoom);
			if (!nickName.equals("ChanServ")) {
				NickItem nick = new NickItem();
				// Strips the first character before the prefix is known. The default branch puts
				// the full name back. nickName must be non-empty, or this throws.
				nick.name = nickName.substring(1);
				char firstChar = nickName.charAt(0);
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
				// Names starting with '~' skip the database lookup and keep the nick parsed here.
				// A bare prefix such as "@" leaves an empty name, and charAt throws.
				if (nick.name.charAt(0) != '~')
					nickDb = DbChatik.getInstance().getNick(nick.name);
				// A stored nick with a non-empty name replaces the parsed one but takes its mode
				// from the prefix. With idxRoom -1 an empty NickItem is returned.
				if (nickDb.name.length() > 0)
					nickDb.mode = nick.mode;
				else
					nickDb = nick;
				pokoj.nicks.add(nickDb);
			}
			channels.set(idxRoom, pokoj);
		}
		return nickDb;
	}

	/**
	 * Usuwa nick z listy nickow danego kanalu
	 * 
	 * @param roomName
	 * @param nick
	 * @return indeks pokoju, -7 przy bledzie
	 */
	public int delNick(String roomName, String nick) {
		int indeks = getIndeks(roomName);
		if (indeks > -1) {
			TPokoj pokoj = channels.get(indeks);
			try {
				// Any exception from delNick becomes -7, and the room is not written back.
				pokoj.delNick(nick);
			} catch (Exception e) {
				return -7;
			}
			channels.set(indeks, pokoj);
		} else
			indeks = -7;
		return indeks;
	}

	public int setNickMode(String roomName, String nick, int mode) {
		int indeks = getIndeks(roomName);
		if (indeks > -1) {
			TPokoj pokoj = channels.get(indeks);
			try {
				pokoj.setNickMode(nick, mode);
				channels.set(indeks, pokoj);
			} catch (Exception e) {
				indeks = -7;
			}
		} else
			indeks = -7;
		return indeks;
	}

	/**
	 * Usuwa nick ze wszystkich pokoi po wyjsciu go z serwera
	 * 
	 * @param nick
	 */
	public void delNickAll(String nick) {
		for (int i = 0; i < channels.size(); i++) {
			TPokoj pokoj = channels.get(i);
			pokoj.delNick(nick);
			channels.set(i, pokoj);
		}
	}

	/**
	 * Metoda dodaje line do kanalu o indeksie indeks
	 * 
	 * @param indeks
	 * @param tresc
	 */
	public void addContent(Integer indeks, LineItem tresc) {
		TPokoj pokoj = channels.get(indeks);
		pokoj.lines.add(tresc);
		// The system room always keeps status -1. Any other room is reset to 0 on every added
		// line.
		if (indeks == 0)
			pokoj.status = -1;
		else
			pokoj.status = 0;
		// Once a room holds more than 80 lines, the oldest 10 (80 / 8) are dropped at once. For
		// example, 81 lines become 71, so the next trim comes only after 10 more adds.
		if (pokoj.lines.size() > MAX_LINES) {
			for (int i = 0; i < (MAX_LINES / 8); i++)
				pokoj.lines.remove(0);
		}
		channels.set(indeks, pokoj);
	}

	/**
	 * Zwraca: 0 - wszystko OK, -1 - nie znaleziono pokoju, utworzono nowy
	 * 
	 * @param obszar
	 * @param tresc
	 * @param status
	 * @return
	 */
	public int addContent(String obszar, LineItem tresc, int status) {
		int indeks = getIndeks(obszar);
		if (indeks > -1) {
			TPokoj pokoj = channels.get(indeks);
			pokoj.lines.add(tresc);
			// This overload only raises a room's status, never lowers it. The system room is still
			// forced back to -1.
			if (pokoj.status < status)
				pokoj.status = status;
			if (indeks == 0)
				pokoj.status = -1;
			// Trims the same way as the other overload: over 80 lines drops the 10 oldest.
			if (pokoj.lines.size() > MAX_LINES) {
				for (int i = 0; i < (MAX_LINES / 8); i++)
					pokoj.lines.remove(0);
			}
			channels.set(indeks, pokoj);
			return 0;
		} else {
			// An unknown room is created with this first line, and the result -1 tells the caller
			// it was created.
			TPokoj pokoj = new TPokoj(obszar);
			pokoj.lines.add(tresc);
			channels.add(pokoj);
			return -1;
		}
	}

	public void addContent(String obszar, LineItem tresc) {
		int indeks = getIndeks(obszar);
		if (indeks > -1) {
			TPokoj pokoj = channels.get(indeks);
			pokoj.lines.add(tresc);
			if (indeks == 0)
				pokoj.status = -1;
			else
				pokoj.status = 0;
			// Trims the same way: over 80 lines drops the 10 oldest.
			if (pokoj.lines.size() > MAX_LINES) {
				for (int i = 0; i < (MAX_LINES / 8); i++)
					pokoj.lines.remove(0);
			}
			channels.set(indeks, pokoj);
		} else {
			TPokoj pokoj = new TPokoj(obszar);
			pokoj.lines.add(tresc);
			channels.add(pokoj);
		}
	}

	/**
	 * Dodaje nicka do listy ignorów
	 * 
	 * @param nickName
	 */
	public int addIgnore(String nickName) {
		return conn.addIgnore(nickName);
	}

	/**
	 * Usuwa nicka z listy ignorów
	 * 
	 * @param nickName
	 */
	public int delIgnore(String nickName) {
		return conn.delIgnore(nickName);
	}

	/**
	 * Get full ignore list
	 * 
	 * @return Full ignore list
	 */
	public Collection<NickIgnore> getIgnorList() {
		return null;
	}

	/**
	 * Metoda sprawdza czy nie ignorowac tesktu
	 * 
	 * @return true - ignoruj false - pokaz
	 */
	public boolean isIgnore(String fromNick) {
		return false;
	}

}
