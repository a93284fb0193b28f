package com.kw.chat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.ListFriendsActivity;
import com.kw.chat.activity.NickInfoActivity;
import com.kw.chat.common.HandleMesg;
import com.kw.chat.db.DbChatik;
import com.kw.chat.deprecated.OnetOld;
import com.kw.chat.entries.ChanInfo;
import com.kw.chat.entries.LineItem;
import com.kw.chat.entries.NickInfo;
import com.kw.chat.entries.NickItem;
import com.kw.chat.entries.Rozmowa;
import com.kw.chat.entries.TPokoj;
import com.kw.chat.fragment.ChatikFragment;
import com.kw.chat.fragment.ListChatsFragment;
import com.kw.chat.fragment.ListNicksFragment;
import com.kw.chat.utils.FormatUtil;
import com.kw.chat.utils.MsgUtils;
import com.kw.chat.utils.Prefs;
import com.kw.chatik.AuthType;
import com.kw.chatik.ChatikApi;
import com.kw.chatik.ConfServ;
import com.kw.chatik.Requestlistener;
import com.kw.utils.Errors;
import com.kw.utils.IUtil;
import com.kw.utils.PeriodWakeLock;
import com.kw.utils.notification.Powiadomienia;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Serwis czatu: trzyma polaczenia (servers), przyjmuje ich wiadomosci i przekazuje je do modelu
 * (Server/ServerChatik) i do ekranow. Stan jest statyczny, bo UI wola te metody zanim serwis
 * dostanie onCreate. Indeksy servers: Server.ONET (0) i Server.CHATIK (1), id = indeks.
 */
public class ChatikService extends Service {
	private static final String TAG = ChatikService.class.getSimpleName();
	private static final boolean D = false;

	public static ChatikService instance;
	public static boolean isRun = false;
	public static ArrayList<Server> servers = new ArrayList<Server>();
	public static int serverIdx = Server.CHATIK;
	public static String appDir = "";
	public static Context chatikContext;
	public static ProgressDialog progressLogin;
	public static int isProgressLogin = 0; // 0 brak logowania, 1 nick staly, 9 nick tymczasowy
	public static String currentNick = ""; // "~" na poczatku = nick tymczasowy
	public static boolean nickRegistered = false;
	public static ConfServ currentConfig = new DefaultConfig();
	public static ArrayList<ConfServ> listConfig;
	public static LoginListener loginListener;
	public static NickInfo myInfo = new NickInfo();
	public static NickInfo nickInfo = new NickInfo(); // ostatnio odebrane NickServ INFO
	public static ArrayList<String> listFriendsOn = new ArrayList<String>(); // "nick\nonline"
	public static ArrayList<String> listFriendsOff = new ArrayList<String>(); // "nick\noffline"
	public static String raportLogin = "";
	public static String usunacLogin, usunacHaslo;
	public static boolean isAddAvatar = false;
	public static String locale;

	// ustawienia, zapisuje je ChatikPageActivity.zastosujUstawienia
	public static boolean prefPriv = true, prefModeR = true, notifySet = true;
	public static boolean prefNickVibra = true, prefNickSound = false;
	public static boolean prefFriendVibra = false, prefFriendSound = false;
	public static boolean prefKomVibra = false, prefKomSound = false;
	public static boolean prefWakeLock = false, prefKeyb = false, prefAvatars = false;
	public static int prefWakeLockTime = 20; // minuty
	public static String prefTextoutColor = "";
	public static boolean prefTextoutBold = false, prefTextoutItalic = false;
	public static String onetTextoutFormat = ""; // np. "%Fbi%%C010101%"
	public static int prefTextSize = 14;
	public static int prefTextColor = Color.BLACK;

	private static Handler handler; // biezacy; wiadomosci starych polaczen sa pomijane
	private static Intent chatikIntent;
	private static Powiadomienia alarmBar;
	private static int reqKey;
	private static boolean autoIdentify; // ConnectIrc sam wysle IDENTIFY po 376
	private static String joinRoom = ""; // pokoj ostatniego wlasnego JOIN (353/366/332 nie maja pokoju)
	private static Server invServer;
	private static String invRoom, invNick;

	public ChanInfo chanInfo = new ChanInfo("");
	private IrcListeners.OnChanInfoListener chanInfoListener;
	private IrcListeners.OnMyInfoListener myInfoListener;
	private PeriodWakeLock periodWakeLock;

	public interface LoginListener {
		void onLogin(int err);
	}

