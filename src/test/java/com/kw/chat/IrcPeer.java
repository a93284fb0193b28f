/*
 * A raw IRC client on a loopback socket. The constructor registers with NICK and USER and blocks
 * until numeric 376 arrives, so a returned peer can join and send at once. A daemon thread reads
 * UTF-8 lines, answers PING with PONG and appends every line to the shared lines list. await scans
 * that list under its lock, and between scans it calls AppTest.idle and sleeps 20 ms. It fails
 * with an AssertionError after 15 seconds.
 */
package com.kw.chat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Another user of the chat network, on a plain IRC connection: what the app's user sees comes from people like this. */
class IrcPeer implements AutoCloseable {
	final String nick;
	private final Socket socket;
	private final PrintWriter out;
	final List<String> lines = new ArrayList<>();

	IrcPeer(int port, String nick) throws Exception {
		this.nick = nick;
		socket = new Socket("127.0.0.1", port);
		out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String l;
				while ((l = in.readLine()) != null) {
					// PONG reuses the rest of the PING line, e.g. "PING :srv" is answered with
					// "PONG :srv".
					if (l.startsWith("PING")) send("PONG" + l.substring(4));
					synchronized (lines) { lines.add(l); }
				}
			} catch (Exception ignored) { }
		});
		reader.setDaemon(true);
		reader.start();
		send("NICK " + nick);
		send("USER " + nick + " 8 * :" + nick);
		// 376 ends the message of the day, after which the server accepts commands from the
		// client.
		await(" 376 ");
	}

	void send(String line) {
		out.print(line + "\r\n");
		out.flush();
	}

	/** Waits for a line from the server that contains all the parts; returns it. */
	String await(String... parts) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			synchronized (lines) {
				for (String l : lines) {
					boolean all = true;
					for (String p : parts) all &= l.contains(p);
					// The matched line is removed, so two awaits for the same text need two such
					// lines from the server.
					if (all) { lines.remove(l); return l; }
				}
			}
			AppTest.idle();
			Thread.sleep(20);
		}
		// The message lists what was still received, to show in the failure what did arrive.
		throw new AssertionError(nick + " never got " + String.join(" ", parts) + " in " + lines);
	}

	@Override
	public void close() throws Exception {
		send("QUIT :bye");
		socket.close();
	}
}
