package com.kw.chat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.kw.chat.common.HandleMesg;
import com.kw.chatik.ConfServ;
import com.kw.utils.Errors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ConnectIrc extends ConnectServer {
	static final String CHANSERV = "ChanServ";
	static final String NICKSERV = "NickServ";
	private final static String IRC_CMD_LIST = "LIST";
	public final static String RESP_PRIVMSG = "PRIVMSG";
	public final static String RESP_JOIN = "JOIN";
	public final static String RESP_PART = "PART";
	public final static String RESP_LIST_START = "321";
	public final static String RESP_LIST = "322";
	public final static String RESP_LIST_END = "323";
	private static boolean D = false;
	private static String TAG = ConnectIrc.class.getSimpleName();
	private final static int NICK_MAX_LENGTH = 15;
	private ConnectTask connTask;
	private Timer pingTimer;
	private TimerTask pingTask;
	private boolean isThread = true;
	private String nick; // nick po ewentualnym odluznieniu
	private String nickOrig; // nick przy logowaniu
	private String passwd; // haslo do IRCa przy nickOrig
	private String iKey;
	private Socket socket = null;
	private int id;
	private OutputStream outStream = null;
	private Thread threadRec = null;
	private static final String CODE_PAGE = "UTF-8";
	Handler mHandler;
	@SuppressLint("HandlerLeak")
	private Handler parserHandler = new Handler() {
		public String parseChan = "";
		boolean ajoinParse = false;

		@Override
		public void handleMessage(Message msg) {
			// W tym miejscu odbierana jest wiadomosc od obiektu ReceiveThread klasy
			// ConnectIrc
			// i nastÍpnie analizowana jest treĂ˝Ă¦ tej wiadomoĂ˝ci w zaleĂ˝noĂ˝ci od typu
			String ts = (String) msg.obj;
			if (D)
				Log.i(TAG, "parserHandler: ts=" + ts);
			boolean rozpoznane = false;
			if (ts != null) {
				// string skladaja sie: 0: nadawca serwer lub klient/ ewentualnie :nadawca
				// 1: komenda
				// kolejne: komunikat
				String[] slowa = ts.split(" ");
				if (slowa.length > 1) {
					// wiadomosc z serwera
					// zalogowane
					if (slowa[1].contains("376")) {
						String nicciekawego = fieldAt(ts.split(":"), 2);
						if (D)
							Log.d(TAG, "376 " + nicciekawego);
						if (passwd != null && passwd.length() > 0) {
							// automatyczne logowanie haslem
							privMsg(NICKSERV, "IDENTIFY " + nickOrig + " " + passwd);
						}
						mHandler.obtainMessage(M_AFTER_CONNECT, 0, id, nicciekawego).sendToTarget();
					}

					// Ping Pong
					if (slowa[1].contains("PONG")) {
						rozpoznane = true;
					}
					// przychodzi wiadomosc
					if (slowa[1].contains(RESP_PRIVMSG) && slowa.length > 3) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						String tresc = ts.substring(ts.indexOf(":", 2) + 1);
						hmsg.tresc = tresc;
						// action do pokoju
						if (tresc.length() > 2 && tresc.charAt(0) == '\u0001'
								&& tresc.charAt(tresc.length() - 1) == '\u0001') {
							// ctcp
							if (D)
								Log.i(TAG, "parserHandler M_PRIVMSG action albo ctcp");
							String arg0 = fieldAt(tresc.substring(1, tresc.length() - 1).split(" "), 0);
							if (D)
								Log.i(TAG, "parserHandler M_PRIVMSG arg0=" + arg0);
							if (!arg0.equals("ACTION")) {
								if (D)
									Log.i(TAG, "parserHandler M_PRIVMSG ctcp");
								// info o wersji
								if (arg0.equals("VERSION")) {
									if (D)
										Log.i(TAG, "parserHandler M_PRIVMSG version");
									ctcp(hmsg.fromNick, "VERSION Chatik 1.2.0", true);
								}
							}
						}
						mHandler.obtainMessage(M_PRIVMSG, 0, id, hmsg).sendToTarget();
						if (D)
							Log.d(TAG, "parserHandler M_PRIVMSG: from=" + hmsg.fromNick + " room=" + hmsg.room + " tresc="
									+ hmsg.tresc);
						rozpoznane = true;
					}

					// dolaczono do pokoju
					if (slowa[1].contains(RESP_JOIN) && slowa.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2].replace(":", "");
						hmsg.tresc = fieldAt(ts.split(":"), 2);
						if (hmsg.fromNick.equalsIgnoreCase(nick)) {
							// mnie dodano do pokoju - zmieniam label pokoju
							// wchodzÄ™ z inv
							if (inviteState == 2) {
								hmsg.tresc = nickTmp_zapraszajacy;
							}
							// zapraszam kogoÅ› i weszÅ‚ do pokoju
							if (inviteState == 0) {
								hmsg.tresc = nickTmp;
							}
							mHandler.obtainMessage(M_JOIN, 0, id, hmsg).sendToTarget();
							inviteState = 0;
							rozpoznane = true;
							if (nickTmp != null) {
								onInvite(hmsg.room);
							}
						} else {
							// kogoÅ› innego dodano do pokoju
							mHandler.obtainMessage(M_JOIN, 1, id, hmsg).sendToTarget();
							rozpoznane = true;
						}
					}

					// opusciles pokoj
					if (slowa[1].contains(RESP_PART) && slowa.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = "";
						if (hmsg.fromNick.equalsIgnoreCase(nick)) {
							// mnie usunieto z pokoju
							mHandler.obtainMessage(M_PART, 0, id, hmsg).sendToTarget();
							rozpoznane = true;
						} else {
							// kogoÅ› innego usunieto z pokoju
							mHandler.obtainMessage(M_PART, 1, id, hmsg).sendToTarget();
							rozpoznane = true;
						}
					}

					// to jakaĂ˝ lista nickĂłw
					if (slowa[1].contains("353")) {
						String listanickow = fieldAt(ts.split(":"), 2);
						if (D)
							Log.d(TAG, "parserHandler: niki w pokoju " + listanickow);
						mHandler.obtainMessage(M_NICKS, 0, id, listanickow).sendToTarget();
						rozpoznane = true;
					}

					// koniec listy nickĂłw
					if (slowa[1].contains("366")) {
						if (D)
							Log.d(TAG, "parserHandler: koniec listy nickow ");
						mHandler.obtainMessage(M_ENDNAMES, 0, id, "").sendToTarget();
						rozpoznane = true;
					}

					// listchan 321
					if (slowa[1].contains(RESP_LIST_START)) {
						onIrcRespListener.onListStart();
						rozpoznane = true;
					}

					// listchan 322
					if (slowa[1].contains(RESP_LIST)) {
						if (slowa.length > 5) {
							// name = slowa[3]; users = slowa[4]; topic po dwukropku
							String topic = ts.substring(ts.indexOf(":", 2) + 1);
							String name = slowa[3];
							int count = 0;
							try {
								count = Integer.parseInt(slowa[4]);
							} catch (Exception e) {
								Log.e(TAG, "handleMessage: lista pokoi 322: bledny format: " + ts);
							}
							onIrcRespListener.onList(name, count, topic);
						}
						rozpoznane = true;
					}

					// listchan 323 koniec
					if (slowa[1].contains(RESP_LIST_END)) {
						onIrcRespListener.onListEnd();
						rozpoznane = true;
					}

					// whois
					// 307 311 312 317 318 319
					if (slowa[1].contains("307") || slowa[1].contains("311") || slowa[1].contains("312")
							|| slowa[1].contains("317") || slowa[1].contains("318") || slowa[1].contains("319")) {
						mHandler.obtainMessage(M_WHOIS, 0, id, ts).sendToTarget();
						if (D)
							Log.i(TAG, "parserHandler M_WHOIS: ts=" + ts);
						rozpoznane = true;
					} else if (slowa[1].contains("332")) {
						// temat pokoju na wejsciu
						// :localhost 332 Chatik :temat
						String topic = ts.substring(ts.indexOf(":", 2) + 1);
						if (D)
							Log.d(TAG, "temat " + topic);
						mHandler.obtainMessage(M_TOPIC, 0, id, topic).sendToTarget();
						rozpoznane = true;
					} else if (slowa[1].equals("324") && slowa.length > 3) {
						// tryb kanalu
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[3];
						String mode = "";
						// mode: slowa[4], jak OP to slowa[5]
						if (slowa.length > 4)
							mode = slowa[4];
						if (slowa.length > 5)
							mode = mode + " " + slowa[5];
						hmsg.tresc = mode;
						mHandler.obtainMessage(M_324, 0, id, hmsg).sendToTarget();
					} else if (slowa[1].equals("431") || slowa[1].equals("432") || slowa[1].equals("433")) {
						// zalogowane juĂ˝ zajÄ™ty lub nieprawidĹ‚owy znak w nicku
						if (!slowa[1].equals("431") && slowa.length > 3) {
							nick = slowa[3];
						}
						// bledny znak w nicku - usuwam niedozwolone znaki
						if (slowa[1].equals("432")) {
							nick = nick.replaceAll("[^a-zA-Z0-9\\-_]", "");
						}
						// juÄ™ zajÄ™ty nick - dodam _
						if (slowa[1].equals("433")) {
							nick = (nick.length() >= NICK_MAX_LENGTH) ? nick.substring(0, NICK_MAX_LENGTH - 1) : nick;
							nick = nick + '_';
						}
						// jak za krÄ™tki nick zamienie na User10-99
						if (nick.length() < 3) {
							Random random = new Random();
							int x = random.nextInt(90) + 10;
							nick = "User" + x;
						}
						// zmiana nicka
						sendTCP("NICK " + nick);
						mHandler.obtainMessage(M_CHANGE_NICK, 0, id, nick).sendToTarget();
					}
					// TOPIC:  ustawiam na labelu temat pokoju
					// :Nick!ident@hostname TOPIC #room :test
					if (slowa[1].contains("TOPIC") && slowa.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = slowa[0].split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = ts.substring(ts.indexOf(":", 2) + 1);
						if (D)
							Log.d(TAG, "handleMessage TOPIC fromNick=" + hmsg.fromNick + " room=" + hmsg.room + " tresc="
									+ hmsg.tresc);
						mHandler.obtainMessage(M_TOPIC, 1, id, hmsg).sendToTarget();
						rozpoznane = true;
					}
					// KICK #room nick :powod
					if (slowa[1].contains("KICK") && slowa.length > 3) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = slowa[3];
						mHandler.obtainMessage(M_KICK, 0, id, hmsg).sendToTarget();
						rozpoznane = true;
					}
					// Nowy w pokoju, nadanie uprawnien
					// MODE #bbb +v Nick2
					if (slowa[1].contains("MODE") && slowa.length > 3) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.room = slowa[2];
						hmsg.tresc = slowa[3];
						if (slowa.length > 4) {
							hmsg.fromNick = slowa[4];
						}
						if (slowa.length > 5) {
							hmsg.fromNick = hmsg.fromNick + " " + slowa[5];
						}
						if (D) {
							Log.i(TAG, "parserHandler: mode ");
						}
						mHandler.obtainMessage(M_MODE, 0, id, hmsg).sendToTarget();
						rozpoznane = true;
					}

					// opuscil webczat
					if (slowa[1].contains("QUIT")) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = fieldAt(slowa, 2);
						hmsg.tresc = "";
						mHandler.obtainMessage(M_QUIT, 0, id, hmsg).sendToTarget();
						rozpoznane = false;
					}

					// NOTICE
					if (slowa[1].contains("NOTICE") && slowa.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];// nick adresata czesto bez gwiazdki
						hmsg.tresc = ts.substring(ts.indexOf(":", 2) + 1);
						if (D)
							Log.d(TAG,
									"handleMessage: NOTICE nick=" + hmsg.fromNick + " room=" + hmsg.room + " tresc="
											+ hmsg.tresc);
						if (hmsg.fromNick.equals(NICKSERV)) {
							handleNickServ(hmsg);
						}
						if (hmsg.fromNick.equals(CHANSERV)) {
							handleChanServ(hmsg);
						}
						mHandler.obtainMessage(M_NOTICE, 0, id, hmsg).sendToTarget();
						rozpoznane = true;
					}

					// reakcja na ping
					if (slowa[0].contains("PING")) {
						String[] pingParts = ts.split(":");
						String repl = pingParts.length > 1 ? pingParts[1] : slowa[1];
						if (D)
							Log.d(TAG, "ping :" + repl);
						sendTCP(":" + repl + " PONG " + repl + " :" + repl);
						rozpoznane = true;
					}

					if (!rozpoznane) {
						mHandler.obtainMessage(M_ANY, 0, id, ts).sendToTarget();
					}
				}
			}
		}

		private void handleChanServ(HandleMesg hmsg) {
			if (D)
				Log.d(TAG, "handleChanServ: fromNick=" + hmsg.fromNick + " room=" + hmsg.room + " tresc=" + hmsg.tresc);
			if (parseChan.length() > 0 && !hmsg.tresc.contains(":")) {
				parseChan = "";
			}
			if (hmsg.tresc.contains("Information for channel")) {
				parseChan = fieldAt(hmsg.tresc.split(" "), 3).replace("\u0002", "").replace("\"", "").replace(":", "");
				DictValue dv = new DictValue("name", parseChan);
				mHandler.obtainMessage(M_CHANINFO, 0, id, dv).sendToTarget();
			} else if (hmsg.tresc.contains("isn't registered")) {
				String[] pom = hmsg.tresc.split(" ");
				DictValue dv = new DictValue("name", fieldAt(pom, 1).replace("\u0002", "").replace("\"", "").replace(":", ""));
				mHandler.obtainMessage(M_CHANINFO, 0, id, dv).sendToTarget();
				DictValue dv1 = new DictValue("unregister", "true");
				mHandler.obtainMessage(M_CHANINFO, 0, id, dv1).sendToTarget();
			} else if (parseChan.length() > 0 && hmsg.tresc.contains(":")) {
				// kolejne pole informacji o kanale
				String[] pom = hmsg.tresc.split(":");
				DictValue dv = new DictValue();
				dv.field = fieldAt(pom, 0).replaceAll(" ", "").toLowerCase(Locale.getDefault()).trim();
				int ind1 = hmsg.tresc.indexOf(":") + 1;
				if (ind1 > -1 && ind1 <= hmsg.tresc.length()) {
					dv.value = hmsg.tresc.substring(ind1, hmsg.tresc.length()).trim();
				}
				mHandler.obtainMessage(M_CHANINFO, 0, id, dv).sendToTarget();
			} else if (hmsg.tresc.contains("Channel") && hmsg.tresc.contains("registered under your account")) {
				hmsg.room = fieldAt(hmsg.tresc.split(" "), 1).replace("\u0002", "").trim();
				mHandler.obtainMessage(M_CHANSERV_REGISTER_OK, 0, id, hmsg).sendToTarget();
			} else if (hmsg.tresc.contains("Channel") && hmsg.tresc.contains("is already registered")) {
				// Channel ^test is already registered
				hmsg.room = fieldAt(hmsg.tresc.split(" "), 1).replace("\u0002", "").trim();
				mHandler.obtainMessage(M_CHANSERV_REGISTER_ERR, 0, id, hmsg).sendToTarget();
			} else if (hmsg.tresc.contains("Access denied")) {
				// Access denied to !jhgyutyg#. You need voice or op.
				mHandler.obtainMessage(M_CHANSERV_DENIED, 0, id, hmsg).sendToTarget();
			}
		}

		private void handleNickServ(HandleMesg hmsg) {
			if (ajoinParse) {
				// sprawdz czy na liscie
				String[] ajoin = hmsg.tresc.trim().replaceAll("\\s{2,}", " ").split(" ");
				if (ajoin.length < 2 || !ajoin[1].startsWith("#")) {
					if (D)
						Log.d(TAG, "handleMessage: 1 koniec ajoin length=" + ajoin.length + " tresc=" + hmsg.tresc);
					ajoinParse = false;
				}
			}
			if (hmsg.tresc.contains("NickServ IDENTIFY")) {
				mHandler.obtainMessage(M_NICKSERV_PASSWD_REQ, 0, id, hmsg).sendToTarget();
			} else if (hmsg.tresc.contains("Password incorrect")) {
				mHandler.obtainMessage(M_NICKSERV_PASSWD_REQ, 1, id, hmsg).sendToTarget();
			} else if (hmsg.tresc.contains("Nickname") && hmsg.tresc.contains("registered")) {
				mHandler.obtainMessage(M_NICKSERV_REGISTER_OK, 0, id, hmsg).sendToTarget();
			} else if (hmsg.tresc.contains("Password accepted")) {
				mHandler.obtainMessage(M_NICKSERV_PASSWD_OK, 0, id, hmsg).sendToTarget();
				// wszedlem ale nie na dobrym nicku -> dam recover
				if (!nick.equals(nickOrig)) {
					privMsg(NICKSERV, "RECOVER " + nickOrig + " " + passwd);
				}
			} else if (hmsg.tresc.contains("Ghost with your nick has been killed")) {
				// Ghost with your nick has been killed.
				sendTCP("NICK " + nickOrig);
				nick = nickOrig;
				mHandler.obtainMessage(M_CHANGE_NICK, 0, id, nick).sendToTarget();
			} else if (hmsg.tresc.contains("added to") && hmsg.tresc.contains("auto join list")) {
				if (D)
					Log.d(TAG, "handleMessage: added to ajoin list");
				nsRespListener.onAjoinEvent(2, hmsg.tresc.split(" ")[0]);
			} else if (hmsg.tresc.contains("was removed from") && hmsg.tresc.contains("auto join list")) {
				nsRespListener.onAjoinEvent(3, hmsg.tresc.split(" ")[0]);
			} else if (hmsg.tresc.contains("is already on") && hmsg.tresc.contains("auto join list")) {
				nsRespListener.onAjoinEvent(4, hmsg.tresc.split(" ")[0]);
			} else if (hmsg.tresc.contains("auto join list is empty")) {
				nsRespListener.onAjoinEvent(5, "");
			} else if (hmsg.tresc.contains("Number") && hmsg.tresc.contains("Channel") && hmsg.tresc.contains("Key")) {
				ajoinParse = true;
				nsRespListener.onAjoinEvent(1, "");
			} else if (ajoinParse) {
				String[] ajoin = hmsg.tresc.trim().replaceAll("\\s{2,}", " ").split(" ");
				if (ajoin.length < 2 || !ajoin[1].startsWith("#")) {
					if (D)
						Log.d(TAG, "handleMessage: koniec ajoin tresc=" + hmsg.tresc);
					ajoinParse = false;
				} else {
					String key = "";
					if (ajoin.length > 2)
						key = ajoin[2];
					nsRespListener.onAjoinItem(ajoin[1], key);
				}
			} else if (hmsg.tresc.contains("Password authentication required")) {
				mHandler.obtainMessage(M_NICKSERV_DENIED, 0, id, hmsg).sendToTarget();
			} else if (hmsg.tresc.contains("STATUS")) {
				// STATUS nick stan
				if (nsRespListener != null) {
					String[] tmp = hmsg.tresc.split(" ");
					try {
						nsRespListener.onStatus(tmp[1], Integer.parseInt(tmp[2]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (D)
					Log.i(TAG, "NOTICE NICKSERV tresc=" + hmsg.tresc);
				// pola profilu w formacie "pole: wartosc"
				if (hmsg.tresc.contains(":")) {
					String[] pom = hmsg.tresc.split(":");
					DictValue dv = new DictValue();
					dv.field = fieldAt(pom, 0).replace(" ", "").toLowerCase(Locale.getDefault());
					int ind1 = hmsg.tresc.indexOf(":") + 1;
					if (ind1 > -1 && ind1 <= hmsg.tresc.length())
						dv.value = hmsg.tresc.substring(ind1, hmsg.tresc.length());
					if (D)
						Log.i(TAG, "NOTICE NICKSERV jest dwukropek wysylam do handlera field=" + dv.field);
					// obsluga pol profilu
					if (dv.field.equals("city") || dv.field.equals("birthdate") || dv.field.equals("shortdesc")
							|| dv.field.equals("longdesc") || dv.field.equals("www") || dv.field.equals("sex")
							|| dv.field.equals("country")) {
						mHandler.obtainMessage(M_NICKINFO, 0, id, dv).sendToTarget();
						mHandler.obtainMessage(M_ENDNICKINFO, 0, id, "").sendToTarget();
						// obsluga AV
					} else if (dv.field.equals("avatar")) {
						mHandler.obtainMessage(M_NICKINFO, 0, id, dv).sendToTarget();
						mHandler.obtainMessage(M_ENDNICKINFO, 1, id, "").sendToTarget();
					}
				} else if (hmsg.tresc.contains("isn't registered")) {
					// Your \2Nick1\2 isn't registered.
					String[] pom = hmsg.tresc.split(" ");
					DictValue dv = new DictValue("nick", fieldAt(pom, 1).replace("\u0002", "").replace("\"", ""));
					mHandler.obtainMessage(M_NICKINFO, 0, id, dv).sendToTarget();
					DictValue dv1 = new DictValue("unregister", "true");
					mHandler.obtainMessage(M_NICKINFO, 0, id, dv1).sendToTarget();
					mHandler.obtainMessage(M_ENDNICKINFO, 0, id, "").sendToTarget();
				} else if (hmsg.tresc.contains(" is ") && hmsg.tresc.split(" ").length >= 3) {
					DictValue dv = new DictValue("nick", hmsg.tresc.split(" ")[0]);
					if (D)
						Log.i(TAG, "NOTICE NICKSERV jest is wysylam do handlera field=" + dv.field + " value="
								+ dv.value);
					mHandler.obtainMessage(M_NICKINFO, 0, id, dv).sendToTarget();
					mHandler.obtainMessage(M_ENDNICKINFO, 0, id, "").sendToTarget();
				}
			}
		}
	};
	private int inviteState = 0;
	private String nickTmp = null;
	private String nickTmp_zapraszajacy;
	private OnNsRespListener nsRespListener;

	public interface OnNsRespListener {
		void onAjoinEvent(int event, String param);

		void onAjoinItem(String chan, String key);

		void onStatus(String nick, int status);
	}

	private static String fieldAt(String[] parts, int index) {
		return index < parts.length ? parts[index] : "";
	}

	public ConnectIrc(Handler handler, int uniqId, ConfServ config) {
		id = uniqId;
		this.config = config;
		mHandler = handler;
		if (D)
			Log.i(TAG, "Konstruktor ircConnect");
	}

	@Override
	public boolean isConnect() {
		boolean state = false;
		if (socket != null && socket.isConnected() && !socket.isClosed()) {
			state = true;
		}
		return state;
	}

	/**
	 * zarejestrowany
	 */
	@Override
	public int connectServer(String nickPom, String passwd, String iKey) {
		if (D)
			Log.d(TAG, "connectServer: nick=" + nickPom + " iKey=" + iKey);
		if (connTask != null) {
			connTask.cancel(true);
		}
		nick = nickPom;
		nickOrig = nickPom;
		this.passwd = passwd;
		this.iKey = iKey;
		connTask = new ConnectTask();
		connTask.execute(config.address, config.port + "", nickPom, iKey);
		return 0;
	}

	@Override
	public int connectServer(String nickPom, String iKey) {
		if (connTask != null) {
			connTask.cancel(true);
		}
		nick = nickPom;
		nickOrig = nickPom;
		this.passwd = "";
		this.iKey = iKey;
		connTask = new ConnectTask();
		connTask.execute(config.address, config.port + "", nickPom, iKey);
		return 0;
	}

	private synchronized int sendTCP(String command) {
		// dodanie znaku konca wiersza
		String line = command + "\r\n";
		int i = 0;
		if (socket != null && socket.isConnected()) {
			try {
				OutputStreamWriter writer = new OutputStreamWriter(outStream, CODE_PAGE);
				writer.write(line);
				writer.flush();
				if (D)
					Log.i(TAG, "sendTCP: " + line);
			} catch (Exception e) {
				if (D)
					Log.e(TAG, "sendTCP: Exception during write. Niestety nie da sie nic wyslac", e);
				e.printStackTrace();
				i = Errors.ERR_IO_NET;
			}
		} else {
			i = Errors.ERR_NOTCONN;
		}
		return i;
	}

	private void loginIrc() {
		if (D)
			Log.d(TAG, "loginIrc");
		// wysylam podpis do IRC
		String ident = nick;
		if (iKey != null && iKey.length() > 3) {
			ident = iKey;
		}
		if (config.password != null && config.password.length() > 0) {
			// wysylam haslo
			sendTCP("PASS " + config.password);
		}
		sendTCP("USER " + ident + " " + 8 + " " + config.name + " :" + "Chatik 1.2.0");
		sendTCP("NICK " + nick);
	}

	@Override
	public int join(String roomName) {
		int err = 0;
		if (roomName.length() >= 2) {
			err = sendTCP("JOIN " + roomName);
		} else {
			err = Errors.ERR_NAME;
		}
		return err;
	}

	@Override
	public int privMsg(String target, String tekst) {
		String pom = "PRIVMSG " + target + " :" + tekst;
		if (D)
			Log.i(TAG, "sendMsg: " + pom);
		return sendTCP("PRIVMSG " + target + " :" + tekst);
	}

	@Override
	public int part(String roomName) {
		int err = 0;
		if (roomName.length() >= 2) {
			err = sendTCP("PART " + roomName);
		} else {
			err = Errors.ERR_NAME;
		}
		return err;
	}

	/**
	 * /whois nick - nick: wyslij zapytanie dot. tego uĆĽytkownika
	 */
	@Override
	public int whois(String nickName) {
		if (D)
			Log.i(TAG, "whois: nick=" + nickName);
		return sendTCP("WHOIS " + nickName + " :" + nickName);
	}

	/**
	 * wysylam zapytanie o pokoje
	 *
	 * @return kod bledu
	 */
	@Override
	public int listChan() {
		privMsg(NICKSERV, "AJOIN LIST");
		return sendTCP(IRC_CMD_LIST);
	}

	/**
	 * TOPIC: zmiana tematu pokoju
	 * 
	 * @param roomName nazwa kanaĹ‚u
	 * @param temat    temat
	 * @return kod bledu
	 */
	@Override
	public int topic(String roomName, String temat) {
		return sendTCP("TOPIC " + roomName + " :" + temat);
	}

	/**
	 * KICK: wyrzuca uzytkownika z czatu
	 * 
	 * @param roomName nazwa kanalu
	 * @param nickName nick do wyrzucenia
	 * @return kod bledu
	 */
	@Override
	public int kick(String roomName, String nickName) {
		return sendTCP("KICK " + roomName + " " + nickName + " :");
	}

	/**
	 * AWAY: ustawia status away or back
	 * 
	 * @param stan uzytkownika
	 * @return kod bledu
	 */
	@Override
	public int setAway(Integer stan) {
		int err = 0;
		if (stan == 1) {
			err = sendTCP("AWAY Busy. Priv is blocked");
		} else {
			err = sendTCP("AWAY");
		}
		return err;
	}

	/**
	 * MODE: zmiana prawiki uzytkownika
	 * 
	 * @param sMode np. +w dla #nick
	 * @return kod bledu
	 */
	@Override
	public int mode(String sMode) {
		return sendTCP("MODE " + sMode);
	}

	/**
	 * MODE: z nickiem
	 * 
	 * @param sMode np. +w
	 * @return kod bledu
	 */
	@Override
	public int modeNick(String sMode) {
		return sendTCP("MODE " + nick + " " + sMode);
	}

	@Override
	public int quit() {
		return sendTCP("QUIT :disconnect");
	}

	/**
	 * Przerywa i zamyka wsiadko
	 *
	 */
	@Override
	public void disconnect() {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (socket != null && socket.isConnected()) {
					sendTCP("QUIT :disconnect");
					isThread = false;
					if (pingTimer != null)
						pingTimer.cancel();
					try {
						socket.close();
						if (D)
							Log.e(TAG, "EXIT: Zamykam socketa.");
					} catch (IOException e) {
						if (D)
							Log.e(TAG, "EXIT: Nie udalo sie zamknac socketa.", e);
					}
				}
			}
		};
		t.start();
	}

	/**
	 * /nspet - wysylam pytanie do NickServ
	 * 
	 * @param nickName nick o ktory mam zapytac
	 */
	@Override
	public int nsInfo(String nickName) {
		return privMsg(NICKSERV, "INFO " + nickName);
	}

	/**
	 * wysyĹ‚a pole i wartosc do NickServ
	 * 
	 * @param field
	 * @param value
	 */
	@Override
	public int nsSet(String field, String value) {
		return privMsg(NICKSERV, "SET " + field + " " + value);
	}

	/**
	 * wysyla zapytanie STATUS do NickServ
	 */
	public int nsStatus(String name) {
		return privMsg(NICKSERV, "STATUS " + name);
	}

	/**
	 * dodaje kanal do listy auto join w NickServ
	 */
	public int nsAjoinAdd(String name) {
		return privMsg(NICKSERV, "AJOIN ADD " + name);
	}

	/**
	 * usuwa kanal z listy auto join w NickServ
	 */
	public int nsAjoinDel(String name) {
		return privMsg(NICKSERV, "AJOIN DEL " + name);
	}

	/**
	 * nieobslugiwane w IRC
	 */
	@Override
	public int addFriend(String nick) {
		return 0;
	}

	/**
	 * nieobslugiwane w IRC
	 */
	@Override
	public int delFriend(String nick) {
		return 0;
	}

	/**
	 * nieobslugiwane w IRC
	 */
	@Override
	public int addIgnore(String nick) {
		return Errors.UNSUPPORTED_COMMAND;
	}

	/**
	 * nieobslugiwane w IRC
	 */
	@Override
	public int delIgnore(String nick) {
		return Errors.UNSUPPORTED_COMMAND;
	}

	/**
	 * /chinfo kanal: wyslij zapytanie do ChanServ
	 * 
	 * @param chanName
	 */
	public int chInfo(String chanName) {
		return privMsg(CHANSERV, "INFO " + chanName);
	}

	/**
	 * rejestruje kanal w ChanServ
	 * 
	 * @param chanName
	 */
	public int chRegister(String chanName) {
		return privMsg(CHANSERV, "REGISTER " + chanName);
	}

	/**
	 * wysyĹ‚a pole i wartosc kanalu do ChanServ
	 * 
	 * @param chanName
	 * @param field
	 * @param value
	 */
	public int csSet(String chanName, String field, String value) {
		return privMsg(CHANSERV, "SET " + field + " " + chanName + " " + value);
	}

	/**
	 * wysyĹ‚a polecenie do ChanServ
	 * 
	 * @param roomName nawa chan
	 * @param nick     nick
	 * @param mode     polecenie (voice devoice ban unban)
	 */
	private int cs(String roomName, String nick, String mode) {
		int err = 0;
		if (nick.length() > 0) {
			err = privMsg(CHANSERV, mode + " " + roomName + " " + nick);
		} else {
			err = Errors.ERR_NAME;
		}
		return err;
	}

	/**
	 * wysyĹ‚a polecenie DeVoice do ChanServ
	 * 
	 * @param nick          nick do devoice
	 * @param currentDialog nawa chan
	 */
	@Override
	public int deVip(String nick, String currentDialog) {
		return cs(currentDialog, nick, "devoice");
	}

	/**
	 * wysyĹ‚a polecenie voice do ChanServ
	 * 
	 * @param nick          nick do voice
	 * @param currentDialog nawa chan
	 */
	@Override
	public int vip(String nick, String currentDialog) {
		return cs(currentDialog, nick, "voice");
	}

	/**
	 * wysyĹ‚a polecenie SOP do ChanServ
	 * 
	 * @param nick    nick do sop
	 * @param channel nazwa chan
	 */
	@Override
	public int sop(String nick, String channel) {
		int err = 0;
		if (nick.length() > 0) {
			err = privMsg(CHANSERV, "SOP " + channel + " ADD " + nick);
			privMsg(CHANSERV, "ACCESS " + channel + " DEL *!*@webczat ");
		} else {
			err = Errors.ERR_NAME;
		}
		return err;
	}

	/**
	 * wysyĹ‚a polecenie DeSOP do ChanServ
	 * 
	 * @param nick    nick do desop
	 * @param channel nawa chan
	 */
	@Override
	public int deSop(String nick, String channel) {
		int err = 0;
		if (nick.length() > 0) {
			err = privMsg(CHANSERV, "SOP " + channel + " DEL " + nick);
		} else {
			err = Errors.ERR_NAME;
		}
		return err;
	}

	/**
	 * wysyĹ‚a polecenie HOP ADD do ChanServ
	 * 
	 * @param nick    nick do hop
	 * @param channel nazwa chan
	 */
	@Override
	public int op(String nick, String channel) {
		int err = 0;
		if (nick.length() > 0) {
			err = privMsg(CHANSERV, "HOP " + channel + " ADD " + nick);
			privMsg(CHANSERV, "ACCESS " + channel + " DEL *!*@webczat ");
		} else {
			err = Errors.ERR_NAME;
		}
		return err;
	}

	/**
	 * wysyĹ‚a polecenie HOP DEL do ChanServ
	 * 
	 * @param nick    nick do dehop
	 * @param channel nawa chan
	 */
	@Override
	public int deOp(String nick, String channel) {
		int err = 0;
		if (nick.length() > 0) {
			err = privMsg(CHANSERV, "HOP " + channel + " DEL " + nick);
		} else {
			err = Errors.ERR_NAME;
		}
		return err;
	}

	/**
	 * wysyĹ‚a polecenie unban do ChanServ
	 * 
	 * @param nick          nick do unban
	 * @param currentDialog nawa chan
	 */
	@Override
	public int unBan(String nick, String currentDialog) {
		return cs(currentDialog, nick, "unban");
	}

	/**
	 * wysyĹ‚a polecenie ban do ChanServ
	 * 
	 * @param nick          nick do bana
	 * @param currentDialog nawa chan
	 */
	@Override
	public int ban(String nick, String currentDialog) {
		return cs(currentDialog, nick + "!*@*", "ban");
	}

	@Override
	public int invite(String nickName) {
		nickTmp = nickName;
		inviteState = 0;
		return sendTCP("JOIN ^" + nickName);
	}

	private void onInvite(String roomTmp) {
		sendTCP("INVITE " + nickTmp + " " + roomTmp);
		nickTmp = null;
	}

	@Override
	public int invReject(String roomName, String nickTmp2) {
		return 0;
	}

	@Override
	public int join(String roomName, String nickTmp2) {
		return 0;
	}

	/**
	 * ctcp
	 * 
	 * @param to  adresat
	 * @param cmd polecenie ctcp
	 * @param rep true - odpowiedz przez NOTICE
	 * @return kod bledu
	 */
	@Override
	public int ctcp(String to, String cmd, boolean rep) {
		char delimiter = '\u0001';
		int err = 0;
		if (!rep) {
			err = privMsg(to, delimiter + cmd.toUpperCase(Locale.getDefault()) + delimiter);
		} else {
			err = sendTCP("NOTICE " + to + " :" + delimiter + cmd + delimiter);
		}
		return err;
	}

	public void setOnNsStatusListener(OnNsRespListener onNsStatusListener) {
		this.nsRespListener = onNsStatusListener;
	}

	private class ConnectTask extends AsyncTask<String, Integer, Integer> {
		private InetAddress host = null;
		private String nickIn = "";

		@Override
		protected Integer doInBackground(String... params) {
			int err = 0;
			if (D)
				Log.i(TAG, "doInBackground: connect start");
			// do oddzielnego watku
			String serverName = params[0];
			int port = Integer.parseInt(params[1]);
			nickIn = params[2];
			isThread = false;
			try {
				host = InetAddress.getByName(serverName);
				if (D)
					Log.d(TAG, "ConnectTask.doInBackground: host=" + host);
				if (config.ssl) {
					// SSL
					SocketFactory s = SSLSocketFactory.getDefault();
					socket = s.createSocket(host.getHostName(), port);
					// SSLSocket nie sprawdza nazwy hosta w certyfikacie
					if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverName, ((SSLSocket) socket).getSession())) {
						socket.close();
						throw new SSLHandshakeException("Certyfikat nie pasuje do " + serverName);
					}
				} else {
					socket = new Socket(host.getHostName(), port);
				}
				if (!socket.isConnected()) {
					// 3000 - czas ms do odpowiedzi
					socket.connect(socket.getRemoteSocketAddress(), 3000);
				}
			} catch (UnknownHostException e) {
				if (D)
					Log.e(TAG, "ConnectTask.doInBackground: Unknown host.", e);
				return Errors.ERR_UNKNOWN_HOST;
			} catch (IOException e) {
				if (D)
					Log.e(TAG, "ConnectTask.doInBackground: IO blad.", e);
				return Errors.ERR_IO_NET;
			} catch (Exception e) {
				e.printStackTrace();
				return Errors.ERR_NOTCONN;
			}
			try {
				socket.setKeepAlive(true);
				outStream = socket.getOutputStream();
			} catch (IOException e) {
				if (D)
					Log.e(TAG, "ConnectTask.doInBackground: Nie udalo sie utworzyc strumieni.");
				e.printStackTrace();
				return Errors.ERR_GETSTREAM;
			}
			return err;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (D)
				Log.d(TAG, "ConnectTask.onPostExecute: err=" + result);
			int err = result;
			if (err == 0) {
				if (socket.isConnected()) {
					if (D)
						Log.i(TAG, "ConnectTask.onPostExecute: połączono z serwerem " + host.getHostName());
					isThread = true;
					// tworzenie nowego watku
					threadRec = new ReceiveThread(socket);
					threadRec.start();
					if (pingTimer != null) {
						pingTimer.cancel();
						pingTimer.purge();
					}
					if (pingTask != null) {
						pingTask.cancel();
					}
					pingTimer = new Timer();
					pingTask = new PingTask();
					// opoznienie przed pierwszym i potem co minute
					pingTimer.scheduleAtFixedRate(pingTask, 60000, 60000);
					nick = nickIn;
					loginIrc();
				} else {
					if (D)
						Log.e(TAG, "ConnectTask.onPostExecute: Nie połączone, błąd nieznany");
					err = Errors.ERR_NOTCONN;
				}
			}
			if (err != 0) {
				mHandler.obtainMessage(M_ERR_CONN, err, id, "Connection problem.").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}

	private class ReceiveThread extends Thread {
		private InputStream inStream;

		ReceiveThread(Socket socket) {
			try {
				inStream = socket.getInputStream();
				if (D)
					Log.i(TAG, "ReceiveThread: get input stream");
			} catch (IOException e) {
				Log.e(TAG, "ReceiveThread: Unable to get input stream.", e);
			}
		}

		@Override
		public void run() {

			// BufferedReader model
			if (D)
				Log.i(TAG, "ReceiveThread: start");
			// czy strumien wejsciowy istnieje
			String s_inStream = "istnieje";
			if (inStream == null) {
				s_inStream = "null";
			}
			if (D)
				Log.i(TAG, "ReceiveThread: inStream: " + s_inStream);
			while (isThread) {
				if (socket != null) {

					if (!socket.isConnected()) {
						isThread = false;
					} else {
						try {
							BufferedReader br = null;
							try {
								br = new BufferedReader(new InputStreamReader(inStream, CODE_PAGE));
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
								continue;
							}
							while (true) {
								String line = br.readLine();
								if (line == null) {
									throw new IOException("EOF");
								}
								if (line.length() > 0) {
									parserHandler.obtainMessage(0, 0, 0, line).sendToTarget();
								}
							}
						} catch (IOException e) {
							isThread = false;
							Log.e(TAG, "ReceiveThread: Błąd w wątku", e);
							mHandler.obtainMessage(M_ERR_TH, 0x01, id, "Buffer reader zgłosił błąd. Rozłączono z serwerem")
									.sendToTarget();
						}
					}
				}
			}
		}
	}

	private class PingTask extends TimerTask {

		@Override
		public void run() {
			if (isThread) {
				sendTCP("PING :cf1f1.onet");
			}
		}

	}

}
