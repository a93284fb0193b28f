// Stand-in for the chat network's HTTP side (Chatik API, photo API with its images, room-log XML, emoticon zip),
// for tests and the start class. Everything is kept in memory; answers are computed from the requests.
package com.kw.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves the network's HTTP side from one in-memory HttpServer on a free port of 127.0.0.1. The
 * Chatik API knows only getMot, config, getKey and report, and answers 400 to anything else;
 * config returns a single server entry that points at the in-process IRC port without SSL. Any API
 * call without a cookie is given a new numeric sid. Photo lists are kept per sid, and images are
 * served under a prefix of their SHA-1. The room log comes from IrcServer's logXml, and the
 * emoticon zip holds generated GIF shapes.
 */
class HttpApi {
	private static final String[][] EMOTS = {{"Buzki", "usmiech", "smutny", "oczko"}, {"Wasze", "serce", "kwiatek"},
			{"Znane", "gwiazdka"}, {"Gorts", "gort"}, {"Mozco", "mozco"}};
	final String base;
	final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	final List<Map<String, String>> keys = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final HttpServer hs;
	private final IrcServer irc;
	private final int ircPort;
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, List<String[]>> photos = new HashMap<String, List<String[]>>(); // sid -> {imgId, mHash, desc, w, h}
	private final byte[] zip;
	private int sids, imgIds;

