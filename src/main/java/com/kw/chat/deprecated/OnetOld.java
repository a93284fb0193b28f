/*
 * Holds static helpers that drive login and format chat text for display. onetLogin and
 * onetLoginTemp store the nick in ChatikService, reset its state, show a progress dialog and start
 * fetching a key through onetAuth. onetGetImg replaces onetAuth with a fresh instance and fetches
 * a captcha bitmap. onetLoginTemp reuses whichever onetAuth was created last, so onetLogin or
 * onetGetImg must run before it. parseOnetTag2 turns %-delimited tags and bare links into HTML.
 * onListRoom fills three parallel static lists, kept sorted by people count from highest to
 * lowest.
 */
package com.kw.chat.deprecated;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.kw.chat.ChatConst;
import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.entries.Rozmowa;
import com.kw.chat.fragment.ChatikFragment;
import com.kw.chat.onet.OnetAuth5;
import com.kw.chat.onet.OnetAuth6;
import com.kw.chat.utils.Prefs;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class OnetOld {

	private static final String TAG = OnetOld.class.getSimpleName();
	private static final boolean D = true;
	/**
	 * Replaced by each onetLogin and onetGetImg call. onetLoginTemp uses it without creating one.
	 */
	public static OnetAuth6 onetAuth;
	public static OnetAuth5 onetAuthOld;
	Context app;

	public static String czatarchive;
	public static boolean prefHttpCache = false;
	public static boolean prefSsl = true;
	private static SharedPreferences SP;
	private SharedPreferences.Editor editorSP;
	public AlertDialog adListaDialogow = null;
	/**
	 * These three lists are parallel: entries at the same index describe one room. listRoomsCount
	 * also holds trailing 0 sentinels that end the insertion search.
	 */
	public static ArrayList<String> listRooms = new ArrayList<String>();
	public static ArrayList<String> listRoomsName = new ArrayList<String>();
	public static ArrayList<Integer> listRoomsCount = new ArrayList<Integer>();
	static Kamerzysta kam;

	public static void onetLogin(String login, String password) {
		Log.d(TAG, "onetLogin:  isrun=" + ChatikService.isRun + " serverIdx=" + ChatikService.serverIdx);
		ChatikService.usunacLogin = login;
		ChatikService.usunacHaslo = password;
		ChatikService.initClear();
		onetAuth = new OnetAuth6(ChatikService.uoKeyHandler);

		onetAuth.setPrefHttpCache(prefHttpCache);
		// Variant 1 of the progress dialog. OnetLoginActivity reads the same field to rebuild the
		// dialog after a recreation.
		ChatikService.isProgressLogin = 1;
		ChatikService.progressLogin = ChatikService.createProgressLogin(ChatikService.chatikContext, ChatikService.isProgressLogin);
		ChatikService.progressLogin.show();
		// prefSsl is passed as the string "1" or "0".
		String czySsl = "1";
		if (!prefSsl)
			czySsl = "0";
		onetAuth.startGetUoKey(login, password, czySsl, ChatikService.progressLogin);
		// Set after the key fetch has started, so code that runs before this line still sees the
		// old nick.
		ChatikService.currentNick = login;

	}

	public static Bitmap onetGetImg(String login) {
		if (D) Log.d(TAG, "onGetImg() login=" + login);
		ChatikService.initClear();
		onetAuth = new OnetAuth6(ChatikService.uoKeyHandler);

		onetAuth.setPrefHttpCache(prefHttpCache);
		Bitmap capta = onetAuth.getCapta(login);
		// A missing image is only logged; the caller receives null.
		if (capta == null)
			Log.e(TAG, "onetGetImg() NIE MA OBRAZKA");

		return capta;
	}

	public static void onetLoginTemp(String login, String kod) {
		Log.d(TAG, "onetLoginTemp()");
		ChatikService.usunacLogin = login;
		ChatikService.initClear();
		// Variant 9 marks a temporary login with a code instead of a password.
		ChatikService.isProgressLogin = 9;
		ChatikService.progressLogin = ChatikService.createProgressLogin(ChatikService.chatikContext,
				ChatikService.isProgressLogin);
		ChatikService.progressLogin.show();
		onetAuth.startGetUoKeyTemp(login, kod, ChatikService.progressLogin);
		// The "~" prefix marks the nick as a temporary login.
		ChatikService.currentNick = "~" + login;

	}

	/**
	 * Copies both preferences into the static fields and writes the same values back through
	 * editorSP. Defaults are SSL on and HTTP cache off.
	 */
	private void zastosujUstawienia() {
		prefSsl = SP.getBoolean("pref_ssl", true);
		editorSP.putBoolean("pref_ssl", prefSsl);

		prefHttpCache = SP.getBoolean("pref_httpcache", false);
		editorSP.putBoolean("pref_httpcache", prefHttpCache);
	}

	/**
	 * Builds the dialog listing the rooms of all servers.
	 */
	public void createAdDialogs() {
		AlertDialog.Builder ba = new AlertDialog.Builder(app);
		// A placeholder dialog; it is replaced by the builder's result at the end of this method.
		adListaDialogow = new AlertDialog.Builder(app).create();
		adListaDialogow.setMessage("nic");
		ArrayList<Rozmowa> listaDialogow1 = new ArrayList<Rozmowa>();
		listaDialogow1.clear();

		// The first item is the room-list entry with server and room index -1. Each server's
		// conversations follow, tagged with that server's index i.
		listaDialogow1.add(new Rozmowa(app.getString(R.string.tekst_listroom), Rozmowa.RozmowaStatus.ICON_ADD, -1, -1));
		for (int i = 0; i < ChatikService.servers.size(); i++) {
			listaDialogow1.addAll(ChatikService.servers.get(i).listaRozmow(i));
		}
		final ArrayList<Rozmowa> rozmowy = listaDialogow1;
		// Item labels come from ArrayList.toString in list order, so a click position indexes
		// rozmowy directly. Its ", " separator leaves a leading space on every label after the
		// first.
		String[] listaDialogowPom = listaDialogow1.toString().replace("[", "").replace("]", "").split(",");
		ba.setItems(listaDialogowPom, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int position) {
				Rozmowa klikniete = rozmowy.get(position);
				// For the first item this passes server and room index -1.
				ChatikFragment.changeRoom(klikniete.serverIdx, klikniete.roomIdx, ChatConst.PAGE_CHATIK);
			}
		});
		adListaDialogow = ba.create();
	}

	@Deprecated
	public static void onListRoom(String tresc) {
		//przyjmuje elementy nazwa:ranga:liczba oddzielone przecinkami
		Log.d(TAG, "onListRoom: ");
		String ranga;
		// Each element is name:rank:count. For example "#room:P:12" gives count 12, rank
		// "Towarzyski oswojony" and the name "room".
		String Elems[] = tresc.split(",");
		int indeks;
		// A 0 sentinel at the end stops the insertion search, because every count that gets
		// inserted is above 0.
		listRoomsCount.add(0);
		for (String s:Elems) {
			String[] tElem = s.split(":");
			int count = 0;
			// A non-numeric or missing count throws inside the try, leaves count at 0, and the
			// element is skipped.
			try {
				count = Integer.parseInt(tElem[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (count > 0) {
				// Only the first character of the rank field is used. Unknown characters keep the
				// raw field as the label.
				switch (tElem[1].charAt(0)) {
					case 'G':
						ranga = "Nastolatki dziki";
						break;
					case 'H':
						ranga = "Nastolatki oswojony";
						break;
					case 'I':
						ranga = "Nastolatki z klas\u0105";
						break;
					case 'O':
						ranga = "Towarzyski dziki";
						break;
					case 'P':
						ranga = "Towarzyski oswojony";
						break;
					case 'Q':
						ranga = "Towarzyski z klas\u0105";
						break;
					case 'W':
						ranga = "Erotyczny dziki";
						break;
					case 'X':
						ranga = "Erotyczny oswojony";
						break;
					case 'Y':
						ranga = "Erotyczny z klas\u0105";
						break;
					case '_':
						ranga = "Tematyczny dziki";
						break;
					case '`':
						ranga = "Tematyczny oswojony";
						break;
					case 'a':
						ranga = "Tematyczny z klas\u0105";
						break;
					case 'g':
						ranga = "Regionalny dziki";
						break;
					case 'h':
						ranga = "Regionalny oswojony";
						break;
					case 'i':
						ranga = "Regionalny z klas\u0105";
						break;
					default:
						ranga = tElem[1];
						break;
				}
				//listy posortowane malejaco po liczbie osob, 0 na koncu zatrzymuje szukanie
				indeks = 0;
				while (count < listRoomsCount.get(indeks)) indeks++;
				// The search walks past larger counts. With counts [20,5,0], a new 8 stops at
				// index 1 and gives [20,8,5,0]. A count equal to an existing one is inserted
				// before it.
				listRoomsCount.add(indeks, count);
				listRoomsName.add(indeks, tElem[0].replace("#", ""));
				listRooms.add(indeks, tElem[0] + "\nOsoby: " + tElem[2] + " \t Ranga: " + ranga);
				Log.d(TAG, "onListRoom: dodano=" + listRooms.size());

			}

		}

	}

	/**
	 * Converts a message into HTML: escaped text, %-tags replaced or removed, and then http and
	 * https links wrapped in anchors.
	 */
	public static String parseOnetTag2(String input) {
		String output;
		String substring = "  ";
		int ind1;
		char cmd;
		final char NCMD = '\0';
		int lengthIn = 0;
		String hex;

		output = new String(input);
		// Escaping runs before any tag is processed, so the HTML this method adds later is not
		// escaped.
		output = output.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;"); //&lt; &gt; &quot; dla html

		// Each pass handles the first %...% pair. The two-character seed forces the first pass,
		// and a pass that finds no pair ends the loop.
		while (substring.length() > 1) {
			substring = "";
			lengthIn = output.length() - 1;
			ind1 = output.indexOf("%");
			// A % in the last position cannot start a pair.
			if (ind1 > -1 && ind1 < lengthIn) {
				int ind2 = output.indexOf("%", ind1 + 1);
				if (ind2 > -1) {

					substring = output.substring(ind1, ind2 + 1);
				}
			}
			Log.d(TAG, "parseOnetTag: substring=" + substring + " substring.length=" + substring.length());
			cmd = NCMD;
			if (substring.length() > 1) {
				cmd = substring.charAt(1);   //druga litera z %fC%
			}

			// With formatting turned off, F and C tags are still removed by the generic replace
			// below.
			if (Prefs.getInstance().getFormatMsg()) {
				if (cmd == 'F') { //cala wiadomosc w <b> i/lub <i>
					output = output.replace(substring, "");

					// Only the part before ':' is checked. For example "%Fbi:x%" wraps the whole
					// message as <i><b>…</b></i>.
					if (substring.split(":")[0].contains("b")) { //pogrubienie
						output = "<b>" + output + "</b>";
					} ;
					if (substring.split(":")[0].contains("i")) { // italik
						output = "<i>" + output + "</i>";
					}
					;
				}

				if (cmd == 'C') {
					// "%Cff0000%" gives hex "ff0000". The font tag wraps everything built so far,
					// so the colour covers the whole message.
					hex = substring.replace("%C", "").replace("%", "");
					output = String.format("<font color=\"#%s\">%s</font>", hex, output);
				}  //dla koloru wstaw kod w html
			}

			Log.d(TAG, "parseOnetTag: stop przed cmd!=I cmd=" + cmd);
			if (cmd != 'I') {
				output = output.replace(substring, ""); //wywal komendy formatowania tekstu
			} else {
				// These two names become text smileys instead of images.
				if (substring.contains("haha3")) output = output.replace(substring, ":-)");
				else if (substring.contains("cmok3")) output = output.replace(substring, ":-*");
				else {
					String emotka = substring.replace("%I", "").replace("%", "");
					if (Prefs.getInstance().getEmots()) {
						String bappDir = ChatikService.appDir + "em/emoticons/";
						String nPliku = emotka + ".gif";
						String emotDir = "Buzki/";
						// Folders are checked in order and the first one with name.gif wins. If
						// none has it, the "null" marker makes the result fall back to "//name".
						if (!(new File(bappDir + emotDir + nPliku).exists())) {
							emotDir = "Gorts/";
							if (!(new File(bappDir + emotDir + nPliku).exists())) {
								emotDir = "Mozco/";
								if (!(new File(bappDir + emotDir + nPliku).exists())) {
									emotDir = "Wasze/";
									if (!(new File(bappDir + emotDir + nPliku).exists())) {
										emotDir = "Znane/";
										if (!(new File(bappDir + emotDir + nPliku).exists())) {
											emotDir = "null";
										}
									}
								}
							}
						}
						String emotLink;
						if (emotDir.contains("null")) emotLink = "//" + emotka;
						else emotLink = "<img src=\"" + bappDir + emotDir + nPliku + "\" />";
						output = output.replace(substring, emotLink);
					} else {  //nie chcemy obrazków
						// With images turned off, every emoticon becomes "//name".
						output = output.replace(substring, "//" + emotka);
					}
				}
			}
		}
		//otagowanie linkow http
		substring = "  ";
		ind1 = 0;
		while (substring.length() > 1) {
			substring = "";
			lengthIn = output.length() - 1;

			// The search resumes at ind1, which is just past the last anchor inserted, so a link
			// is never wrapped twice.
			ind1 = output.indexOf("http://", ind1);
			if (ind1 > -1 && ind1 < lengthIn) {
				// A URL ends at the next space, or else at the next '<', or else at the end of the
				// text. A result below 1 counts as not found.
				int ind2 = output.indexOf(" ", ind1 + 1);
				if (ind2 < 1) ind2 = output.indexOf("<", ind1 + 1);
				if (ind2 < 1) ind2 = lengthIn + 1;
				substring = output.substring(ind1, ind2);
				String outputBegin = output.substring(0, ind1);
				String outputEnd = output.substring(ind2, lengthIn + 1);
				String zastap = "<a href=\"" + substring + "\">" + substring + "</a>";
				output = outputBegin + zastap;
				ind1 = output.length();
				output = output + outputEnd;

				Log.d(TAG, "parseOnetTag() output " + output + "\n####substring: " + substring + "\n###zast\u0105p: " + zastap);
			}
		}

		//otagowanie linkow https
		substring = "  ";
		ind1 = 0;
		while (substring.length() > 1) {
			substring = "";
			lengthIn = output.length() - 1;

			ind1 = output.indexOf("https://", ind1);
			if (ind1 > -1 && ind1 < lengthIn) {
				int ind2 = output.indexOf(" ", ind1 + 1);
				if (ind2 < 1) ind2 = output.indexOf("<", ind1 + 1);
				if (ind2 < 1) ind2 = lengthIn + 1;
				substring = output.substring(ind1, ind2);
				String outputBegin = output.substring(0, ind1);
				String outputEnd = output.substring(ind2, lengthIn + 1);
				String zastap = "<a href=\"" + substring + "\">" + substring + "</a>";
				output = outputBegin + zastap;
				ind1 = output.length();
				output = output + outputEnd;
				Log.d(TAG, "parseOnetTag: " + output + "\n####" + substring + "\n###" + zastap);
			}
		}

		return output;
	}

	/**
	 * Any exception is logged and null is returned. The stream is closed in finally whenever it
	 * was opened.
	 */
	private Bitmap downloadUrl(String strUrl) {
		Log.i(TAG, "downloadUrl: url=" + strUrl);
		Bitmap bitmap = null;
		InputStream iStream = null;
		try {

			URL url = new URL(strUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			bitmap = BitmapFactory.decodeStream(iStream);

		} catch (Exception e) {
			Log.e(TAG, "downloadUrl: Exception while downloading url " + e.toString());
			e.printStackTrace();

		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}


}
