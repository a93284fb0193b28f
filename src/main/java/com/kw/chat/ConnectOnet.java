/*
 * Connects to a chat server over a plain TCP socket, logs in with a key challenge, keeps the link
 * alive with periodic pings, and turns incoming server lines into Handler messages for the UI.
 * connectServer starts ConnectTask, which opens the socket off the UI thread. Its onPostExecute
 * starts ReceiveThread and the ping Timer, then sends AUTHKEY. ReceiveThread posts each raw line
 * to onetHandler, which parses it on the creating thread's looper and forwards typed messages to
 * mHandler, tagged with the window id. Outgoing commands from the UI, the timer and the parser all
 * go through the synchronized sendTCP.
 */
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
import java.util.Timer;
import java.util.TimerTask;

public class ConnectOnet extends ConnectServer {
	private static final String TAG = ConnectOnet.class.getSimpleName();
	private static final boolean D = false;
	
	// stale niezbedne przy komunikacji z serwerem
	private OutputStream outStream = null;
	/**
	 * Shared by the UI thread, ReceiveThread and the ping timer; replaced on every connect and
	 * checked for null or not connected before each write.
	 */
	private Socket socket = null;
	private Thread threadRec = null;
	/**
	 * Recreated on each successful connect, after the previous timer and task are cancelled, so
	 * only one ping schedule runs per connection.
	 */
	private TimerTask pingTask;
	private Timer pingTimer;
	/**
	 * Holds the last started connect attempt so a new connectServer call can cancel it before
	 * starting another.
	 */
	private ConnectTask connTask;

	// wlasne okienko
	public static final int M_PRIVMSG = 1;
	public static final int M_INVITE = 2;
	public static final int M_JOIN = 3;
	public static final int M_PART = 4;
	public static final int M_KICK = 5;
	public static final int M_NICKS = 6;
	public static final int M_817 = 817;
	public static final int M_ENDNAMES = 366;
	public static final int M_QUIT = 8;
	
	public static final int M_IGNOREADD = 14;
	public static final int M_IGNOREDEL = 15;
	public static final int M_FRIENDON = 16;
	protected static final int M_FRIENDDEL = 17;
	protected static final int M_FRIENDOFF = 18;
	public static final int M_ANY = 0;
	public static final int M_ERR = -21;

	/**
	 * Receives every parsed event; each message carries the window id as arg2, and events about
	 * the user or someone else use arg1 0 or 1.
	 */
	private Handler mHandler;
	// id okna
	private int id;
	private String nick;
	private String uoKey;
	private String onetAuthKey;

	/**
	 * 2 means the next own JOIN follows an accepted invitation, 0 means a normal join or one made
	 * to send an invite; it is reset to 0 after each own JOIN.
	 */
	private int inviteState = 0;
	private String nickTmp_zapraszajacy;
	private String nickTmp = null;
	/**
	 * Loop flag for ReceiveThread and gate for PingTask; cleared when connecting, disconnecting or
	 * on a read error, and set only once a new socket is up.
	 */
	private boolean isThread = true;

	@SuppressLint("HandlerLeak")
	private final Handler onetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String ts = (String) msg.obj;
			boolean rozpoznane = false;

