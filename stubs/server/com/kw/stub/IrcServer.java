// Stand-in for the chat network's IRC server with NickServ and ChanServ, for tests and the start class.
// Everything is kept in memory and every answer comes from what the clients send (texts as ConnectIrc parses them).
package com.kw.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Runs an in-memory IRC network on a free port of 127.0.0.1. run accepts sockets and starts one
 * daemon Conn thread per client, and each line is handled while the server's lock is held, so the
 * connection list, accounts, rooms and logs are read and changed under that lock. Rooms whose
 * names start with ^ begin secret and invite-only, and a join without an invitation to an existing
 * one creates a fresh numbered room. NickServ and ChanServ are answered inline from PRIVMSGs sent
 * to those nicks, and channel PRIVMSGs feed logXml.
 */
class IrcServer extends Thread {
	static final String SRV = "irc-one.example";
	private static final String NS = ":NickServ!NickServ@services." + SRV + " NOTICE ";
	private static final String CS = ":ChanServ!ChanServ@services." + SRV + " NOTICE ";
	private static final String CS_MASK = ":ChanServ!ChanServ@services." + SRV;
	private static final String PREFIX = " +%@`", MODE = " vhoq";
	private static final String[] FIELDS = {"city", "birthdate", "shortdesc", "longdesc", "www", "sex", "country", "avatar"};
	private static final String NICK_RE = "~?[A-Za-z_][A-Za-z0-9_\\-]{0,29}";
	private final ServerSocket ss;
	private final List<Conn> conns = new ArrayList<Conn>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Chan> chans = new TreeMap<String, Chan>();
	private final Map<String, List<String[]>> logs = new HashMap<String, List<String[]>>();
	private int msgId, privNo;

	private static class Account {
		String nick, pass, real;
		final Map<String, String> profile = new HashMap<String, String>();
		final List<String> ajoin = new ArrayList<String>();
	}

	private static class Chan {
		String name, topic = "", founder, registered, desc = "", url = "";
		boolean s, i, m;
		int limit;
		final Map<Conn, Integer> members = new LinkedHashMap<Conn, Integer>();
		final Set<String> sops = new HashSet<String>(), hops = new HashSet<String>(), invited = new HashSet<String>();
		final List<String> bans = new ArrayList<String>();
	}

