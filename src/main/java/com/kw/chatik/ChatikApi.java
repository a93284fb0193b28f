/*
 * Client for a JSON web API reached by form-encoded POST requests run on AsyncTasks. Each request
 * method builds a query with a c command, takes the next id, stores the query under that id and
 * starts a ConnectTask. The id is returned so callers can match it to Requestlistener callbacks,
 * and the matching resp method turns the body into a value. Cookies from responses are kept in a
 * static table and sent back on every later request. 301/302 replies are retried at the Location
 * address with the stored query.
 */
package com.kw.chatik;

import android.os.AsyncTask;
import android.util.Log;

import com.kw.utils.Errors;
import com.kw.utils.IUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatikApi {
	@SuppressWarnings("unused")
	private static final boolean D = false;
	private static final String TAG = ChatikApi.class.getSimpleName ();
	private Requestlistener listener;  
	private ConnectTask sendTask;
	private static ChatikApi api;
	/**
	 * Maps each cookie name to its value with a trailing semicolon; shared by all instances and
	 * replaced per name.
	 */
	private static Hashtable<String, String> cookies = new Hashtable<String, String> (); 	
	/**
	 * Pending query per request id, kept until the final reply so a redirect can resend it.
	 */
	private static Hashtable<Integer, String> queries = new Hashtable<Integer, String> (); 	

	/**
	 * Incremented before each request, so the first id returned is 2.
	 */
	private int reqId = 1;

	/**
	 * Lazily creates one shared instance; the null check is not synchronized.
	 */
	public static ChatikApi getInstance () {
		if (api == null) api = new ChatikApi (); 
		return api;
	}

	public Requestlistener getListener() {
		return listener;
	}


	public void setListener(Requestlistener listener) {
		this.listener = listener;
	}

	public Hashtable<String, String> getLastCookies () {
		return cookies;
	}

	public class Report {
		public final static int REGISTER = 1;
		public final static int CONNECT = 2;
		public final static int LOGIN = 3;
	}

	private static final String CMD_REPORT = "report";
	private static final String CMD_CONFIG = "config";
	private static final String CMD_GETKEY = "getKey";
	private static final String CMD_GETMOT = "getMot";

	private static final String CONF_NAME = "name";
	private static final String CONF_PROTO = "protocol";
	private static final String CONF_ADDRESS = "address";
	private static final String CONF_PORT = "port";
	private static final String CONF_PASSWORD = "password";
	private static final String CONF_SSL = "ssl";
	private static final String CONF_URL_EMOTS = "urlEmots";
	private static final String KEY_IKEY = "ikey";
	private static final String KEY_MOTD = "mot";


	public ChatikApi() {		
	}

	public int getMot (String version, String lang) {
		String query = "c=" + CMD_GETMOT + "&v="+version+"&l="+lang;
		sendTask = new ConnectTask ();
		reqId++;
		queries.put (reqId, query);
		// The endpoint comes from the chatik.api system property, with a built-in default.
		sendTask.execute (new String [] {query, ""+reqId, System.getProperty("chatik.api", "https://alfa.chatik.net/api/api.php")});
		return reqId;
	}

	public String respMot (String response) {
		String txt = "";
		JSONObject jo;
		try {
			jo = new JSONObject (response);
			txt = jo.getString (KEY_MOTD);
			// A JSON null read with getString comes back as the text null, so it is mapped to an
			// empty string; a parse failure also yields an empty string.
			if (txt.equals ("null")) txt = "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return txt;		
	}

	public int report (String nickName, int type, String cId, String moreInfo) {		
		String query = "n="+IUtil.urlEncode (nickName);
		query += "&t="+IUtil.urlEncode (""+type);
		query += "&i="+IUtil.urlEncode (cId);
		query += "&d="+IUtil.urlEncode (moreInfo);
		sendTask = new ConnectTask ();
		// The command goes first, so the body reads c=report&n=...&t=...&i=...&d=...
		query = "c=" + CMD_REPORT + "&"+query;
		reqId++;
		queries.put (reqId, query);
		sendTask.execute (new String [] {query, ""+reqId, System.getProperty("chatik.api", "https://alfa.chatik.net/api/api.php")});
		return reqId;
	}

	public int getKey (String login, String dev, int authType, boolean nickTemp) {
		// nickTemp is sent as true or false, and authType as a bare number.
		String query = "c=" + CMD_GETKEY + "&n="+IUtil.urlEncode (login)+"&t="+authType+"&d="+IUtil.urlEncode (dev)+"&p="+nickTemp;
		reqId++;
		sendTask = new ConnectTask ();
		queries.put (reqId, query);
		sendTask.execute (new String [] {query, ""+reqId, System.getProperty("chatik.api", "https://alfa.chatik.net/api/api.php")});
		return reqId;
	}

	public String respKey (String response) {
		String txt = "";
		JSONObject jo;
		try {
			jo = new JSONObject (response);
			txt = jo.getString (KEY_IKEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns the ikey field, or an empty string when the body is not valid JSON or lacks that
		// field.
		return txt;
	}


	public int getConfig (String cId) {

		String query = "i="+IUtil.urlEncode (cId);
		sendTask = new ConnectTask ();
		query = "c=" + CMD_CONFIG + "&"+query;
		reqId++;
		queries.put (reqId, query);
		sendTask.execute (new String [] {query, ""+reqId, System.getProperty("chatik.api", "https://alfa.chatik.net/api/api.php")});
		return reqId;
	}

	public ArrayList<ConfServ> respConfig (String response) {
		ArrayList<ConfServ> result = new ArrayList<ConfServ> ();
		JSONArray ja;
		try {
			// A JSON error stops the loop, returning the entries collected so far.
			ja = new JSONArray (response);
			for (int i=0; i<ja.length (); i++) {
				JSONObject jo = ja.getJSONObject (i);
				ConfServ c = new ConfServ ();
				if (jo.has (CONF_NAME))
					c.name = jo.getString (CONF_NAME);
				if (jo.has (CONF_PROTO))
					c.protocol = jo.getInt (CONF_PROTO);
				if (jo.has (CONF_ADDRESS))
					c.address = jo.getString (CONF_ADDRESS)	;			
				if (jo.has (CONF_PORT))
					c.port = jo.getInt (CONF_PORT);
				if (jo.has (CONF_PASSWORD))
					c.password = jo.getString (CONF_PASSWORD)	;
				if (jo.has (CONF_SSL))
					c.ssl = jo.getBoolean (CONF_SSL);
				if (jo.has (CONF_URL_EMOTS))
					c.urlEmots = jo.getString (CONF_URL_EMOTS)	;
				
				// Keys absent from an entry keep the ConfServ defaults, such as port 6667. Entries
				// with an empty address are dropped.
				if (c.address.length () >0) result.add (c);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private HttpResponse httpConnectPost(String adres, String query) {
		int err = 0;
		HttpURLConnection conn = null;
		int responseCode = 0;
		String result = "0";
		String redirectUrl = "";

		try {
			URL url = new URL (adres);
			if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The static setters change the process-wide default for connections opened later;
			// redirects are handled by ConnectTask instead.
			HttpURLConnection.setFollowRedirects(false);
			HttpsURLConnection.setFollowRedirects(false);
			conn.setInstanceFollowRedirects(false);
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Chatik/1.2.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Content-Length counts chars, which matches the bytes sent because writeBytes writes
			// one byte per char.
			conn.setRequestProperty("Content-Length", Integer.toString(query.length()));
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);

			String setCookie = "";
			Enumeration<String> e = cookies.keys ();
			while (e.hasMoreElements ()) {
				String key = e.nextElement ();
				String value = cookies.get (key);
				// Each stored value already ends in a semicolon, so two cookies give a header like
				// a=1; b=2; with a trailing space.
				setCookie += key+"="+value+" ";			
			}
			if (setCookie.length () > 0) conn.setRequestProperty ("cookie", setCookie);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(query);
			wr.flush();
			wr.close();

			responseCode = conn.getResponseCode();
			if (responseCode==-1) {
				conn.connect ();
				Log.d (TAG, "httpConnectPost: response code = -1, connect again");
			}

			if (conn != null) {
				List<String> cookiesPom = conn.getHeaderFields().get("set-cookie");;
				if (cookiesPom == null) cookiesPom = conn.getHeaderFields().get("Set-cookie");
				if (cookiesPom != null) {
					for (int i=0; i<cookiesPom.size (); i++) {
						// Only the first name=value part is kept: sid=abc; Path=/ stores sid with
						// the value abc; and drops the attributes.
						String [] cc = cookiesPom.get (i).split (";");
						int idxpom = cc [0].indexOf ("=");
						String cookieName = cc[0].substring (0, idxpom);
						String cookieValue = cc[0].substring (idxpom+1, cc[0].length ())+";";
						cookies.put (cookieName, cookieValue);           
					}
				}
			}


			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer();
			// Lines are rejoined with carriage returns; the original line breaks are lost.
			while((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();
			redirectUrl = conn.getHeaderField("Location");
			result = response.toString();

		} 
		catch (MalformedURLException e) { err = Errors.BAD_URL; } 
		catch (IOException e) { err = Errors.ERR_IO_NET; } 
		catch (Exception e) { err = Errors.ERR_HTTP_UNKNOWN; }
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// When the caught exception's Errors code is negative, code carries it and body holds the
		// HTTP status read so far, or 0 if none was read.
		HttpResponse response = new HttpResponse();
		response.body = result;
		if (err < 0) {
			response.code = err;
			response.body = String.valueOf(responseCode);
		} else {
			response.code = responseCode;
		}
		// A 300 to 307 reply with a Location header returns that address as the body, which
		// ConnectTask uses to retry.
		if (redirectUrl != null && responseCode >= 300 && responseCode <= 307) {			
			response.body = redirectUrl;
		}
		return response;
	}

	private class HttpResponse {
		String body;
		int code;
	}

	/**
	 * Runs httpConnectPost off the main thread with the params query, request id and endpoint,
	 * then reports the result on the main thread.
	 */
	private class ConnectTask extends AsyncTask<String, String, HttpResponse> {
		private int requestId = 0;
		
		@Override
		protected HttpResponse doInBackground(String... params) {
			String query = params[0];
			requestId = Integer.parseInt(params[1]);
			String serverApi = params[2];
			return httpConnectPost(serverApi, query);
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			super.onPostExecute(response);
			// Codes 1 to 299 count as success: the query is forgotten and the body is passed to
			// any listener.
			if (response.code > 0 && response.code < 300) {
				queries.remove(requestId);
				if (listener != null) {
					listener.onSuccess(requestId, response.body);
				}
			} else {
				// on a redirect, repeat the same query at the new location
				if (response.code == 301 || response.code == 302) {
					// The retry keeps the same request id and query, so the caller's id still
					// matches the eventual callback.
					sendTask = new ConnectTask();
					sendTask.execute(new String[]{queries.get(requestId), requestId+"", response.body});
				} else {
					// Other codes, including negative error codes and non-redirect 3xx replies,
					// end the request with onError.
					queries.remove(requestId);
					if (listener != null) {
						listener.onError(requestId, String.valueOf(response.code));
					}
				}
			}


		}
	}
}