			if (ts != null) {
				// Splitting by space and by colon gives two views of one line: for ":nick!u@h
				// PRIVMSG #room :hi all", slowa[1] is the command and dwukropki[2] is "hi all".
				String[] slowa = ts.split(" ");
				String[] dwukropki = ts.split(":");
				if (slowa.length > 1) {
					// Checks are independent ifs on substrings of the command word, so a single
					// line can trigger more than one branch.
					if (slowa[1].contains("801") && dwukropki.length > 2) {
						onetAuthKey = dwukropki[2];
						onAuthKey();
						rozpoznane = true;
					}
					if (slowa[1].contains("396") && dwukropki.length > 2) {
						String nicciekawego = dwukropki[2];
						mHandler.obtainMessage(M_AFTER_CONNECT, 0, id, nicciekawego)
								.sendToTarget();
					}
					// For "PING :12345", dwukropki[1] is "12345" and the reply is ":12345 PONG
					// 12345 :12345"; the line still needs at least two words to reach here.
					if (slowa[0].contains("PING") && dwukropki.length > 1) {
						String repl = dwukropki[1]; // wyciagamy nr PING

						sendTCP(":" + repl + " PONG " + repl + " :" + repl);
						rozpoznane = true;
					}
					if (slowa[1].contains("PONG")) {
						rozpoznane = true;
					}
					// For "src MODE #room +o nick extra", room is "#room", tresc is "+o", and
					// fromNick joins the fourth and fifth words with a space.
					if (slowa[1].contains("MODE") && slowa.length > 3) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.room = slowa[2];
						hmsg.tresc = slowa[3];
						if (slowa.length > 4)
							hmsg.fromNick = slowa[4];
						if (slowa.length > 5)
							hmsg.fromNick += " " + slowa[5];
						mHandler.obtainMessage(M_MODE, 0, id, hmsg)
								.sendToTarget();
						rozpoznane = true;
					}
					// Nick is the text before the first '!' with colons removed; the text starts
					// after the first colon found from index 2, which skips the leading prefix
					// colon.
					if (slowa[1].contains("PRIVMSG")) {
						if (slowa.length > 3) {
							HandleMesg hmsg = new HandleMesg();
							hmsg.fromNick = ts.split("!")[0].replace(":", "");
							hmsg.room = slowa[2];
							hmsg.tresc = ts.substring(ts.indexOf(":", 2) + 1);

							mHandler.obtainMessage(M_PRIVMSG, 0, id, hmsg)
									.sendToTarget();
							rozpoznane = true;
						}
					}
					// Exact match, unlike most checks; needs six words, taking room from word 3,
					// nick from word 5, and prefixing the trailing text with word 4 and a colon.
					if (slowa[1].equals("817")) {
						if (slowa.length > 5) {
							HandleMesg hmsg = new HandleMesg();
							hmsg.fromNick = slowa[5];
							hmsg.room = slowa[3];
							hmsg.tresc = slowa[4] +":"+ ts.substring(ts.indexOf(":", 2) + 1);

							mHandler.obtainMessage(M_817, 0, id, hmsg)
									.sendToTarget();
							rozpoznane = true;
						}
					}
					if (slowa[1].contains("INVITE") && slowa.length > 2 && dwukropki.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = dwukropki[2];

						mHandler.obtainMessage(M_INVITE, 0, id, hmsg)
								.sendToTarget();
						rozpoznane = true;
					}
					// An own JOIN goes out with arg1 0 and an other user's JOIN with arg1 1; the
					// comparison ignores case.
					if (slowa[1].contains("JOIN") && slowa.length > 2 && dwukropki.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = dwukropki[2];
						// For our own join, tresc is replaced by the inviter's nick after an
						// accepted invitation, or by the pending invitee when invite() started the
						// join.
						if (hmsg.fromNick.equalsIgnoreCase(nick)) { // czy to ja czy ktos
															// inny
							if (inviteState == 2) // jesli wejscie po zaproszeniu
								hmsg.tresc = nickTmp_zapraszajacy;
							if (inviteState == 0) // jesli wejscie na zaproszenie
								hmsg.tresc = nickTmp;

							mHandler.obtainMessage(M_JOIN, 0, id, hmsg)
									.sendToTarget();
							inviteState = 0;
							rozpoznane = true;

							// Completes invite(): once the new room's name is known from our JOIN,
							// the pending invitation is sent there and nickTmp is cleared.
							if (nickTmp != null) {
								onInvite(hmsg.room);
							}
						} else {
							mHandler.obtainMessage(M_JOIN, 1, id, hmsg)
									.sendToTarget();
							rozpoznane = true;
						}
					}
					// PART carries no text; arg1 is 0 when we left and 1 when someone else did.
					if (slowa[1].contains("PART") && slowa.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = "";
						if (hmsg.fromNick.equalsIgnoreCase(nick)) { // czy to ja czy ktos
															// inny
							mHandler.obtainMessage(M_PART, 0, id, hmsg)
									.sendToTarget();
							rozpoznane = true;
						} else {
							mHandler.obtainMessage(M_PART, 1, id, hmsg)
									.sendToTarget();
							rozpoznane = true;
						}
					}
					// :nick!user@host KICK #kanal nick :
					if (slowa[1].contains("KICK") && slowa.length > 3) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = slowa[3];
						mHandler.obtainMessage(M_KICK, 0, id, hmsg)
								.sendToTarget();
						rozpoznane = true;
					}
					// The nick list is everything between the second and third colon; 366 then
					// marks the end of the list.
					if (slowa[1].contains("353") && dwukropki.length > 2) {
						String listanickow = dwukropki[2];

						mHandler.obtainMessage(M_NICKS, 0, id, listanickow)
								.sendToTarget();
						rozpoznane = true;
					}
					if (slowa[1].contains("366")) {
						mHandler.obtainMessage(M_ENDNAMES, 0, id, "")
								.sendToTarget();
						rozpoznane = true;
					}
					if (slowa[1].contains("332")) {
						String topic = ts.substring(ts.indexOf(":", 2) + 1);
						mHandler.obtainMessage(M_TOPIC, 0, id, topic)
								.sendToTarget();
						rozpoznane = true;
					}
					if (slowa[1].contains("QUIT")) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa.length > 2 ? slowa[2] : "";
						hmsg.tresc = "";
						mHandler.obtainMessage(M_QUIT, 0, id, hmsg).sendToTarget();
						rozpoznane = false;
					}
					if (slowa[1].contains("819")) {
						String pokoje = ts.substring(ts.indexOf(":", 2) + 1);
						mHandler.obtainMessage(M_ROOMS, 0, id, pokoje)
								.sendToTarget();
						rozpoznane = true;
					}
					// The first word after the notice colon selects the case, and at least two
					// words are needed; unmatched codes fall through to M_ANY.
					if (slowa[1].contains("NOTICE") && slowa.length > 2) {
						HandleMesg hmsg = new HandleMesg();
						hmsg.fromNick = ts.split("!")[0].replace(":", "");
						hmsg.room = slowa[2];
						hmsg.tresc = ts.substring(ts.indexOf(":", 2) + 1);

						String[] pola = hmsg.tresc.split(" ");
						if (pola.length > 1) {
							if (pola[0].contains("111")) { // WHOIS
								getNickInfo(hmsg.tresc); // dzielenie odpowiedzi
								rozpoznane = true;
							} else if (pola[0].contains("112")) { // NOTICE 112
																	// :awayoff
								mHandler.obtainMessage(M_ENDNICKINFO, 0, id, "")
										.sendToTarget();
								rozpoznane = true;
							} else if (pola[0].contains("131") || // ignoradd
									pola[0].contains("230")) { // ignoradd
								mHandler.obtainMessage(M_IGNOREADD, 0, id, hmsg.tresc)
										.sendToTarget();
								rozpoznane = true;
							} else if (pola[0].contains("231")) { // ignoredel
								mHandler.obtainMessage(M_IGNOREDEL, 0, id, hmsg.tresc)
										.sendToTarget();
								rozpoznane = true;
							}
						}
					}
					// 600 is sent with arg1 1 and 604 with arg1 0, both as M_FRIENDON with the
					// full raw line for the receiver to parse.
					if (slowa[1].contains("604") || slowa[1].contains("600")) {
						if(slowa[1].contains("600"))
							mHandler.obtainMessage(M_FRIENDON, 1, id, ts) //event
										.sendToTarget();
						else
							mHandler.obtainMessage(M_FRIENDON, 0, id, ts) //list
							.sendToTarget();
						rozpoznane = true;
					}
					if (slowa[1].contains("602")) {
						mHandler.obtainMessage(M_FRIENDDEL, 0, id, ts) // event
										.sendToTarget();
						rozpoznane = true;
					}
					if (slowa[1].contains("605") || slowa[1].contains("601")) {
						mHandler.obtainMessage(M_FRIENDOFF, 0, id,ts) //evn, lst
							.sendToTarget();
						rozpoznane = true;
					}
					// All listed numerics pass the whole raw line as M_WHOIS, leaving field
					// splitting to the receiver.
					if (slowa[1].contains("307") || 
							slowa[1].contains("311") || // whois
							slowa[1].contains("312") || // whois
							slowa[1].contains("317") || // whois
							slowa[1].contains("318") || // whois
							slowa[1].contains("319")) { // whois
						mHandler.obtainMessage(M_WHOIS, 0, id, ts) 
										.sendToTarget();
						rozpoznane = true;													
					}
					// Lines that set no flag reach mHandler raw as M_ANY, so nothing received is
					// dropped silently.
					if(!rozpoznane) {
						mHandler.obtainMessage(M_ANY, 0, id, ts).sendToTarget();
					}
				}
			}
		}

		private void getNickInfo(String tresc) {
			mHandler.obtainMessage(M_NICKINFO, 0, id, tresc)
					.sendToTarget();		
		}
	};

	/**
	 * config must be set before connectServer, which reads its address and port.
	 */
	public ConnectOnet(Handler handler, int uniqId, ConfServ config) {
		mHandler = handler;
		this.config = config;
		id = uniqId;
	}

	@Override
	public int connectServer(String nick, String uoKey) {
		// Cancelling the previous task stops a slower earlier attempt from being the one in
		// progress when the new one starts.
		if (connTask != null)
			connTask.cancel(true);

		connTask = new ConnectTask();
		connTask.execute(config.address, "" + config.port, nick, uoKey);
		return 0;
	}

	@Override
	public int connectServer(String nickName, String haslo, String iKey) {
		if (connTask != null)
			connTask.cancel(true);

		connTask = new ConnectTask();
		connTask.execute(config.address, "" + config.port, nickName, iKey);
		return 0;
	}

	/**
	 * Only the start of the handshake: the server's 801 reply carries the key that onAuthKey
	 * answers.
	 */
	public int ircLogin(String nick, String uoKey) {
		this.nick = nick;
		this.uoKey = uoKey;

		return sendTCP("AUTHKEY");
	}

	@Override
	public int join(String roomName) {
		// Names under two characters are rejected with ERR_NAME and nothing is sent.
		if (roomName.length() < 2)
			return Errors.ERR_NAME;
		return sendTCP("JOIN "+ roomName);
	}

	@Override
	public int join(String roomName, String nickTmp2) {
		// The state and inviter are stored before the length check, so they are set even when the
		// name is rejected.
		inviteState = 2; // po zaproszeniu
		this.nickTmp_zapraszajacy = nickTmp2;
		if (roomName.length() < 2)
			return Errors.ERR_NAME;
		return sendTCP("JOIN "+ roomName);
	}

	@Override
	public int invReject(String roomName, String nickTmp2) {
		inviteState = 0;
		if (roomName.length() < 2)
			return Errors.ERR_NAME;
		return sendTCP("INVREJECT "+ nickTmp2 +" "+ roomName);
	}

	@Override
	public int privMsg(String target, String tekst) {
		return sendTCP("PRIVMSG "+ target +" :"+ tekst);
	}

	@Override
	public int part(String roomName) {
		if (roomName.length() < 2)
			return Errors.ERR_NAME;
		return sendTCP("PART "+ roomName);
	}

	@Override
	public int whois(String nick) {
		return sendTCP("WHOIS "+ nick +" :"+ nick);
	}

	@Override
	public int kick(String roomName, String nick) {
		return sendTCP("KICK "+ roomName +" "+ nick +" :");
	}

	@Override
	public int topic(String roomName, String temat) {
		return sendTCP("TOPIC "+ roomName +" :"+ temat);
	}

	@Override
	public int nsInfo(String nick) {
		return sendTCP("NS INFO "+ nick);
	}

	@Override
	public int nsSet(String field, String value) {
		return sendTCP("NS SET "+ field +" "+ value);
	}

	@Override
	public int listChan() {
		return sendTCP("SLIST  R- 0 0 100 null");
	}

	@Override
	public int invite(String nick) {
		// nowy pokoj, zaproszenie wysylane po wejsciu (onInvite)
		nickTmp = nick;
		// JOIN with "^" makes the server open a new room; the INVITE is sent only when our JOIN
		// for it arrives.
		inviteState = 0;
		return sendTCP("JOIN ^");
	}

	private void onInvite(String roomTmp) {
		sendTCP("INVITE "+ nickTmp + " " + roomTmp);
		nickTmp = null;
	}

	@Override
	public int quit() {
		return sendTCP("QUIT :disconnect");
	}

	@Override
	public void disconnect() {
		// A socket that was never created or never connected has nothing to quit or close.
		if (socket == null || socket.isConnected() == false)
			return;
		sendTCP("QUIT :disconnect");
		isThread = false;
		if (pingTimer != null)
			pingTimer.cancel();

		// Closing the socket ends ReceiveThread's blocked read with an IOException, which then
		// posts M_ERR_TH and stops the loop.
		try {
			socket.close();
		} catch (IOException e2) {
		}
	}

	@Override
	public int setAway(Integer stan) {
		return sendTCP("BUSY " + stan);
	}

	@Override
	public int deVip(String nick, String currentDialog) {
		return onetCS(currentDialog, nick, "VOICE", 0);
	}

	@Override
	public int deSop(String nick, String channel) {
		return onetCS(channel, nick, "OP", 0);
	}
	
	@Override
	public int deOp(String nick, String channel) {
		return onetCS(channel, nick, "HALFOP", 0);
	}

	// CS VOICE #kanal ADD nick
	@Override
	public int vip(String nick, String currentDialog) {
		return onetCS(currentDialog, nick, "VOICE", 1);
	}

	@Override
	public int sop(String nick, String channel) {
		return onetCS(channel, nick, "OP", 1);
	}

	@Override
	public int op(String nick, String channel) {
		return onetCS(channel, nick, "HALFOP", 1);
	}

	@Override
	public int unBan(String nick, String currentDialog) {
		return onetCS(currentDialog, nick, "BAN", 0);
	}
	
	@Override
	public int ban(String nick, String currentDialog) {
		return onetCS(currentDialog, nick, "BAN", 1);
	}

	/**
	 * Builds "CS <mode> <room> ADD|DEL <nick>", ADD only when add is 1; an empty nick returns
	 * ERR_NAME and sends nothing.
	 */
	public int onetCS(String roomName, String nick, String mode, int add) {
		int err;
		if (nick.length() > 0) {
			if (add == 1) // dodaj
				err = sendTCP("CS "+ mode +" "+ roomName +" ADD "+ nick);
			else
				// usun
				err = sendTCP("CS "+ mode +" "+ roomName +" DEL "+ nick);
		} else
			err = Errors.ERR_NAME;
		return err;
	}
	
	@Override
	public int addFriend(String nick) {
		return onetNS(nick, "FRIENDS", 1);
	}
	
	@Override
	public int delFriend(String nick) {
		return onetNS(nick, "FRIENDS", 0);
	}
	
	@Override
	public int addIgnore(String nick) {
		return onetNS(nick, "IGNORE", 1);
	}
	
	@Override
	public int delIgnore(String nick) {
		return onetNS(nick, "IGNORE", 0);
	}

	/**
	 * Same pattern for nick lists: "NS <list> ADD|DEL <nick>", with ERR_NAME for an empty nick.
	 */
	public int onetNS(String nick, String lista, int add) {
		int err;
		if (nick.length() > 0) {
			if (add == 1) // dodaj
				err = sendTCP("NS "+ lista +" ADD "+ nick);
			else
				// usun
				err = sendTCP("NS "+ lista +" DEL "+ nick);
		} else
			err = Errors.ERR_NAME;
		return err;
	}

	/**
	 * Synchronized because the UI thread, the parser and the ping timer all write here, and writes
	 * must not interleave inside a line.
	 */
	private synchronized int sendTCP(String cmd) {
		String pom = cmd + "\r\n";
		// Returns ERR_NOTCONN before connecting, so commands issued early are dropped with an
		// error code.
		if (socket == null || socket.isConnected() == false)
			return Errors.ERR_NOTCONN;

		try {
			// A new writer per call, flushed at once, writes the command in ISO-8859-2 with a CRLF
			// ending; any failure returns ERR_IO_NET.
			OutputStreamWriter writer = new OutputStreamWriter(outStream,
					"ISO-8859-2");
			writer.write(pom);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return Errors.ERR_IO_NET;
		}

		return 0;
	}

	/**
	 * Runs on the 801 reply: NICK, then the transformed key, then USER; the nick and uoKey set in
	 * ircLogin must already be present.
	 */
	private void onAuthKey() { // EVENT
		sendTCP("NICK "+ nick);
		String authkey = transformKey(onetAuthKey);
		sendTCP("AUTHKEY "+ authkey);
		sendTCP("USER * "+ uoKey +" czat-app.onet.pl :"+ nick);
	}

	/**
	 * Maps the first 16 characters of the key to values 0 to 61 and back through three table
	 * lookups and two mixing rounds; returns null if the key is shorter or a character falls
	 * outside that range.
	 */
	private String transformKey(String key) {
		int[] tab1 = { 29, 43, 7, 5, 52, 58, 30, 59, 26, 35, 35, 49, 45, 4, 22,
				4, 0, 7, 4, 30, 51, 39, 16, 6, 32, 13, 40, 44, 14, 58, 27, 41,
				52, 33, 9, 30, 30, 52, 16, 45, 43, 18, 27, 52, 40, 52, 10, 8,
				10, 14, 10, 38, 27, 54, 48, 58, 17, 34, 6, 29, 53, 39, 31, 35,
				60, 44, 26, 34, 33, 31, 10, 36, 51, 44, 39, 53, 5, 56 };

		int[] tab2 = { 7, 32, 25, 39, 22, 26, 32, 27, 17, 50, 22, 19, 36, 22,
				40, 11, 41, 10, 10, 2, 10, 8, 44, 40, 51, 7, 8, 39, 34, 52, 52,
				4, 56, 61, 59, 26, 22, 15, 17, 9, 47, 38, 45, 10, 0, 12, 9, 20,
				51, 59, 32, 58, 19, 28, 11, 40, 8, 28, 6, 0, 13, 47, 34, 60, 4,
				56, 21, 60, 59, 16, 38, 52, 61, 44, 8, 35, 4, 11 };

		int[] tab3 = { 60, 30, 12, 34, 33, 7, 15, 29, 16, 20, 46, 25, 8, 31, 4,
				48, 6, 44, 57, 16, 12, 58, 48, 59, 21, 32, 2, 18, 51, 8, 50, 29,
				58, 6, 24, 34, 11, 23, 57, 43, 59, 50, 10, 56, 27, 32, 12, 59,
				16, 4, 40, 39, 26, 10, 49, 56, 51, 60, 21, 37, 12, 56, 39, 15,
				53, 11, 33, 43, 52, 37, 30, 25, 19, 55, 7, 34, 48, 36 };

		int[] perm1 = { 11, 9, 12, 0, 1, 4, 10, 13, 3, 6, 7, 8, 15, 5, 2, 14 };

		int[] perm2 = { 1, 13, 5, 8, 7, 10, 0, 15, 12, 3, 14, 11, 2, 9, 6, 4 };

		int[] vals = new int[16]; // temp tablica
		int[] copy = new int[16]; // temp tablica
		int i, j;

		if (key.length() < 16)
			return null;

		// Digits give 0 to 9, capitals 10 to 35 and lowercase letters 36 to 61: '7' gives 7, 'B'
		// gives 0x42-0x41+10 = 11, 'c' gives 0x63-0x61+36 = 38.
		for (i = 0; i < 16; i++) {
			int c = (int) key.charAt(i);
			if (c > 0x39) {
				if (c > 0x5a)
					c = c - 0x61 + 36;
				else
					c = c - 0x41 + 10;
			} else {
				c = c - 0x30;
			}
			if (c < 0 || c > 61)
				return null;
			vals[i] = c;

		}

		// Each lookup is indexed by value plus position, so the same character at different
		// positions maps differently.
		for (i = 0; i < 16; i++) {
			vals[i] = tab1[vals[i] + i];
		}

		for (i = 0; i < 16; i++) {
			copy[i] = vals[i];
		}

		// Mixing reads from a copy so that every position adds a value from before this round, not
		// one already updated; mod 62 keeps results in range.
		for (i = 0; i < 16; i++) {
			vals[i] = (vals[i] + copy[perm1[i]]) % 62;
		}

		for (i = 0; i < 16; i++) {
			vals[i] = tab2[vals[i] + i];
		}

		for (i = 0; i < 16; i++) {
			copy[i] = vals[i];
		}

		for (i = 0; i < 16; i++) {
			vals[i] = (vals[i] + copy[perm2[i]]) % 62;
		}

		for (i = 0; i < 16; i++) {
			vals[i] = tab3[vals[i] + i];
		}

		// Reverse of the input mapping: 11 becomes 0x41+1 = 'B' and 38 becomes 0x61+2 = 'c'.
		for (i = 0; i < 16; i++) {
			j = vals[i];
			if (j >= 10) {
				if (j >= 36)
					j = j + 0x61 - 36;
				else
					j = j + 0x41 - 10;
			} else {
				j = j + 0x30;
			}
			vals[i] = j;
		}

		String strResult = "";
		for (i = 0; i < 16; i++) {
			strResult += (char) vals[i];
		}

		return strResult;
	}

	/**
	 * Opens the socket in the background and finishes setup in onPostExecute on the UI thread;
	 * params are address, port as a string, nick and key.
	 */
	private class ConnectTask extends AsyncTask<String, Integer, Integer> {
		private InetAddress host = null;
		private String nickIn = "";
		 private String uoKeyIn = "";

		@Override
		protected Integer doInBackground(String... params) {
			String serverName = params[0];
			int port = Integer.parseInt(params[1]);
			nickIn = params[2];
			 uoKeyIn = params[3];
			// Clearing the flag before opening a new socket makes any reader thread from a
			// previous connection leave its loop.
			isThread = false; // zeby zatrzymac watek

			try {
				host = InetAddress.getByName(serverName);

				socket = new Socket(host.getHostName(), port);
				if (!socket.isConnected())
					socket.connect(socket.getRemoteSocketAddress(), 3000);// timeout
			} catch (UnknownHostException e) {
				return Errors.ERR_UNKNOWN_HOST;
			} catch (IOException e) {
				return Errors.ERR_IO_NET;
			} catch (Exception e) {
				e.printStackTrace();
				return Errors.ERR_NOTCONN;
			}

			// The output stream is stored only after a connected socket exists; sendTCP depends on
			// it being set together with socket.
			try {
				outStream = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				return Errors.ERR_GETSTREAM;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any nonzero code, from the background step or from ircLogin, is reported once as
			// M_ERR_CONN with the code in arg1.
			int err = result;
			if (err == 0) {
				if (socket.isConnected()) {
					isThread = true;
					threadRec = new ReceiveThread(socket); // watek odbiorczy
					threadRec.start();

					// Stops the old ping schedule so reconnecting does not leave two timers
					// pinging.
					if (pingTimer != null) {
						pingTimer.cancel();
						pingTimer.purge();
					}
					if (pingTask != null)
						pingTask.cancel();

					pingTimer = new Timer();
					pingTask = new PingTask();
					// First ping after 30 s, then every 30 s; the timer thread calls sendTCP,
					// which is why that method is synchronized.
					pingTimer.scheduleAtFixedRate(pingTask, 30000, 30000);// co pol min
																		// ping
					nick = nickIn;
					uoKey = uoKeyIn;
					
					// Nick and key are stored first because onAuthKey reads them when the 801
					// reply arrives.
					err = ircLogin(nickIn, uoKeyIn);
				} else {
					err = Errors.ERR_NOTCONN;
				}
			}
			if (err != 0)
				mHandler.obtainMessage(M_ERR_CONN, err, id, "Błąd połączenia z serwerem").sendToTarget();
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends a fixed PING only while isThread is set, so no pings are sent after disconnect or a
	 * read error.
	 */
	private class PingTask extends TimerTask {
		@Override
		public void run() {
			if (isThread)
				sendTCP("PING :cf1f1.onet");
		}
	}

	private class ReceiveThread extends Thread {
		private InputStream inStream;

		public ReceiveThread(Socket socket) {
			try {
				inStream = socket.getInputStream();
			} catch (IOException e) {
				Log.e(TAG, "ON THROW: Unable to get input stream.", e);
				inStream = null;
			}
		}

		@Override
		public void run() {
			if (inStream == null) {
			}
			BufferedReader br;
			String line;

			// Each outer pass wraps the stream in a new reader; the inner loop posts every
			// non-empty line to onetHandler with what 0.
			while (isThread) {
				if (socket == null)
					continue;
				if (!socket.isConnected()) {
					isThread = false;
					break;
				}
				try {
					br = new BufferedReader(new InputStreamReader(inStream, "ISO-8859-2"));
					while ((line = br.readLine()) != null) {
						if (line.length() > 0) {
							onetHandler.obtainMessage(0, 0, 0, line).sendToTarget();
						}
					}
					// readLine returning null means the server closed the stream, so it is turned
					// into an IOException to share the error path below.
					throw new IOException("EOF");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					// Clearing the flag before reporting lets only one M_ERR_TH go out and ends
					// the outer loop.
					isThread = false; // zeby nie dublowal sie
					Log.e(TAG, "ON THROW: Błąd w wątku", e);
					mHandler.obtainMessage(M_ERR_TH, 1, id, "Buffer reader zgłosił błąd. Rozłączono z serwerem").sendToTarget();
				} catch (Throwable err) {
					throw err;
				}
			}
		}
	}

	/**
	 * isConnected stays true after a socket is closed, so isClosed is also checked to report a
	 * live link.
	 */
	@Override
	public boolean isConnect() {
		boolean state = false;
		if (socket != null)
			if (socket.isConnected() && !socket.isClosed())
				state = true;
		return state;
	}

	@Override
	public int mode(String sMode) {
		// TODO nie ma jeszcze w onet :/
		return 0;
	}

	@Override
	public int modeNick(String sMode) {
		// TODO nie ma jeszcze w onet :/
		return 0;
	}

}
