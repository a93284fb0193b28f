// Stand-in for the whole chat network (IRC server with NickServ/ChanServ, Chatik API, photo API, room-log XML,
// emoticons and avatars), started in-process on 127.0.0.1 by tests and the start class.
package com.kw.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

public class ChatNetwork {
	/** Adresy dla wlasciwosci chatik.api, chatik.fotoapi i chatik.weblog. */
	public final String apiUrl, fotoApiUrl, weblogUrl;
	public final int ircPort;
	/** Zgloszenia c=report przyjete przez API (parametry n, t, i, d). */
	public final List<Map<String, String>> reports;
	/** Zapytania c=getKey przyjete przez API (parametry n, t, d, p). */
	public final List<Map<String, String>> keys;
	private final IrcServer irc;
	private final HttpApi http;

	private ChatNetwork() throws IOException {
		irc = new IrcServer();
		http = new HttpApi(irc);
		ircPort = irc.port();
		apiUrl = http.base + "/api/api.php";
		fotoApiUrl = http.base + "/_x/ludzie/avatars/lapi.php";
		weblogUrl = http.base + "/log/";
		reports = http.reports;
		keys = http.keys;
		irc.start();
	}

	public static ChatNetwork start() {
		try {
			return new ChatNetwork();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		irc.close();
		http.stop();
	}

	/** Nick zarejestrowany w NickServ z haslem i awatarem, tak jakby zrobil to inny uzytkownik. */
	public void registerNick(String nick, String pass) {
		irc.registerNick(nick, pass, http.avatarUrl(nick));
	}
}
