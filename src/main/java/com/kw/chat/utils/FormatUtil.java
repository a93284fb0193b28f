package com.kw.chat.utils;

import com.kw.chat.ChatikService;

import java.io.File;

public class FormatUtil {
	private static final String TAG = FormatUtil.class.getSimpleName();
	private static final boolean D = false;

	public static String parseOnetTag(String txt) {
		String wynik = txt;
		String cmd;
		wynik = wynik.replaceAll("&", "&amp;")
					.replaceAll("<", "&lt;")
					.replaceAll(">","&gt;")
					.replaceAll("\"", "&quot;");
		
		int ind1 = 0, ind2;
		String substring;

		// %x x=I-emotka,F-format,C-color
		boolean pozycja = true;
		int ostatni_ind = 0;

		while (pozycja) {
			ind1 = wynik.indexOf("%", ostatni_ind); // pierwsze %

			int lengthin = wynik.length();
			if (ind1 > -1 && ind1 < lengthin - 3) {
				char cmd_ = wynik.charAt(ind1 + 1);
				if (!(cmd_ == 'F' || cmd_ == 'C' || cmd_ == 'I'))
					ostatni_ind = ind1 + 1;
				else {
					cmd = cmd_ + "";

					ind2 = wynik.indexOf('%', ind1 + 2); // drugie %
					
					if (ind2 > 0) {
						
						substring = wynik.substring(ind1, ind2 + 1);
						// The class is the union of letters, digits and underscore, so
						// "%Ismile_2%" qualifies. "%I:)%" and "%I%" do not, and they are skipped
						// by moving past their first '%'.
						String zbior = "^[[A-Z][a-z][0-9]_]+"; // dozwolone parametry
						if(substring.length()>3 && substring.substring(2, substring.length()-1).matches(zbior)){
							// With formatting off, %C and %F tags are not applied, but they are
							// still deleted by the final else.
							if (Prefs.getInstance().getFormatMsg()) {
								// The color wraps the whole message, so "%Cff0000%hi" ends as
								// <font color="#ff0000">hi</font> once the tag is deleted below.
								if (cmd.equalsIgnoreCase("C")) {
									String dCol = substring
											.replace("%C", "")
											.replace("%", "");
									wynik = "<font color=\"#"+dCol+"\">"+ wynik+"</font>";
								}
								if (cmd.equalsIgnoreCase("F")) {
									wynik = wynik.replace(substring, "");
									// The checks scan the whole tag, so "%Fbi%" gives
									// <i><b>text</b></i>.
									if (substring.contains("b")) wynik = "<b>"+wynik+"</b>";
									if (substring.contains("i")) wynik = "<i>"+wynik+"</i>";
									
								}
							}

							if (cmd.equalsIgnoreCase("I")) {
								String emotka = substring
										.replace("%I", "")
										.replace("%", "");
								
								if (Prefs.getInstance().getEmots()) {
									// Pobrane emotki?
									String bappDir = ChatikService.appDir+"em/emoticons/";
									String nPliku = emotka + ".gif";
									// Folders are tried in the order Buzki, Gorts, Mozco, Wasze,
									// Znane, and the first one holding name.gif wins. If none
									// does, the "null" marker makes every copy of the tag fall
									// back to "//name".
									String emotDir = "Buzki/";
									if (!(new File(bappDir + emotDir + nPliku))
											.exists()) {
										emotDir = "Gorts/";
										if (!(new File(bappDir + emotDir + nPliku))
												.exists()) {
											emotDir = "Mozco/";
											if (!(new File(bappDir + emotDir + nPliku))
													.exists()) {
												emotDir = "Wasze/";
												if (!(new File(bappDir
														+ emotDir + nPliku))
														.exists()) {
													emotDir = "Znane/";
													if (!(new File(bappDir
															+ emotDir + nPliku))
															.exists()) {
														emotDir = "null";
													}
												}
											}
										}
									}

									String emotLink;
									if (emotDir.contains("null"))
										emotLink = "//" + emotka;
									else
										emotLink = "<img src=\"" + bappDir + emotDir
												+ nPliku + "\" />";

									wynik = wynik.replaceAll(substring, emotLink);
								} else{
									wynik = wynik.replaceAll(substring, "//" + emotka);
								}
							} else
								wynik = wynik.replace(substring , "");

						}else ostatni_ind = ind1 + 1;
					} else
						pozycja = false;
				}
			} else
				pozycja = false;
		}
		ind1 = 0;
		substring = "  ";
		while (substring.length() > 1) {
			substring = "";
		
			int lengthin = wynik.length() - 1;
			ind1 = wynik.indexOf("http://", ind1);
			if (ind1 > -1 && ind1 < lengthin) {
				ind2 = wynik.indexOf(" ", ind1 + 1);
				if (ind2 < 1)
					ind2 = wynik.indexOf("<", ind1 + 1);
				if (ind2 < 1)
					ind2 = lengthin + 1;
				
				substring = wynik.substring(ind1, ind2 );
				String outputBegin = wynik.substring(0, ind1);
				String outputEnd = wynik.substring(ind2, lengthin + 1);

				String zastap="<a href=\""+substring+"\">"
				+substring+"</a>";

				wynik = outputBegin+zastap; 
				ind1=wynik.length();
				wynik = wynik+outputEnd;			
			}
		}
		
		
		ind1 = 0;
		substring = "  ";
		while (substring.length() > 1) {
			substring = "";
		
			int lengthin = wynik.length() - 1;
			ind1 = wynik.indexOf("https://", ind1);
			if (ind1 > -1 && ind1 < lengthin) {
				ind2 = wynik.indexOf(" ", ind1 + 1);
				if (ind2 < 1)
					ind2 = wynik.indexOf("<", ind1 + 1);
				if (ind2 < 1)
					ind2 = lengthin + 1;
				
				substring = wynik.substring(ind1, ind2 );
				String outputBegin = wynik.substring(0, ind1);
				String outputEnd = wynik.substring(ind2, lengthin + 1);

				String zastap="<a href=\""+substring+"\">"
				+substring+"</a>";

				wynik = outputBegin+zastap; 
				ind1=wynik.length();
				wynik = wynik+outputEnd;			
			}
		}
		


		return wynik;
	}