	IrcServer() throws IOException {
		ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	int port() {
		return ss.getLocalPort();
	}

	@Override
	public void run() {
		try {
			while (true) new Conn(ss.accept()).start();
		} catch (IOException e) {
			// zamkniete w close()
		}
	}

	synchronized void close() {
		try {
			ss.close();
		} catch (IOException e) {
		}
		for (Conn c : new ArrayList<Conn>(conns)) c.close();
	}

	synchronized void registerNick(String nick, String pass, String avatar) {
		Account a = new Account();
		a.nick = nick;
		a.pass = pass;
		a.real = nick;
		if (avatar != null) a.profile.put("avatar", avatar);
		accounts.put(lc(nick), a);
	}

	/** Log pokoju (nazwa bez '#') w XML dla widzetu, z wiadomosci przekazanych w tym pokoju. */
	synchronized String logXml(String room) {
		Chan ch = chans.get(lc("#" + room));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<log><czatroom>");
		sb.append(esc(room)).append("</czatroom><description>").append(esc(ch == null ? "" : ch.topic)).append("</description>\n");
		List<String[]> log = logs.get(lc("#" + room));
		if (log != null) for (String[] m : log)
			sb.append("<message id=\"").append(m[0]).append("\" time=\"").append(m[1]).append("\" user=\"").append(esc(m[2]))
					.append("\">").append(esc(m[3])).append("</message>\n");
		return sb.append("</log>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String pfx(int rank) {
		return PREFIX.substring(rank, rank + 1).trim();
	}

	private static String lc(String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	private class Conn extends Thread {
		final Socket sock;
		OutputStream out;
		String nick, user, real, account, away;
		boolean reg, modeR, gone;

		Conn(Socket s) {
			sock = s;
			setDaemon(true);
		}

		String mask() {
			return ":" + nick + "!" + user + "@webczat";
		}

		synchronized void send(String line) {
			try {
				out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// odczyt zauwazy zamkniecie
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				out = sock.getOutputStream();
				synchronized (IrcServer.this) {
					conns.add(this);
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (IrcServer.this) {
						if (gone) break;
						try {
							handle(this, line);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				// polaczenie zerwane
			}
			synchronized (IrcServer.this) {
				quit(this, "Connection closed");
			}
		}
	}

	private void num(Conn c, String code, String rest) {
		c.send(":" + SRV + " " + code + " " + (c.nick == null ? "*" : c.nick) + " " + rest);
	}

	private void ns(Conn c, String text) {
		c.send(NS + c.nick + " :" + text);
	}

	private void cs(Conn c, String text) {
		c.send(CS + c.nick + " :" + text);
	}

	private Conn find(String nick) {
		for (Conn c : conns) if (c.nick != null && c.nick.equalsIgnoreCase(nick)) return c;
		return null;
	}

	private Account acc(String nick) {
		return nick == null ? null : accounts.get(lc(nick));
	}

	private boolean identified(Conn c) {
		return c.account != null && c.account.equalsIgnoreCase(c.nick);
	}

	private void toChan(Chan ch, String line, Conn except) {
		for (Conn m : ch.members.keySet()) if (m != except) m.send(line);
	}

	private void handle(Conn c, String line) {
		if (line.startsWith(":")) line = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
		String trail = null;
		int k = line.indexOf(" :");
		if (k >= 0) {
			trail = line.substring(k + 2);
			line = line.substring(0, k);
		}
		List<String> p = new ArrayList<String>(Arrays.asList(line.trim().split(" +")));
		String cmd = p.remove(0).toUpperCase(Locale.ROOT);
		if (trail != null) p.add(trail);
		if (cmd.equals("NICK") || cmd.equals("USER")) {
			if (p.isEmpty() && cmd.equals("NICK")) num(c, "431", ":No nickname given");
			else if (p.isEmpty()) num(c, "461", cmd + " :Not enough parameters");
			else if (cmd.equals("NICK")) nick(c, p.get(0));
			else if (!c.reg) {
				c.user = p.get(0);
				c.real = p.get(p.size() - 1);
				if (c.nick != null) welcome(c);
			}
			return;
		}
		if (cmd.equals("QUIT")) {
			quit(c, p.isEmpty() ? "Quit" : p.get(0));
			return;
		}
		if (cmd.equals("PING")) {
			c.send(":" + SRV + " PONG " + SRV + " :" + (p.isEmpty() ? SRV : p.get(p.size() - 1)));
			return;
		}
		// PASS is accepted and ignored, so no server password is ever checked.
		if (cmd.equals("PASS") || cmd.equals("PONG")) return;
		if (!c.reg) {
			num(c, "451", ":You have not registered");
			return;
		}
		if (p.isEmpty() && !cmd.equals("AWAY") && !cmd.equals("LIST")) {
			num(c, "461", cmd + " :Not enough parameters");
			return;
		}
		String target = p.isEmpty() ? "" : p.get(0), arg = p.size() > 1 ? p.get(1) : "";
		Chan ch = chans.get(lc(target));
		// Keys are ignored, and JOIN 0 gets 403, whereas standard IRC servers check +k keys and
		// treat JOIN 0 as leaving every channel.
		if (cmd.equals("JOIN")) {
			for (String r : target.split(",")) join(c, r);
		} else if (cmd.equals("PRIVMSG") || cmd.equals("NOTICE")) {
			message(c, cmd, target, arg);
		} else if (cmd.equals("WHOIS")) {
			whois(c, p.get(p.size() - 1));
		} else if (cmd.equals("LIST")) {
			num(c, "321", "Channel :Users  Name");
			for (Chan x : chans.values())
				if (x.name.startsWith("#") && visible(x, c)) num(c, "322", x.name + " " + x.members.size() + " :" + x.topic);
			num(c, "323", ":End of /LIST");
		} else if (cmd.equals("AWAY")) {
			c.away = p.isEmpty() ? null : String.join(" ", p);
			if (c.away == null) num(c, "305", ":You are no longer marked as being away");
			else num(c, "306", ":You have been marked as being away");
		} else if (cmd.equals("MODE") && !target.startsWith("#") && !target.startsWith("^")) {
			if (!target.equalsIgnoreCase(c.nick)) num(c, "502", ":Can't change mode for other users");
			else if (arg.matches("[+-]R")) {
				// Only a bare +R or -R is taken; any other user mode, including the standard +i,
				// gets 501.
				c.modeR = arg.charAt(0) == '+';
				c.send(c.mask() + " MODE " + c.nick + " " + arg);
			} else num(c, "501", ":Unknown MODE flag");
		} else if (cmd.equals("INVITE")) {
			invite(c, target, arg);
		} else if (ch == null && (cmd.equals("PART") || cmd.equals("TOPIC") || cmd.equals("KICK") || cmd.equals("MODE"))) {
			num(c, "403", target + " :No such channel");
		} else if (cmd.equals("MODE") && p.size() == 1) {
			num(c, "324", ch.name + " " + modes(ch));
		} else if (!cmd.equals("PART") && !cmd.equals("TOPIC") && !cmd.equals("KICK") && !cmd.equals("MODE")) {
			// Everything else, NAMES and WHO included, is answered with 421, although standard IRC
			// servers support both.
			num(c, "421", cmd + " :Unknown command");
		} else if (!ch.members.containsKey(c)) {
			num(c, "442", ch.name + " :You're not on that channel");
		} else if (cmd.equals("PART")) {
			toChan(ch, c.mask() + " PART " + ch.name, null);
			leave(ch, c);
		} else if (ch.members.get(c) < (cmd.equals("MODE") ? 3 : 2)) {
			num(c, "482", ch.name + " :You're not channel operator");
		} else if (cmd.equals("TOPIC")) {
			ch.topic = arg;
			toChan(ch, c.mask() + " TOPIC " + ch.name + " :" + arg, null);
		} else if (cmd.equals("KICK")) {
			Conn t = find(arg);
			if (t == null || !ch.members.containsKey(t)) num(c, "441", arg + " " + ch.name + " :They aren't on that channel");
			else if (ch.members.get(t) > ch.members.get(c)) num(c, "482", ch.name + " :You're not channel operator");
			else kick(ch, c.mask(), t, p.size() > 2 && p.get(2).length() > 0 ? p.get(2) : c.nick);
		} else {
			// Only s, i, m and l are known here; o, v, b, k, n, t and other letters get 472, so
			// ranks and bans change only through ChanServ, not through channel MODE as on standard
			// IRC servers.
			chanMode(c, ch, p);
		}
	}

	private void nick(Conn c, String n) {
		Conn o = find(n);
		if (!n.matches(NICK_RE) || n.equalsIgnoreCase("NickServ") || n.equalsIgnoreCase("ChanServ")) {
			num(c, "432", n + " :Erroneous nickname");
		} else if (o != null && o != c) {
			num(c, "433", n + " :Nickname is already in use.");
		} else if (!c.reg) {
			c.nick = n;
			if (c.user != null) welcome(c);
		} else {
			Set<Conn> peers = peers(c);
			peers.add(c);
			for (Conn x : peers) x.send(c.mask() + " NICK :" + n);
			c.nick = n;
			askIdentify(c);
		}
	}

	private void welcome(Conn c) {
		c.reg = true;
		num(c, "001", ":Welcome to the " + SRV + " chat network " + c.nick);
		num(c, "375", ":- " + SRV + " Message of the day -");
		num(c, "372", ":- Serwer testowy czatu");
		num(c, "376", ":End of /MOTD command.");
		askIdentify(c);
	}

	private void askIdentify(Conn c) {
		if (acc(c.nick) != null && !identified(c))
			ns(c, "This nickname is registered and protected. If it is your nick, type /msg NickServ IDENTIFY password. Otherwise, please choose a different nick.");
	}

	private Set<Conn> peers(Conn c) {
		Set<Conn> s = new HashSet<Conn>();
		for (Chan ch : chans.values()) if (ch.members.containsKey(c)) s.addAll(ch.members.keySet());
		s.remove(c);
		return s;
	}

	private void quit(Conn c, String reason) {
		if (c.gone) return;
		c.gone = true;
		if (c.reg) for (Conn x : peers(c)) x.send(c.mask() + " QUIT :" + reason);
		for (Chan ch : new ArrayList<Chan>(chans.values())) leave(ch, c);
		conns.remove(c);
		c.send("ERROR :Closing Link: " + c.nick + " (" + reason + ")");
		c.close();
	}

	private void leave(Chan ch, Conn c) {
		ch.members.remove(c);
		if (ch.members.isEmpty() && ch.founder == null) chans.remove(lc(ch.name));
	}

	private int access(Chan ch, Conn c) {
		if (c.account == null || ch.founder == null) return 0;
		if (ch.founder.equalsIgnoreCase(c.account)) return 4;
		return ch.sops.contains(lc(c.account)) ? 3 : ch.hops.contains(lc(c.account)) ? 2 : 0;
	}

	private boolean banned(Chan ch, Conn c) {
		for (String b : ch.bans) {
			StringBuilder re = new StringBuilder();
			for (char x : lc(b).toCharArray()) re.append(x == '*' ? ".*" : x == '?' ? "." : Pattern.quote("" + x));
			if (lc(c.nick + "!" + c.user + "@webczat").matches(re.toString())) return true;
		}
		return false;
	}

	private boolean visible(Chan ch, Conn c) {
		return !ch.s || ch.members.containsKey(c);
	}

	private void join(Conn c, String name) {
		if (!name.matches("[#^][^\\s,:\\x07]{1,49}")) {
			num(c, "403", name + " :No such channel");
			return;
		}
		Chan ch = chans.get(lc(name));
		if (name.startsWith("^") && ch != null && !ch.invited.contains(lc(c.nick))) {
			// prywatny pokoj: bez zaproszenia zawsze nowy, o wolnej nazwie
			do privNo++;
			while (chans.containsKey(lc(name + privNo)));
			name = name + privNo;
			ch = null;
		}
		if (ch != null && ch.members.containsKey(c)) return;
		if (ch == null) {
			ch = new Chan();
			ch.name = name;
			ch.s = ch.i = name.startsWith("^");
			chans.put(lc(name), ch);
		} else if (banned(ch, c)) {
			num(c, "474", ch.name + " :Cannot join channel (+b)");
			return;
		} else if (ch.i && !ch.invited.contains(lc(c.nick)) && access(ch, c) < 2) {
			num(c, "473", ch.name + " :Cannot join channel (+i)");
			return;
		} else if (ch.limit > 0 && ch.members.size() >= ch.limit) {
			num(c, "471", ch.name + " :Cannot join channel (+l)");
			return;
		}
		int r = ch.members.isEmpty() && ch.founder == null ? 3 : access(ch, c);
		ch.invited.remove(lc(c.nick));
		ch.members.put(c, r);
		toChan(ch, c.mask() + " JOIN " + ch.name, null);
		if (r > 0) toChan(ch, ":" + SRV + " MODE " + ch.name + " +" + MODE.charAt(r) + " " + c.nick, c);
		if (ch.topic.length() > 0) num(c, "332", ch.name + " :" + ch.topic);
		StringBuilder names = new StringBuilder();
		for (Map.Entry<Conn, Integer> e : ch.members.entrySet())
			names.append(names.length() > 0 ? " " : "").append(pfx(e.getValue())).append(e.getKey().nick);
		num(c, "353", "= " + ch.name + " :" + names);
		num(c, "366", ch.name + " :End of /NAMES list.");
	}

	/**
	 * A comma list of targets is treated as one name, whereas standard IRC delivers the message to
	 * each target.
	 */
	private void message(Conn c, String cmd, String target, String text) {
		if (cmd.equals("PRIVMSG") && target.equalsIgnoreCase("NickServ")) {
			nickServ(c, text.trim().split(" +"), text);
		} else if (cmd.equals("PRIVMSG") && target.equalsIgnoreCase("ChanServ")) {
			chanServ(c, text.trim().split(" +", 4));
		} else if (target.startsWith("#") || target.startsWith("^")) {
			Chan ch = chans.get(lc(target));
			if (ch == null) num(c, "403", target + " :No such channel");
			else if (!ch.members.containsKey(c) || ch.m && ch.members.get(c) < 1) num(c, "404", ch.name + " :Cannot send to channel");
			else {
				toChan(ch, c.mask() + " " + cmd + " " + ch.name + " :" + text, c);
				if (cmd.equals("PRIVMSG")) log(ch, c.nick, text);
			}
		} else {
			Conn o = find(target);
			if (o == null) num(c, "401", target + " :No such nick/channel");
			else if (o.modeR && c.account == null) num(c, "486", o.nick + " :You must identify to a registered nick to private message that person");
			else {
				o.send(c.mask() + " " + cmd + " " + o.nick + " :" + text);
				if (o.away != null && cmd.equals("PRIVMSG")) num(c, "301", o.nick + " :" + o.away);
			}
		}
	}

	private void log(Chan ch, String nick, String text) {
		List<String[]> log = logs.get(lc(ch.name));
		if (log == null) logs.put(lc(ch.name), log = new ArrayList<String[]>());
		log.add(new String[] {"" + (++msgId), new SimpleDateFormat("HH:mm:ss").format(new Date()), nick, text});
		if (log.size() > 50) log.remove(0);
	}

	private void whois(Conn c, String n) {
		Conn o = find(n);
		if (o == null) {
			num(c, "401", n + " :No such nick/channel");
		} else {
			num(c, "311", o.nick + " " + o.user + " webczat * :" + o.real);
			if (identified(o)) num(c, "307", o.nick + " :is identified for this nick");
			StringBuilder rooms = new StringBuilder();
			for (Chan ch : chans.values())
				if (ch.members.containsKey(o) && visible(ch, c))
					rooms.append(rooms.length() > 0 ? " " : "").append(pfx(ch.members.get(o))).append(ch.name);
			if (rooms.length() > 0) num(c, "319", o.nick + " :" + rooms);
			num(c, "312", o.nick + " " + SRV + " :Serwer czatu");
			if (o.away != null) num(c, "301", o.nick + " :" + o.away);
		}
		num(c, "318", n + " :End of /WHOIS list.");
	}

	private void invite(Conn c, String n, String room) {
		Conn o = find(n);
		Chan ch = chans.get(lc(room));
		if (o == null) num(c, "401", n + " :No such nick/channel");
		else if (ch == null) num(c, "403", room + " :No such channel");
		else if (!ch.members.containsKey(c)) num(c, "442", ch.name + " :You're not on that channel");
		else if (ch.members.containsKey(o)) num(c, "443", o.nick + " " + ch.name + " :is already on channel");
		else if (o.modeR && c.account == null) num(c, "486", o.nick + " :You must identify to a registered nick to private message that person");
		else {
			ch.invited.add(lc(o.nick));
			o.send(c.mask() + " INVITE " + o.nick + " :" + ch.name);
			num(c, "341", o.nick + " " + ch.name);
			if (o.away != null) num(c, "301", o.nick + " :" + o.away);
		}
	}

	private String modes(Chan ch) {
		return "+" + (ch.s ? "s" : "") + (ch.i ? "i" : "") + (ch.m ? "m" : "") + (ch.limit > 0 ? "l " + ch.limit : "");
	}

	private void chanMode(Conn c, Chan ch, List<String> p) {
		boolean add = true;
		int arg = 2;
		for (char m : p.get(1).toCharArray()) {
			if (m == '+' || m == '-') add = m == '+';
			else if (m == 's') ch.s = add;
			else if (m == 'i') ch.i = add;
			else if (m == 'm') ch.m = add;
			else if (m == 'l') ch.limit = !add ? 0 : arg < p.size() && p.get(arg).matches("\\d{1,6}") ? Integer.parseInt(p.get(arg++)) : ch.limit;
			else {
				num(c, "472", m + " :is unknown mode char to me");
				return;
			}
		}
		toChan(ch, c.mask() + " MODE " + ch.name + " " + String.join(" ", p.subList(1, p.size())), null);
	}

	private void setRank(Chan ch, Conn t, int r, boolean on) {
		ch.members.put(t, on ? r : 0);
		toChan(ch, CS_MASK + " MODE " + ch.name + " " + (on ? "+" : "-") + MODE.charAt(r) + " " + t.nick, null);
	}

	private void kick(Chan ch, String by, Conn t, String reason) {
		toChan(ch, by + " KICK " + ch.name + " " + t.nick + " :" + reason, null);
		leave(ch, t);
	}

	private void nickServ(Conn c, String[] words, String text) {
		String cmd = words[0].toUpperCase(Locale.ROOT);
		Account me = acc(c.account);
		if (cmd.equals("REGISTER")) {
			if (c.nick.startsWith("~")) ns(c, "Guest nicks can't be registered.");
			else if (acc(c.nick) != null) ns(c, "Nick \2" + c.nick + "\2 already registered.");
			else if (words.length < 2) ns(c, "Syntax error: REGISTER password email");
			else {
				registerNick(c.nick, words[1], null);
				acc(c.nick).real = c.real.replace(":", "");
				c.account = c.nick;
				ns(c, "Nickname \2" + c.nick + "\2 registered.");
			}
		} else if (cmd.equals("IDENTIFY") || cmd.equals("RECOVER")) {
			String n = words.length > 2 ? words[1] : c.nick, pass = words.length > 2 ? words[2] : words.length > 1 ? words[1] : "";
			Account a = acc(n);
			Conn ghost = find(n);
			if (a == null) ns(c, "Nick \2" + n + "\2 isn't registered.");
			else if (!a.pass.equals(pass)) ns(c, "Password incorrect.");
			else if (cmd.equals("IDENTIFY")) {
				c.account = a.nick;
				ns(c, "Password accepted - you are now recognized.");
			} else if (ghost == null || ghost == c) ns(c, "\2" + a.nick + "\2 isn't currently in use.");
			else {
				ghost.send(NS + ghost.nick + " :This nickname has been recovered by " + c.nick + ".");
				quit(ghost, "RECOVER command used by " + c.nick);
				ns(c, "Ghost with your nick has been killed.");
			}
		} else if (cmd.equals("INFO") || cmd.equals("STATUS")) {
			for (int i = 1; i < words.length; i++) {
				Account a = acc(words[i]);
				Conn o = find(words[i]);
				if (cmd.equals("STATUS")) ns(c, "STATUS " + words[i] + " " + (a == null || o == null ? 0 : identified(o) ? 3 : 1));
				else if (a == null) ns(c, "Nick \2" + words[i] + "\2 isn't registered.");
				else {
					ns(c, a.nick + " is " + a.real);
					for (String f : FIELDS) if (a.profile.containsKey(f)) ns(c, f + ": " + a.profile.get(f));
				}
			}
		} else if (!cmd.equals("SET") && !cmd.equals("AJOIN")) {
			ns(c, "Unknown command \2" + words[0] + "\2.");
		} else if (me == null) {
			ns(c, acc(c.nick) != null ? "Password authentication required for that command." : "You need a registered nick for that command.");
		} else if (words.length < 2 || cmd.equals("AJOIN") && words.length < 3 && !words[1].equalsIgnoreCase("LIST")) {
			ns(c, "Syntax error.");
		} else if (cmd.equals("SET")) {
			String f = words[1].toLowerCase(Locale.ROOT), v = words.length > 2 ? text.trim().split(" +", 3)[2] : "";
			if (!Arrays.asList(FIELDS).contains(f)) ns(c, "Unknown SET option \2" + f + "\2.");
			else {
				if (v.isEmpty()) me.profile.remove(f);
				else me.profile.put(f, v);
				ns(c, "\2" + f + "\2 " + (v.isEmpty() ? "unset." : "changed."));
			}
		} else {
			String sub = words[1].toUpperCase(Locale.ROOT), room = words.length > 2 ? words[2] : "";
			int i = 0;
			while (i < me.ajoin.size() && !me.ajoin.get(i).equalsIgnoreCase(room)) i++;
			if (sub.equals("ADD") && i < me.ajoin.size()) ns(c, room + " is already on your auto join list.");
			else if (sub.equals("ADD")) {
				me.ajoin.add(room);
				ns(c, room + " added to your auto join list.");
			} else if (sub.equals("DEL") && i < me.ajoin.size()) {
				me.ajoin.remove(i);
				ns(c, room + " was removed from your auto join list.");
			} else if (sub.equals("DEL")) ns(c, room + " not found on your auto join list.");
			else if (me.ajoin.isEmpty()) ns(c, "Your auto join list is empty.");
			else {
				ns(c, "Number   Channel   Key");
				for (i = 0; i < me.ajoin.size(); i++) ns(c, "  " + (i + 1) + "   " + me.ajoin.get(i));
				ns(c, "End of auto join list.");
			}
		}
	}

	private void chanServ(Conn c, String[] words) {
		String cmd = words[0].toUpperCase(Locale.ROOT), room = words.length > (cmd.equals("SET") ? 2 : 1) ? words[cmd.equals("SET") ? 2 : 1] : "";
		Chan ch = chans.get(lc(room));
		String n = words.length > (cmd.equals("SET") || cmd.equals("SOP") || cmd.equals("HOP") ? 3 : 2) ? words[words.length - 1] : "";
		if (cmd.equals("REGISTER")) {
			if (ch != null && ch.founder != null) cs(c, "Channel \2" + ch.name + "\2 is already registered!");
			else if (ch == null || c.account == null || !ch.members.containsKey(c) || ch.members.get(c) < 3) cs(c, "Access denied.");
			else {
				ch.founder = c.account;
				ch.registered = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
				setRank(ch, c, 4, true);
				cs(c, "Channel \2" + ch.name + "\2 registered under your account.");
			}
			return;
		}
		if (!Arrays.asList("INFO", "SET", "VOICE", "DEVOICE", "BAN", "UNBAN", "SOP", "HOP", "ACCESS").contains(cmd)) {
			cs(c, "Unknown command \2" + words[0] + "\2.");
			return;
		}
		if (ch == null || ch.founder == null) {
			cs(c, "Channel \2" + room + "\2 isn't registered.");
			return;
		}
		int lvl = access(ch, c);
		if (cmd.equals("INFO")) {
			cs(c, "Information for channel \2" + ch.name + "\2:");
			cs(c, "        Founder: " + ch.founder);
			cs(c, "     Registered: " + ch.registered);
			cs(c, "          Topic: " + ch.topic);
			cs(c, "    Description: " + ch.desc);
			cs(c, "            Url: " + ch.url);
			cs(c, "*** \2End of Info\2 ***");
		} else if (lvl < (cmd.equals("SOP") ? 4 : cmd.equals("HOP") || cmd.equals("SET") || cmd.equals("ACCESS") ? 3 : 2)) {
			cs(c, "Access denied.");
		} else if (cmd.equals("SET") ? words.length < 3 : n.isEmpty()) {
			cs(c, "Syntax error.");
		} else if (cmd.equals("SET")) {
			String f = words[1].toLowerCase(Locale.ROOT), v = words.length > 3 ? words[3] : "";
			if (f.equals("url")) ch.url = v;
			else if (f.equals("description")) ch.desc = v;
			else {
				cs(c, "Unknown SET option \2" + f + "\2.");
				return;
			}
			cs(c, "\2" + f + "\2 of \2" + ch.name + "\2 " + (v.isEmpty() ? "unset." : "changed."));
		} else if (cmd.equals("SOP") || cmd.equals("HOP") || cmd.equals("ACCESS")) {
			boolean add = words[2].equalsIgnoreCase("ADD");
			int r = cmd.equals("SOP") ? 3 : 2;
			Set<String> list = r == 3 ? ch.sops : ch.hops;
			boolean found = cmd.equals("ACCESS") ? ch.sops.remove(lc(n)) | ch.hops.remove(lc(n)) : add ? list.add(lc(n)) : list.remove(lc(n));
			for (Conn t : ch.members.keySet())
				if (t.nick.equalsIgnoreCase(n) && !cmd.equals("ACCESS") && (add ? ch.members.get(t) < r : ch.members.get(t) == r)) setRank(ch, t, r, add);
			String what = cmd.equals("ACCESS") ? "access" : cmd;
			cs(c, "\2" + n + "\2 " + (add ? found ? "added to " : "is already on " : found ? "deleted from " : "not found on ") + ch.name + " " + what + " list.");
		} else {
			for (Conn t : new ArrayList<Conn>(ch.members.keySet())) {
				if (cmd.equals("VOICE") && t.nick.equalsIgnoreCase(n) && ch.members.get(t) == 0) setRank(ch, t, 1, true);
				if (cmd.equals("DEVOICE") && t.nick.equalsIgnoreCase(n) && ch.members.get(t) == 1) setRank(ch, t, 1, false);
			}
			if (cmd.equals("BAN")) {
				ch.bans.add(n);
				toChan(ch, CS_MASK + " MODE " + ch.name + " +b " + n, null);
				for (Conn t : new ArrayList<Conn>(ch.members.keySet())) if (banned(ch, t) && access(ch, t) < lvl) kick(ch, CS_MASK, t, "Banned");
			} else if (cmd.equals("UNBAN")) {
				for (String b : new ArrayList<String>(ch.bans))
					if (lc(b).equals(lc(n)) || lc(b).startsWith(lc(n) + "!")) {
						ch.bans.remove(b);
						toChan(ch, CS_MASK + " MODE " + ch.name + " -b " + b, null);
					}
			}
			cs(c, "\2" + cmd + "\2 " + n + " on \2" + ch.name + "\2 done.");
		}
	}
}