	/**
	 * Klucz z OnetAuth6/OnetAuth5 (what 1, 2, 3): laczy serwer Onetu; "-31"/"-10" to bledy.
	 */
	@SuppressLint("HandlerLeak")
	public static Handler uoKeyHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String uoKey = (String) msg.obj;
			if (uoKey == null || uoKey.startsWith("-")) {
				// -10 (blad transportu) nie ma tekstu w ErrMsg, pokazujemy blad polaczenia
				endLogin("-31".equals(uoKey) ? Errors.ERR_UOKEY : Errors.ERR_IO_NET);
			} else {
				if (servers.isEmpty())
					initServers();
				servers.get(Server.ONET).conn.connectServer(currentNick, uoKey);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		isRun = true;
		// ServerChatik woła DbChatik.getInstance() bez kontekstu
		DbChatik.getInstance(this);
		MsgUtils.initialize(getApplicationContext());
		Prefs.initialize(getApplicationContext());
		if (Prefs.getInstance().getCId().equals("-"))
			Prefs.getInstance().setCId(IUtil.createCId()); // identyfikator klienta dla API (config, report)
		// avatary na liscie nickow i w wizytowce
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		periodWakeLock = new PeriodWakeLock(this);
	}

	@Override
	public void onDestroy() {
		disconnect();
		periodWakeLock.wakeLockOff();
		if (alarmBar != null)
			alarmBar.cancel();
		isRun = false;
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// ------------------- stan, logowanie ---------------------------

	public static Context getChatikContext() {
		return chatikContext;
	}

	public static void setChatikContext(Context context) {
		chatikContext = context;
	}

	public static void setChatikIntent(Intent intent) {
		chatikIntent = intent;
	}

	public static void setAlarmBar(Powiadomienia powiadomienia) {
		alarmBar = powiadomienia;
	}

	private static Context getContext() {
		return instance != null ? instance : chatikContext;
	}

	/**
	 * Tworzy dialog postepu logowania, zapamietuje go w progressLogin i zwraca.
	 */
	public static ProgressDialog createProgressLogin(Context ctx, int stage) {
		progressLogin = new ProgressDialog(ctx);
		progressLogin.setMessage(stage == 9 ? "Logowanie nickiem tymczasowym\u2026" : "Logowanie\u2026");
		progressLogin.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return progressLogin;
	}

	/**
	 * Rozlacza i czysci stan sesji: serwery, nick, listy.
	 */
	public static void initClear() {
		disconnect();
		servers.clear();
		serverIdx = Server.CHATIK;
		currentNick = "";
		nickRegistered = false;
		myInfo = new NickInfo();
		listFriendsOn.clear();
		listFriendsOff.clear();
		isProgressLogin = 0;
		invRoom = null;
	}

	public static void disconnect() {
		handler = null;
		for (Server s : servers)
			s.conn.disconnect();
	}

	/**
	 * Serwery na glownym watku (Connect* tworza Handlery): 0 Onet (wpis protokolu 0 lub domyslny),
	 * 1 czat z wpisu protokolu 1 albo DefaultConfig.
	 */
	private static void initServers() {
		DbChatik.getInstance(getContext());
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (this == handler)
					obsluz(msg);
			}
		};
		ConfServ onet = new ConfServ();
		currentConfig = new DefaultConfig();
		if (listConfig != null) {
			// od konca, wiec wygrywa pierwszy wpis danego protokolu
			for (int i = listConfig.size() - 1; i >= 0; i--) {
				ConfServ c = listConfig.get(i);
				if (c.protocol == Server.CHATIK)
					currentConfig = c;
				else if (c.protocol == Server.ONET)
					onet = c;
			}
		}
		servers.clear();
		servers.add(new Server(Server.ONET, onet, handler));
		servers.add(new ServerChatik(Server.CHATIK, currentConfig, handler));
		serverIdx = Server.CHATIK;
	}

	/**
	 * Logowanie: klucz ident z API (getKey), potem polaczenie z serwerem czatu. Wynik idzie do
	 * loginListener (0 po 376, kod bledu gdy nie udalo sie polaczyc).
	 */
	public static void chatikLogin(String login, String haslo, boolean nickTemp) {
		initClear();
		currentNick = nickTemp ? "~" + login : login;
		isProgressLogin = nickTemp ? 9 : 1;
		final String pass = nickTemp ? "" : haslo;
		autoIdentify = pass.length() > 0;
		initServers();

		// ChatikApi ma jeden listener (LoginNickFragment): obce odpowiedzi przekazujemy dalej
		final ChatikApi api = ChatikApi.getInstance();
		final Requestlistener poprzedni = api.getListener();
		api.setListener(new Requestlistener() {
			@Override
			public void onSuccess(int reqId, String response) {
				if (reqId != reqKey) {
					if (poprzedni != null)
						poprzedni.onSuccess(reqId, response);
				} else {
					api.setListener(poprzedni);
					polacz(pass, api.respKey(response));
				}
			}

			@Override
			public void onError(int reqId, String errCode) {
				if (reqId != reqKey) {
					if (poprzedni != null)
						poprzedni.onError(reqId, errCode);
				} else {
					api.setListener(poprzedni);
					polacz(pass, "");
				}
			}
		});
		reqKey = api.getKey(login, IUtil.getDevId(getContext()), AuthType.KEY, nickTemp);
	}

	private static void polacz(String haslo, String iKey) {
		if (servers.size() <= Server.CHATIK)
			return;
		ConnectServer conn = servers.get(Server.CHATIK).conn;
		if (haslo.length() > 0)
			conn.connectServer(currentNick, haslo, iKey);
		else
			conn.connectServer(currentNick, iKey);
	}

	// koniec logowania (0 = ok); poza logowaniem blad pokazuje glowny ekran
	private static void endLogin(int err) {
		isProgressLogin = 0;
		try {
			if (progressLogin != null)
				progressLogin.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LoginListener listener = loginListener;
		loginListener = null;
		if (listener != null)
			listener.onLogin(err);
		else if (err != 0 && ChatikPageActivity.isActive())
			ChatikPageActivity.showError(err);
	}

	// ------------------- okna ---------------------------

	public static Server getServerById(int id) {
		for (Server s : servers) {
			if (s.id == id)
				return s;
		}
		return null;
	}

	public static TPokoj getCurrentDialog() {
		Server s = servers.get(serverIdx);
		return s.channels.get(s.currentIndeks);
	}

	// polaczenie aktualnego serwera, null przed logowaniem
	private static ConnectServer conn() {
		return serverIdx < servers.size() ? servers.get(serverIdx).conn : null;
	}

	private static ConnectIrc irc(Server s) {
		return s != null && s.conn instanceof ConnectIrc ? (ConnectIrc) s.conn : null;
	}

	private static ConnectIrc irc() {
		return irc(serverIdx < servers.size() ? servers.get(serverIdx) : null);
	}

	public static int roomToFile() {
		return getCurrentDialog().toFile();
	}

	/**
	 * Wysyla wpisany tekst do aktualnego okna (pokoj lub priv) i dopisuje go jako wlasna linie.
	 */
	public static int sendMessage(String text) {
		if (text.trim().length() == 0)
			return 0;
		if (serverIdx >= servers.size())
			return Errors.ERR_NOTCONN;
		Server s = servers.get(serverIdx);
		if (s.currentIndeks == 0)
			return Errors.UNSUPPORTED_COMMAND; // okno systemowe nie ma adresata
		String tekst = onetTextoutFormat + FormatUtil.parseToOnetEmoticon(text);
		int err = s.conn.privMsg(getCurrentDialog().name, tekst);
		if (err == 0) {
			s.addContent(s.currentIndeks, linia(currentNick, tekst));
			ChatikFragment.notifyRefresh();
		}
		return err;
	}

	private static LineItem linia(String nick, String tekst) {
		return new LineItem("", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), nick, tekst);
	}

	private static void usunPokoj(Server s, String room) {
		int idx = s.getIndeks(room);
		if (idx < 1)
			return;
		s.delChan(room);
		if (s.currentIndeks == idx)
			ChatikFragment.changeRoom(servers.indexOf(s), 0, ChatConst.PAGE_CHATIK);
		else if (s.currentIndeks > idx)
			s.currentIndeks--;
	}

	// ------------------- polecenia ---------------------------

	public static int join(String room) {
		ConnectServer c = conn();
		if (c == null)
			return Errors.ERR_NOTCONN;
		room = room.trim();
		if (!room.startsWith("#") && !room.startsWith("^"))
			room = "#" + room;
		int err = c.join(room);
		if (err == 0) {
			Prefs prefs = Prefs.getInstance();
			prefs.addLastChannel(prefs.getLastChannels(), room);
		}
		return err;
	}

	/**
	 * Przyjecie zaproszenia zapamietanego przy INVITE.
	 */
	public static void join() {
		if (invRoom == null)
			return;
		if (invServer.config.protocol == Server.ONET)
			invServer.conn.join(invRoom, invNick);
		else
			invServer.conn.join(invRoom); // ConnectIrc.join(room, nick) nic nie wysyla
	}

	public static void invReject() {
		if (invRoom != null)
			invServer.conn.invReject(invRoom, invNick);
	}

	public static void part() {
		part(serverIdx, servers.get(serverIdx).currentIndeks);
	}

	/**
	 * Zamyka okno (indeksy listy); dla kanalu wysyla PART.
	 */
	public static void part(int sIdx, int roomIdx) {
		Server s = servers.get(sIdx);
		if (roomIdx < 1 || roomIdx >= s.channels.size())
			return;
		String room = s.channels.get(roomIdx).name;
		if (room.startsWith("#") || room.startsWith("^"))
			s.conn.part(room);
		usunPokoj(s, room);
		refresh();
	}

	public static int whois(String nick) {
		ConnectServer c = conn();
		return c == null ? Errors.ERR_NOTCONN : c.whois(nick);
	}

	public static void nickServInfo(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.nsInfo(nick);
	}

	// wolane takze z watku w tle (OwnInfoActivity)
	public static void nickServSet(String field, String value) {
		ConnectServer c = conn();
		if (c != null)
			c.nsSet(field, value);
	}

	public static void nickServIdentify(String haslo) {
		ConnectServer c = conn();
		if (c != null)
			c.privMsg(ConnectServer.NICKSERV, "IDENTIFY " + currentNick + " " + haslo);
	}

	public static void nickServRegister(String pwd, String email) {
		ConnectServer c = conn();
		if (c != null)
			c.privMsg(ConnectServer.NICKSERV, "REGISTER " + pwd + " " + email);
	}

	public static void reportRegister(String email) {
		ChatikApi.getInstance().report(currentNick, ChatikApi.Report.REGISTER, Prefs.getInstance().getCId(), email);
	}

	public static void setAway(int status) {
		for (Server s : servers)
			s.conn.setAway(status);
	}

	public static void setModeNick(String mode) {
		for (Server s : servers)
			s.conn.modeNick(mode);
	}

	public static void wakeLockTimerReset() {
		if (instance != null)
			instance.periodWakeLock.timerReset(instance, prefWakeLockTime);
	}

	public static int addFriend(String nick) {
		ConnectServer c = conn();
		return c == null ? Errors.ERR_NOTCONN : c.addFriend(nick);
	}

	public static void delFriend(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.delFriend(nick);
	}

	public static int addIgnore(String nick) {
		return serverIdx < servers.size() ? servers.get(serverIdx).addIgnore(nick) : Errors.ERR_NOTCONN;
	}

	public static int delIgnore(String nick) {
		return serverIdx < servers.size() ? servers.get(serverIdx).delIgnore(nick) : Errors.ERR_NOTCONN;
	}

	public static int onetInvite(String nick) {
		ConnectServer c = conn();
		return c == null ? Errors.ERR_NOTCONN : c.invite(nick);
	}

	// implementacje vip/op/sop/ban przyjmuja (nick, pokoj)
	public static void onetVip(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.vip(nick, getCurrentDialog().name);
	}

	public static void onetDeVip(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.deVip(nick, getCurrentDialog().name);
	}

	public static void onetBan(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.ban(nick, getCurrentDialog().name);
	}

	public static void onetUnBan(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.unBan(nick, getCurrentDialog().name);
	}

	public static void kick(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.kick(getCurrentDialog().name, nick);
	}

	public static void ChanservOp(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.op(nick, getCurrentDialog().name);
	}

	public static void ChanServDeOp(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.deOp(nick, getCurrentDialog().name);
	}

	public static void ChanServSop(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.sop(nick, getCurrentDialog().name);
	}

	public static void ChanServDeSop(String nick) {
		ConnectServer c = conn();
		if (c != null)
			c.deSop(nick, getCurrentDialog().name);
	}

	public static int onetListRoom() {
		ConnectServer c = conn();
		return c == null ? Errors.ERR_NOTCONN : c.listChan();
	}

	// ------------------- polecenia przez instance ---------------------------

	public int getListChannel(int serverId) {
		Server s = getServerById(serverId);
		return s == null ? Errors.ERR_NOTCONN : s.conn.listChan();
	}

	public int nsAjoinAdd(int serverId, String chan) {
		ConnectIrc c = irc(getServerById(serverId));
		return c == null ? Errors.UNSUPPORTED_COMMAND : c.nsAjoinAdd(chan);
	}

	public int nsAjoinDelete(int serverId, String chan) {
		ConnectIrc c = irc(getServerById(serverId));
		return c == null ? Errors.UNSUPPORTED_COMMAND : c.nsAjoinDel(chan);
	}

	public void setChanInfoListener(IrcListeners.OnChanInfoListener listener) {
		chanInfoListener = listener;
	}

	public void setMyInfoListener(IrcListeners.OnMyInfoListener listener) {
		myInfoListener = listener;
	}

	/**
	 * ChanServ INFO oraz MODE kanalu (tryby s/i/m/l przychodza tylko w 324).
	 */
	public void chanServInfo(String chan) {
		chanInfo = new ChanInfo(chan);
		ConnectIrc c = irc();
		if (c != null) {
			c.chInfo(chan);
			c.mode(chan);
		}
	}

	public void chanServTopic(String chan, String topic) {
		ConnectServer c = conn();
		if (c != null)
			c.topic(chan, topic);
	}

	public void chanServSet(String chan, String field, String value) {
		ConnectIrc c = irc();
		if (c != null)
			c.csSet(chan, field, value);
	}

	public void chanServMode(String chan, String modes) {
		ConnectServer c = conn();
		if (c != null)
			c.mode(chan + " " + modes);
	}

	public void registerChannel(String chan) {
		ConnectIrc c = irc();
		if (c != null)
			c.chRegister(chan);
	}

	// ------------------- wiadomosci z polaczen ---------------------------

	/**
	 * Kody z ConnectIrc/ConnectOnet/ServerChatik; msg.arg2 = id serwera.
	 */
	private static void obsluz(Message msg) {
		Server s = getServerById(msg.arg2);
		if (s == null)
			return;
		HandleMesg h = msg.obj instanceof HandleMesg ? (HandleMesg) msg.obj : new HandleMesg();
		String t = msg.obj instanceof String ? (String) msg.obj : "";
		int idx;
		switch (msg.what) {
		case ConnectServer.M_ANY: {
			// ConnectIrc nie rozpoznaje INVITE: ":kto!u@h INVITE ja :^pokoj"
			String[] w = t.split(" ");
			if (w.length > 3 && w[1].equals("INVITE"))
				zaproszenie(s, w[0].split("!")[0].replace(":", ""), w[3].replace(":", ""));
			else
				s.addContent(0, linia(ChatConst.SYSTEM_NICK, t.indexOf(" :") > 0 ? t.substring(t.indexOf(" :") + 2) : t));
			break;
		}
		case ConnectServer.M_PRIVMSG:
			if (!s.isIgnore(h.fromNick))
				wiadomosc(s, h);
			break;
		case ConnectServer.M_INVITE:
			zaproszenie(s, h.fromNick, h.room);
			break;
		case ConnectServer.M_JOIN:
			if (msg.arg1 == 0) {
				joinRoom = h.room;
				s.addChan(h.room);
				idx = s.getIndeks(h.room);
				s.channels.get(idx).nicks.clear(); // lista przyjdzie w 353
				ChatikFragment.changeRoom(servers.indexOf(s), idx, ChatConst.PAGE_CHATIK);
			} else if (s.addNick(h.room, h.fromNick) > -1) {
				s.addContent(h.room, linia(ChatConst.SYSTEM_NICK, h.fromNick + " wchodzi do pokoju"), 0);
			}
			break;
		case ConnectServer.M_PART:
			if (msg.arg1 == 0)
				usunPokoj(s, h.room);
			else if (s.delNick(h.room, h.fromNick) > -1)
				s.addContent(h.room, linia(ChatConst.SYSTEM_NICK, h.fromNick + " wychodzi z pokoju"), 0);
			break;
		case ConnectServer.M_KICK: // tresc = wyrzucony nick
			if (h.tresc.equalsIgnoreCase(currentNick)) {
				usunPokoj(s, h.room);
				s.addContent(0, linia(ChatConst.SYSTEM_NICK, h.fromNick + " wyrzuca cię z pokoju " + h.room));
			} else if (s.delNick(h.room, h.tresc) > -1) {
				s.addContent(h.room, linia(ChatConst.SYSTEM_NICK, h.fromNick + " wyrzuca " + h.tresc), 0);
			}
			break;
		case ConnectServer.M_NICKS:
			idx = s.getIndeks(joinRoom);
			if (idx > -1) {
				for (String nick : t.trim().split(" ")) {
					if (nick.length() > 0)
						s.addNick(idx, nick);
				}
			}
			break;
		case ConnectServer.M_TOPIC: { // 332 (String, bez pokoju) lub TOPIC (HandleMesg)
			String room = msg.obj instanceof HandleMesg ? h.room : joinRoom;
			String topic = msg.obj instanceof HandleMesg ? h.tresc : t;
			idx = s.getIndeks(room);
			if (idx > -1) {
				s.channels.get(idx).description = topic;
				s.addContent(room, linia(ChatConst.SYSTEM_NICK, "Temat: " + topic), 0);
			}
			break;
		}
		case ConnectServer.M_QUIT:
			s.delNickAll(h.fromNick);
			break;
		case ConnectServer.M_AFTER_CONNECT:
			endLogin(0);
			setAway(prefPriv ? ChatConst.STATUS_NORMAL : ChatConst.STATUS_BUSY);
			setModeNick(prefModeR ? "-R" : "+R");
			break;
		case ConnectServer.M_ROOMS: // Onet: "nazwa:ranga:liczba,..."
			OnetOld.onListRoom(t);
			break;
		case ConnectServer.M_NICKINFO:
			if (msg.obj instanceof ConnectServer.DictValue) {
				ConnectServer.DictValue dv = (ConnectServer.DictValue) msg.obj;
				setNickInfo(dv.field, dv.value);
			} else {
				// Onet: "111 nick pole :wartosc", bez konca informacji
				String[] p = t.split(" ", 4);
				if (p.length > 3) {
					if (!p[1].equals(nickInfo.nick))
						setNickInfo(NickInfo.NICK, p[1]);
					setNickInfo(p[2], p[3].replaceFirst(":", ""));
					onNickInfo(s, p[2].equals(NickInfo.AVATAR));
				}
			}
			break;
		case ConnectServer.M_ENDNICKINFO: // w Onecie 12 to "awayoff"
			if (s.config.protocol == Server.CHATIK)
				onNickInfo(s, msg.arg1 == 1);
			break;
		case ConnectServer.M_WHOIS: {
			String[] w = t.split(" ");
			if (!NickInfoActivity.isActive() || w.length < 4)
				break;
			if (w[1].equals("307"))
				NickInfoActivity.setIdentified(true);
			else if (w[1].equals("319"))
				NickInfoActivity.setRooms(w[3], t.substring(t.indexOf(" :") + 2));
			else if (w[1].equals("318"))
				NickInfoActivity.endOfWhois();
			break;
		}
		case ConnectOnet.M_FRIENDON: { // arg1 1 = zdarzenie 600, 0 = lista 604
			String nick = przyjaciel(t, "online");
			if (msg.arg1 == 1)
				powiadom(nick, nick + " jest na czacie", prefFriendVibra, prefFriendSound);
			break;
		}
		case ConnectOnet.M_FRIENDDEL:
			przyjaciel(t, null);
			break;
		case ConnectOnet.M_FRIENDOFF:
			przyjaciel(t, "offline");
			break;
		case ConnectServer.M_MODE: { // tresc "+v", fromNick = cel
			// litery: q wlasciciel, o op, h halfop, v voice (wartosci NickMode)
			int mode = " qoh v".indexOf(h.tresc.charAt(h.tresc.length() - 1));
			if (mode > 0 && h.fromNick.length() > 0)
				s.setNickMode(h.room, h.fromNick.split(" ")[0], h.tresc.charAt(0) == '-' ? 0 : mode);
			break;
		}
		case ConnectServer.M_NOTICE:
			s.addContent(0, linia(h.fromNick, h.tresc));
			break;
		case ConnectOnet.M_IGNOREADD:
		case ConnectOnet.M_IGNOREDEL:
			s.addContent(0, linia(ChatConst.SYSTEM_NICK, t));
			break;
		case ConnectServer.M_NICKSERV_PASSWD_REQ: // arg1 1 = zle haslo
			if (msg.arg1 == 1 || !autoIdentify)
				ChatikPageActivity.enterPassword(msg.arg1 == 1);
			break;
		case ConnectServer.M_NICKSERV_DENIED:
			ChatikPageActivity.enterPassword(false);
			break;
		case ConnectServer.M_NICKSERV_PASSWD_OK:
			nickRegistered = true;
			ChatikPageActivity.enterPasswordHide();
			break;
		case ConnectServer.M_NICKSERV_REGISTER_OK:
			nickRegistered = true;
			try {
				ChatikPageActivity.showRegisterOk();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ConnectServer.M_CHANINFO:
			if (instance != null) {
				ConnectServer.DictValue dv = (ConnectServer.DictValue) msg.obj;
				instance.setChanInfo(dv.field, dv.value);
			}
			break;
		case ConnectServer.M_324:
			if (instance != null)
				instance.setChanMode(h.room, h.tresc);
			break;
		case ConnectServer.M_CHANSERV_REGISTER_OK:
			if (instance != null && instance.chanInfoListener != null)
				instance.chanInfoListener.onEvent(IrcListeners.REGISTER_OK);
			break;
		case ConnectServer.M_CHANSERV_REGISTER_ERR:
		case ConnectServer.M_CHANSERV_DENIED:
			s.addContent(s.currentIndeks, linia(h.fromNick, h.tresc));
			break;
		case ConnectServer.M_CHANGE_NICK:
			currentNick = t;
			break;
		case ConnectOnet.M_817: { // historia pokoju, tresc = "id:tekst"
			int i = h.tresc.indexOf(':');
			idx = s.getIndeks(h.room);
			if (idx > -1 && !s.channels.get(idx).containsId(h.tresc.substring(0, i))) {
				LineItem li = linia(h.fromNick, h.tresc.substring(i + 1));
				li.id = h.tresc.substring(0, i);
				s.addContent(h.room, li, Rozmowa.RozmowaStatus.NEW_TEXT);
			}
			break;
		}
		case ConnectServer.M_ERR_TH: // zerwane polaczenie
			endLogin(Errors.ERR_IO_NET);
			break;
		case ConnectServer.M_ERR_CONN: // arg1 = -14..-17
			endLogin(msg.arg1);
			break;
		default: // 101 (ServerChatik: status nicka), 366: tylko odswiezenie
			break;
		}
		refresh();
	}

	private static void wiadomosc(Server s, HandleMesg h) {
		String tekst = h.tresc;
		if (tekst.startsWith("\u0001")) {
			// CTCP: na VERSION odpowiada ConnectIrc, pokazujemy tylko ACTION
			if (!tekst.startsWith("\u0001ACTION "))
				return;
			tekst = "* " + tekst.substring(8).replace("\u0001", "");
		}
		boolean kanal = h.room.startsWith("#") || h.room.startsWith("^");
		String room = kanal ? h.room : h.fromNick;
		String ja = currentNick.replace("~", "").toLowerCase(Locale.getDefault());
		boolean zNickiem = ja.length() > 0 && tekst.toLowerCase(Locale.getDefault()).contains(ja);
		int status = (!kanal || zNickiem) ? Rozmowa.RozmowaStatus.NEW_TEXT_WITH_NICK : Rozmowa.RozmowaStatus.NEW_TEXT;
		if (servers.indexOf(s) == serverIdx && s.getIndeks(room) == s.currentIndeks)
			status = Rozmowa.RozmowaStatus.NORMAL;
		s.addContent(room, linia(h.fromNick, tekst), status);
		if (!kanal)
			powiadom(h.fromNick, h.fromNick + ": " + tekst, prefKomVibra, prefKomSound);
		else if (zNickiem)
			powiadom(room, h.fromNick + ": " + tekst, prefNickVibra, prefNickSound);
	}

	private static void zaproszenie(Server s, String nick, String room) {
		invServer = s;
		invNick = nick;
		invRoom = room;
		try {
			ChatikPageActivity.getPriv(nick, room);
		} catch (Exception e) {
			e.printStackTrace(); // glowny ekran jeszcze nie utworzony
		}
	}

	// pole NickServ INFO; "nick" zaczyna nowy rekord
	private static void setNickInfo(String field, String value) {
		String v = value.replace("\u0002", "").trim();
		switch (field) {
		case NickInfo.NICK:
			nickInfo = new NickInfo();
			nickInfo.nick = v;
			break;
		case NickInfo.CITY:
			nickInfo.city = v;
			break;
		case NickInfo.SHORT_DESC:
			nickInfo.shortDesc = v;
			break;
		case NickInfo.LONG_DESC:
			nickInfo.longDesc = v;
			break;
		case NickInfo.WWW:
			nickInfo.www = v;
			break;
		case NickInfo.SEX:
			nickInfo.sex = v;
			break;
		case NickInfo.BIRTH_DATE:
			nickInfo.birthDate = v;
			break;
		case NickInfo.COUNTRY:
			nickInfo.setCountry(v);
			break;
		case NickInfo.AVATAR:
			nickInfo.setAvatar(v);
			nickInfo.avatarUrlSmall = v; // DbChatik.add zapisuje avatarUrlSmall
			break;
		case "unregister":
			nickInfo.unregister = true;
			break;
		default:
			break;
		}
	}

	private static void onNickInfo(Server s, boolean isAvatar) {
		NickInfo info = nickInfo;
		if (info.nick.equalsIgnoreCase(currentNick)) {
			myInfo = info;
			if (instance != null && instance.myInfoListener != null)
				instance.myInfoListener.onMyInfo(myInfo);
		}
		if (NickInfoActivity.isActive())
			NickInfoActivity.setData(info, isAvatar);
		if (isAvatar && s instanceof ServerChatik) {
			// avatar na liscie nickow (NicksArrayAdapter czyta avatars)
			NickItem ni = new NickItem();
			ni.name = info.nick;
			ni.status = NickItem.STATUS_RECOGNIZED;
			ni.avatarUrl = info.avatarUrl;
			((ServerChatik) s).avatars.put(info.nick, ni);
			DbChatik.getInstance().add(info);
		}
	}

	private void setChanInfo(String field, String value) {
		if (field.equals(ChanInfo.NAME)) {
			if (!chanInfo.name.equalsIgnoreCase(value))
				chanInfo = new ChanInfo(value);
		} else if (field.equals(ChanInfo.UNREGISTER)) {
			chanInfo.unregister = true;
		} else if (field.equals(ChanInfo.REGISTERED)) {
			chanInfo.registered = value;
		} else if (field.equals(ChanInfo.DESCRIPTION)) {
			chanInfo.description = value;
		} else if (field.equals(ChanInfo.TOPIC) || field.equals(ChanInfo.LAST_TOPIC)) {
			chanInfo.topic = value;
		} else if (field.equals(ChanInfo.URL)) {
			chanInfo.url = value;
		}
		// ChanServ nie ma znacznika konca, wiec po kazdym polu
		if (chanInfoListener != null)
			chanInfoListener.onChanInfo(chanInfo);
	}

	// 324: "+modes [limit]"
	private void setChanMode(String room, String modes) {
		if (!chanInfo.name.equalsIgnoreCase(room))
			chanInfo = new ChanInfo(room);
		String[] m = modes.split(" ");
		chanInfo.modeS = m[0].contains("s");
		chanInfo.modeM = m[0].contains("m");
		chanInfo.modei = m[0].contains("i");
		chanInfo.limit = m[0].contains("l") && m.length > 1 && m[1].matches("\\d+") ? Integer.parseInt(m[1]) : 0;
		if (chanInfoListener != null)
			chanInfoListener.onChanMode(chanInfo);
	}

	// Onet 600/601/602/604/605: nick w 4. slowie; status null = usuniety
	private static String przyjaciel(String raw, String status) {
		String[] w = raw.split(" ");
		if (w.length < 4)
			return "";
		String nick = w[3];
		listFriendsOn.remove(nick + "\nonline");
		listFriendsOff.remove(nick + "\noffline");
		if ("online".equals(status))
			listFriendsOn.add(nick + "\n" + status);
		else if (status != null)
			listFriendsOff.add(nick + "\n" + status);
		ListFriendsActivity.refreshNotify();
		return nick;
	}

	// powiadomienie na pasku, tylko gdy glowny ekran nie jest widoczny
	private static void powiadom(String tytul, String tekst, boolean vibra, boolean sound) {
		if (alarmBar == null || ChatikPageActivity.isActive())
			return;
		alarmBar.setPrefs(notifySet, vibra, sound);
		alarmBar.show(tekst, tytul, tekst);
	}

	private static void refresh() {
		ChatikFragment.notifyRefresh();
		if (ChatikPageActivity.isActive())
			refreshLists();
	}

	// listy rozmow i nickow; ich strony moga jeszcze nie istniec (pager tworzy tylko sasiednie strony)
	public static void refreshLists() {
		try {
			ListChatsFragment.refreshView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ListNicksFragment.refreshView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
