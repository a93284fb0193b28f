/*
 * Central compile-time constants shared across the chat app: server hosts, ports and API
 * endpoints, the emoticon download and folder names, preference keys, page and view indices, and
 * status codes; no field carries state or behaviour.
 */
package com.kw.chat;

public class ChatConst {
	public static final String EXTRA_ERR = "err";

	public static final String FOTO_SERV = "https://photo.appone.example/_m/";

	public static final String FOTOAPI_URL = "https://photo.appone.example/_x/ludzie/avatars/lapi.php";

	public static final String URL_EMOTS = "https://apptwo.example/d/emots.zip";

	public static final String BACKSTACK_NAME = "chatik";

	public static final String SYSTEM_NICK = "-!-";

	/**
	 * Page and view indices come in pairs of 0 and 1 and must stay distinct within each pair,
	 * since they are compared by value.
	 */
	public static final int PAGE_CHATS = 0;

	public static final int PAGE_CHATIK = 1;

	public static final String SYSTEM_WINDOW_NAME = "system";

	/**
	 * EmotsDialog appends DIR_EMOTS straight onto the app directory, so that directory must
	 * already end with a separator.
	 */
	public static final String DIR_EMOTS = "em/";

	public static final String DIR_CHATIK = "/Chatik/";

	public static final String ACTION_CLICK_SWITCH = "com.kw.chat.CLICK_PLAY_PAUSE";

	public static final String CHAN_SERV_NICK = "ChanServ";

	public static final String VERSION = "1.2.0";

	public static final int KOMPRESJA = 100;

	/**
	 * USER_AGENT and APP_ABOUT are concatenated from VERSION at compile time, so changing VERSION
	 * updates both.
	 */
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) Chatik/" + VERSION;

	/**
	 * The entities here render as symbols only when the text goes through an HTML parser.
	 */
	public static final String APP_ABOUT = "Chatik "+ VERSION + " \n&#169; Example Studio 2012&#8211;2018";

	public static final String PREF_WIDGET_BKG = "prefwbkg";

	public static final String PREF_WIDGET_ROOM = "prefwroom";

	public static final String PREF_WIDGET_TIME = "prefwtime";

	public static final String PREF_WIDGET_UPDATE = "prefwupd";

	public static final String TAG_PREFS = "com.kw.chat";

	public static final int STATUS_NORMAL = 0;

	public static final int STATUS_BUSY = 1;

	public static final int VIEW_TEXT = 0;

	public static final int VIEW_LIST = 1;

	/* Chatik social */
	public static final String SERVER_DOMAIN_1 = "appone.example";
	public static final String SERVER_DOMAIN_2 = "apptwo.example";

	/**
	 * DefaultConfig uses FAKE_URL as the config name, while the host and port it actually connects
	 * to come from URL_CHATIK and PORT_CHATIK.
	 */
	public static final String FAKE_URL = "main.appone.example";
	public static final String URL_CHATIK = "irc.appone.example";
	public static final int PORT_CHATIK = 6667;
	public static final String PASSWORD_CHATIK = "";

	public static final String SERVER_API = "https://api.apptwo.example/api/api.php";
}