	HttpApi(IrcServer irc) throws IOException {
		this.irc = irc;
		ircPort = irc.port();
		hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hs.setExecutor(Executors.newCachedThreadPool());
		base = "http://127.0.0.1:" + hs.getAddress().getPort();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		for (String[] dir : EMOTS)
			for (int i = 1; i < dir.length; i++) {
				z.putNextEntry(new ZipEntry("emoticons/" + dir[0] + "/" + dir[i] + ".gif"));
				z.write(image("gif", 24, i, dir[i]));
			}
		z.close();
		zip = bo.toByteArray();
		hs.createContext("/api/api.php", x -> api(x));
		hs.createContext("/_x/ludzie/avatars/lapi.php", x -> foto(x));
		hs.createContext("/_m/", x -> {
			String n = x.getRequestURI().getPath().substring(4).split("[,.]")[0];
			byte[] b;
			synchronized (this) {
				b = images.get(n);
			}
			reply(x, b == null ? 404 : 200, "image/jpeg", b == null ? new byte[0] : b);
		});
		hs.createContext("/log/", x -> {
			String n = x.getRequestURI().getRawPath().substring(5);
			boolean ok = n.endsWith(",channel_log.xml");
			String xml = ok ? irc.logXml(URLDecoder.decode(n.substring(0, n.length() - 16), "ISO-8859-2")) : "";
			reply(x, ok ? 200 : 404, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		});
		hs.createContext("/d/emots.zip", x -> reply(x, 200, "application/zip", zip));
		hs.start();
	}

	void stop() {
		hs.stop(0);
	}

	/** Zapisuje obraz i zwraca jego mHash (skrot tresci). */
	synchronized String store(byte[] jpeg) {
		String h = hash(jpeg).substring(0, 20);
		images.put(h, jpeg);
		return h;
	}

	String avatarUrl(String nick) {
		return base + "/_m/" + store(image("jpg", 200, 0, nick)) + ".jpg";
	}

	private static String hash(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Jednolity ksztalt (kolo, kwadrat, trojkat, romb) w kolorze wyliczonym z nazwy. */
	static byte[] image(String format, int size, int shape, String name) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.8f, 0.9f)));
		int m = size / 8, e = size - 2 * m;
		switch (shape % 4) {
		case 0: g.fillOval(m, m, e, e); break;
		case 1: g.fillRect(m, m, e, e); break;
		case 2: g.fillPolygon(new int[] {size / 2, size - m, m}, new int[] {m, size - m, size - m}, 3); break;
		default: g.fillPolygon(new int[] {size / 2, size - m, size / 2, m}, new int[] {m, size / 2, size - m, size / 2}, 4);
		}
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, bo);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return bo.toByteArray();
	}

	private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream o = x.getResponseBody();
		o.write(body);
		o.close();
	}

	private static void json(HttpExchange x, String body) throws IOException {
		reply(x, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : "" + c);
		return sb.append('"').toString();
	}

	private static byte[] body(HttpExchange x) throws IOException {
		InputStream in = x.getRequestBody();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	private static Map<String, String> form(String s) throws UnsupportedEncodingException {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) try {
				m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (IllegalArgumentException e) {
				m.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		return m;
	}

	/** Sesja z ciasteczka "sid" (nadawanego przez API); bez niego wspolna "". */
	private static String sid(HttpExchange x) {
		Matcher m = Pattern.compile("(?:^|[ ;])sid=(\\d+)").matcher("" + x.getRequestHeaders().getFirst("Cookie"));
		return m.find() ? m.group(1) : "";
	}

	private void api(HttpExchange x) throws IOException {
		Map<String, String> p = form(new String(body(x), StandardCharsets.UTF_8));
		if (sid(x).isEmpty()) synchronized (this) {
			x.getResponseHeaders().add("Set-Cookie", "sid=" + (++sids) + "; Path=/");
		}
		String c = "" + p.get("c");
		if (c.equals("getMot")) {
			json(x, "{\"mot\":" + q("<b>Witaj na czacie " + IrcServer.SRV + "!</b><br/>Wersja aplikacji: " + p.get("v")) + "}");
		} else if (c.equals("config")) {
			json(x, "[{\"name\":" + q(IrcServer.SRV) + ",\"protocol\":1,\"address\":\"127.0.0.1\",\"port\":" + ircPort
					+ ",\"password\":\"\",\"ssl\":false,\"urlEmots\":" + q(base + "/d/emots.zip") + "}]");
		} else if (c.equals("getKey")) {
			keys.add(p);
			json(x, "{\"ikey\":" + q(hash((p.get("n") + "|" + p.get("d")).getBytes(StandardCharsets.UTF_8)).substring(0, 10)) + "}");
		} else if (c.equals("report")) {
			reports.add(p);
			json(x, "{\"err\":0}");
		} else {
			reply(x, 400, "text/plain", "unknown command".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void foto(HttpExchange x) throws IOException {
		String type = "" + x.getRequestHeaders().getFirst("Content-Type"), sid = sid(x);
		byte[] b = body(x);
		Map<String, String> p = type.startsWith("multipart/form-data") ? new HashMap<String, String>() : form(new String(b, StandardCharsets.UTF_8));
		byte[] file = null;
		if (type.startsWith("multipart/form-data")) {
			String s = new String(b, StandardCharsets.ISO_8859_1);
			for (String part : s.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
				if (!m.find() || !part.endsWith("\r\n")) continue;
				String v = part.substring(h + 4, part.length() - 2);
				if (part.substring(0, h).contains("filename=")) file = v.getBytes(StandardCharsets.ISO_8859_1);
				else p.put(m.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		String fnc = "" + p.get("fnc");
		synchronized (this) {
			List<String[]> list = photos.get(sid);
			if (list == null) photos.put(sid, list = new ArrayList<String[]>());
			if (fnc.equals("loadFAvatars")) {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><err>0</err>");
				for (String[] f : list)
					sb.append("<images><imgId>").append(f[0]).append("</imgId><mHash>").append(f[1]).append("</mHash><desc>[")
							.append(f[2].replace("&", "&amp;").replace("<", "&lt;")).append("]</desc></images>");
				reply(x, 200, "text/xml; charset=UTF-8", sb.append("</response>").toString().getBytes(StandardCharsets.UTF_8));
			} else if (fnc.equals("deletePhoto")) {
				Matcher m = Pattern.compile("i:(\\d+);").matcher("" + p.get("envelope"));
				boolean found = m.find() && list.removeIf(f -> f[0].equals(m.group(1)));
				json(x, "{\"err\":" + (found ? 0 : 1) + ",\"msg\":" + q(found ? "OK" : "Nie ma takiego zdjecia") + "}");
			} else if (fnc.equals("uploadImage")) {
				BufferedImage img = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
				if (img == null) json(x, "{\"err\":1,\"msg\":\"Brak obrazu\"}");
				else json(x, "{\"err\":0,\"msg\":\"OK\",\"mHash\":" + q(store(file)) + ",\"w\":" + img.getWidth() + ",\"h\":" + img.getHeight()
						+ ",\"fotoServ\":" + q(base + "/_m/") + "}");
			} else if (fnc.equals("addPhoto") || fnc.equals("updatePhoto")) {
				String[] f = null;
				for (String[] g : list) if (g[0].equals(p.get("imgId"))) f = g;
				if (fnc.equals("addPhoto") && images.containsKey(p.get("mHash"))) list.add(f = new String[] {"" + (++imgIds), "", "", "", ""});
				if (f != null) {
					f[1] = p.get("mHash");
					f[2] = "" + p.get("desc");
					f[3] = p.get("w");
					f[4] = p.get("h");
				}
				json(x, "{\"err\":" + (f == null ? 1 : 0) + ",\"msg\":" + q(f == null ? "Nie ma takiego zdjecia" : "OK") + ",\"imgId\":"
						+ q(f == null ? "" : f[0]) + "}");
			} else {
				reply(x, 400, "text/plain", "unknown fnc".getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