	/**
	 * Each "//" not preceded by ':' becomes "%I" + name + "%", with the name ending at the next
	 * space, the next '/' or the end of the text; "hi //smile there" gives "hi %Ismile% there". A
	 * "//" after ':' counts as an address, and scanning continues only if another "//" follows. An
	 * empty name, as in "// x", yields "%I%" and ends the loop.
	 */
	public static String parseToOnetEmoticon(String code) {

		String wynik = new String(code);

		String znalezione;
		int ind1;
		// miejsce, od ktorego szukamy kolejnego "//" (za pominietym linkiem)
		int start = 0;
		boolean isURL = false;
		znalezione = "  ";
		while (znalezione.length() > 0) {
			znalezione = "";
		
			ind1 = wynik.indexOf("//", start);
			
			if (ind1 > -1) {
				isURL=false;
				if (ind1>0 && wynik.charAt(ind1-1) ==':') {
					isURL = true;
					ind1=ind1+2;
					if (wynik.indexOf("//", ind1)>0) {
						start = ind1;
						znalezione = "  ";
					}
				}
				
				if (!isURL) {
					String rep="%I";
					
					int ind2 = wynik.indexOf(" ", ind1);
					int ukosnik = wynik.indexOf("/", ind1 + 2);
					if (ind2 < 1 || (ukosnik > 0 && ukosnik < ind2))
						ind2 = ukosnik;
					if (ind2 < 1)
						ind2 = wynik.length();
					
					znalezione = wynik.substring(ind1+2, ind2);
					rep=rep+znalezione+"%";
					wynik = wynik.substring(0, ind1) + rep + wynik.substring(ind2);
				}
			}
		}

		return wynik;
	}


	public static String parseEmotTag(String code) {

		String wynik = code;

		int ind1, ind2;
		String znalezione;
		boolean pozycja = true;
		int ostatni_ind = 0;
		String cmd;

		String emotka;

		String zbior = "^[[A-Z][a-z][0-9]_]+";
		while (pozycja) {
			ind1 = wynik.indexOf("%", ostatni_ind); // pierwsze %
			
			int lengthin = wynik.length();
			if (ind1 > -1 && ind1 < lengthin - 3) {
				char cmd_ = wynik.charAt(ind1 + 1);
				cmd = cmd_ + "";

				if (cmd.equals("I")) {

					ind2 = wynik.indexOf('%', ind1 + 2); // drugie %
							
					if (ind2 > 0) {
					
						znalezione = wynik.substring(ind1, ind2 + 1);  
						if(znalezione.length()>3 && znalezione.substring(2, znalezione.length()-1).matches(zbior)){
							
							if (cmd.equals("I")) {
								emotka = znalezione
										.replace("%I", "")
										.replace("%", "");
								

								wynik = wynik.replaceAll(znalezione, "//"+emotka);
							}
						}else ostatni_ind = ind1 + 1;
					} else
						pozycja = false;
				} else
					ostatni_ind = ind1 + 1;

			} else
				pozycja = false;

		}

		return wynik;
	}

}
