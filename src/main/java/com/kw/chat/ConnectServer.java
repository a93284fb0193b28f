/*
 * Abstract base for a chat-server connection. Subclasses implement every command (connect, join,
 * part, messages, mode changes, kicks, bans, topic, NickServ settings, away, friend and ignore
 * lists), each returning an int. The M_* codes label message kinds: some reuse IRC numeric replies
 * (322, 324, 366, 433), and errors are negative. A single OnIrcRespListener receives channel-list
 * events, and the public config field holds the server settings.
 */
package com.kw.chat;

import com.kw.chatik.ConfServ;

public abstract class ConnectServer {
	/**
	 * Every M_* value is distinct, so a new code must not reuse an existing number or it becomes
	 * indistinguishable from it.
	 */
	public static final int M_ANY = 0;  // wiadomosc od serwera 
	public static final int M_PRIVMSG = 1;  // wiadomosc  prywatna
	public static final int M_INVITE = 2;  // zaproszenie
	public static final int M_JOIN = 3;  // ktos wszedl do pokoju
	public static final int M_PART = 4;  // ktos wyszedl z pokoju
	public static final int M_KICK = 5;  // ktos wykopal
	public static final int M_NICKS = 6;  // lista nickow na pokoju
	public static final int M_TOPIC = 7;  // topic pokoju
	public static final int M_QUIT = 8;  // opuszczenie czatu
	public static final int M_AFTER_CONNECT = 9;  // Chatik odebral wiadomosci powitalne z serva
	public static final int M_ROOMS = 10;  // Zawartosc kanalu LIST []
	public static final int M_NICKINFO = 11;  // Chatik odebral informacje o nicku (z komendy "/info")
	public static final int M_ENDNICKINFO = 12;  // Chatik zakonczyl odbieranie informacji o nicku!
	public static final int M_WHOIS = 13;  // Po operacji whois
	public static final int M_CHANSERV_REGISTER_OK = 47;
	public static final int M_CHANSERV_REGISTER_ERR = 48;
	/**
	 * M_MODE is protected rather than public, so only subclasses and classes in this package can
	 * read it.
	 */
	protected static final int M_MODE = 19;  // [M_MODE]  zapytanie o > 324, uprawnienia do n-ka
	public static final int M_ERR = -21;  //BLAD
	public static final int M_ERR_TH = -22;  //BLAD watku
	public static final int M_ERR_CONN = -30;  //BLAD lacznia
	public static final int M_ROOM = 322;
	public static final int M_324 = 324;  // [M_324] Odebralem RPL_CHANNELMODE od serwera ([ ]+2)
	public static final int M_NOTICE = 39;
	public static final int M_NICKSERV_REGISTER_OK = 44; // zarejestrowane
	public static final int M_NICKSERV_PASSWD_BAD = 43; // złe hasło
	public static final int M_NICKSERV_PASSWD_OK = 42; // przyjęte hasło
	public static final int M_NICKSERV_PASSWD_REQ = 41; // to nick jest zarejestrowany
	public static final int M_NICKSERV_DENIED = 45;
	public static final int M_ENDNAMES = 366;
	public static final int M_CHANSERV_DENIED = 49;
	public static final int M_CHANINFO = 46;
	public static final int M_CHANGE_NICK = 433;
	public static final String NICKSERV = "NickServ";
	private static boolean D = false;
	private static String TAG = ConnectServer.class.getSimpleName();
	public ConfServ config;
	protected OnIrcRespListener onIrcRespListener;

	/**
	 * Overload without a password; the three-argument form below also takes a password.
	 */
	public abstract int connectServer(String nick, String key);

	public abstract int connectServer(String nick, String haslo, String iKey);

	public abstract int join(String kanal);

	public abstract int join(String kanal, String haslo);

	public abstract int part(String kanal);

	public abstract int privMsg(String kto, String ktomsg);

	public abstract int mode(String nick);

	public abstract int modeNick(String nick);

	public abstract int quit();

	public abstract void disconnect();

	public abstract int invite(String nick);

	public abstract int vip(String nick, String room);

	public abstract int deVip(String nick, String room);

	public abstract int op(String nick, String room);

	public abstract int deOp(String nick, String room);

	public abstract int sop(String nick, String room);

	public abstract int deSop(String nick, String room);

	public abstract int invReject(String invKanal, String nick);

	public abstract int listChan();

	public abstract int whois(String nick);

	public abstract int kick(String reqRoom, String nick);

	public abstract int ban(String nick, String reqRoom);

	public abstract int unBan(String nick, String reqRoom);

	public abstract int topic(String reqRoom, String topic);

	public abstract int nsSet(String name, String value);

	public abstract int nsInfo(String name);

	public abstract int setAway(Integer status);

	public abstract int addFriend(String nicks);

	public abstract int delFriend(String nicks);

	public abstract int addIgnore(String nicks);

	public abstract int delIgnore(String nicks);

	public abstract boolean isConnect();

	/**
	 * The only command with a body: by default it sends nothing and returns 0, so a subclass that
	 * supports it must override it.
	 */
	public int ctcp(String nick,String reqMode, boolean v) {
		return 0;
	}

	/**
	 * Keeps a single listener; a second call replaces the first, and null is stored as given.
	 */
	public void setOnIrcRespListener(OnIrcRespListener listener) {
		onIrcRespListener = listener;
	}

	/**
	 * Three callbacks around a channel listing; onList gets a name, an int count and a topic for
	 * each entry.
	 */
	public interface OnIrcRespListener{
		void onList(String nick, int user, String topic);

		void onListStart();

		void onListEnd();
	}

	/**
	 * Non-static inner class, so creating one requires an enclosing ConnectServer instance.
	 */
	public class DictValue {
		public String field;
		public String value;

		/**
		 * Starts both fields as empty strings rather than null, so they can be read without null
		 * checks.
		 */
		public DictValue() {
			this.field = "";
			this.value = "";
		}

		public DictValue(String inField, String inValue) {
			this.field = inField;
			this.value = inValue;
		}
	}
}
