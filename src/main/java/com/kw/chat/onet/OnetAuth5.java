/*
 * Obtains a uoKey string from the chat web server over HTTP in two background flows. TaskTemp
 * checks a code and requests a key for a temporary nick (tempNick i:1). TaskStaly visits pages to
 * collect cookies, posts the nick and password to the secure login form and requests a key with
 * tempNick i:0. Every request sends, and then extends, one cookie list held by the instance, so
 * getCapta and both tasks on the same object share a session. The result goes to the Handler as a
 * Message whose obj is the key or a failure marker. Progress percentages drive the optional
 * ProgressDialog.
 */
package com.kw.chat.onet;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.kw.utils.Errors;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OnetAuth5 {
	private static final String TAG = "OnetAuth5";	
	private static final boolean D = false; // Debug
	private Hashtable cookies2 = new Hashtable();
	/**
	 * Raw set-cookie header values gathered from every response of this instance; null until a
	 * response sets one.
	 */
	private List<String> cookies;
	private String uoKey;
	/**
	 * Dialog given to the start methods; onProgressUpdate and onPostExecute of whichever task runs
	 * use it.
	 */
	private ProgressDialog postep;
	/**
	 * Used as Message.what for results of TaskStaly.
	 */
	public static final int LOGIN_OLD_STALY =3;
	
	/**
	 * Sent as arg1 of the TaskStaly result message.
	 */
	private int krok;
	private Handler uoKeyHandler;
	
	public OnetAuth5(Handler uoKeyHandler, int krok) {
		this.uoKeyHandler=uoKeyHandler;
		this.krok = krok;
	}
	
	
	public class TaskTemp extends AsyncTask<String, String, String>{
		/**
		 * Message.what for this flow comes from OnetAuth6, not from this class.
		 */
		final Integer typeOperation = OnetAuth6.LOGIN_TEMP;
		@Override
		protected String doInBackground(String... params) {
			// Reads only nick and code; the third array element is ignored.
			String nick = params[0];
			String kod = params[1];
			Integer lNick = nick.length();
			Integer lKod = kod.length();
			publishProgress("20");
			String adres = "http://czat.onet.pl/include/ajaxapi.xml.php3";
			String query = "api_function="+URLEncoder.encode("checkCode");
			query=query+"&";
			// Parameters are a PHP-serialized array where s:N gives the string length, e.g. code
			// "abcd" becomes s:4:"abcd".
			query=query+ "params="+URLEncoder.encode("a:1:{s:4:\"code\";s:"+lKod+":\""+kod+"\";}");
	
			// The reply body is discarded; only cookies set by this call are kept for the next
			// request.
			httpConnectPost(adres, query);
			publishProgress("50");
			adres = "http://czat.onet.pl/include/ajaxapi.xml.php3";
			query = "api_function="+URLEncoder.encode("getUoKey");
			query=query+"&";
			query=query+ "params="+URLEncoder.encode("a:3:{s:4:\"nick\";s:"+lNick+":\""+nick+"\";s:8:\"tempNick\";i:1;s:7:\"version\";s:22:\"1.1(20120711-1544 - R)\";}");
			
			String tekst = httpConnectPost(adres, query);
			publishProgress("75");
			// "-10" is the failure marker of the HTTP helpers; in that case the raw reply is
			// passed on instead of a parsed key.
			if(!tekst.contains("-10")){
				uoKey = grepUoKey(tekst);
				publishProgress("99");
				tekst = uoKey;
			}
			return tekst;
		}

		@Override
		protected void onPostExecute(String result) {
				uoKey = result;
				// Sent with arg1 0 and arg2 1, while TaskStaly sends krok and 0.
				uoKeyHandler.obtainMessage(typeOperation, 0, 1, uoKey).sendToTarget();
				try {
					// A null or already dismissed dialog lands in the catch and is only logged.
					postep.cancel();
				} catch (Exception e) {
					Log.e(TAG, "progress bar zniknal gdzies ");
				}	
				super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Progress strings are percentages parsed to int; the dialog is shown on the first
			// update if hidden.
			if (postep != null) {
				if (postep.isShowing() == false)
					postep.show();
				postep.setProgress(Integer.parseInt(progress[0]));
			}
		}
		
	}
	
	
	
	public class TaskStaly extends AsyncTask<String, String, String> {
		final Integer typeOperation = LOGIN_OLD_STALY;
		@Override
		protected String doInBackground(String... param) {
			String nick = param[0];
			String haslo = param[1];
			// Passed through unencoded as the ssl form field.
			String stanSsl = param[2];
			Integer lNick = nick.length();
			
			String adres;
			String query;
			// pobranie cookies
    		publishProgress("10");	
			adres = "http://czat.onet.pl/Towarzyski,chat.html";
			httpConnect(adres);
			publishProgress("20");
			adres = "http://czat.onet.pl/_s/kropka/1?DV=czat/applet/FULL";
			httpConnect(adres);
			publishProgress("30");
			adres = "http://czat.onet.pl/sk.gif";
			httpConnect(adres);
			publishProgress("40");
			adres = "http://czat.onet.pl/_s/deployOnetCzat.js";
			httpConnect(adres);
			publishProgress("55");
			adres = "https://secure.onet.pl/mlogin.html";
			// Nick and password are URL-encoded into the form body of the login POST.
			query = "r=secure.onet.pl&url=&login="+URLEncoder.encode(nick)+"&haslo="+URLEncoder.encode(haslo)+"&app_id=20&ssl="+stanSsl+"&ok=1";			
			httpConnectPost(adres, query);
			publishProgress("70");	
			adres = "http://czat.onet.pl/include/ajaxapi.xml.php3";
			query = "api_function="+URLEncoder.encode("userOverride");
			query=query+"&";
			query=query+ "params="+URLEncoder.encode("a:1:{s:4:\"nick\";s:" + lNick + ":\"" + nick
					+ "\";}");

			httpConnectPost(adres, query);
			publishProgress("80");
			adres = "http://czat.onet.pl/include/ajaxapi.xml.php3";
			query = "api_function="+URLEncoder.encode("getUoKey");
			query=query+"&";
			query=query+ "params="+URLEncoder.encode("a:3:{s:4:\"nick\";s:" + lNick + ":\"" + nick
					+ "\";s:8:\"tempNick\";i:0;s:7:\"version\";s:22:\"1.1(20120711-1544 - R)\";}");
			String tekst = httpConnectPost(adres, query);
			publishProgress("90");
			// Unlike TaskTemp there is no "-10" check, so a failed request yields the ERR_UOKEY
			// string from grepUoKey.
			uoKey = grepUoKey(tekst);
			publishProgress("99");				
			return uoKey;			
		}		


		@Override
		protected void onPostExecute(String result) {
				uoKey = result;
				uoKeyHandler.obtainMessage(typeOperation, krok, 0, uoKey).sendToTarget();
				try {
					postep.cancel();
				} catch (Exception e) {
					Log.e(TAG, "zdaje ze progressbar zniknal");
				}
				
				super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (postep != null) {
				if (postep.isShowing() == false)
					postep.show();
				postep.setProgress(Integer.parseInt(progress[0]));
			}
		}
		
	}	
	
	/**
	 * Runs on the calling thread and blocks on five requests. It gathers cookies through the same
	 * four GETs as TaskStaly, then fetches the image; cookies set by the image reply join the
	 * shared list. Returns null when decoding or the request fails.
	 */
	public Bitmap getCapta(String nick) {
		String adres;
		adres = "http://czat.onet.pl/Towarzyski,chat.html";
		httpConnect(adres);
		adres = "http://czat.onet.pl/_s/kropka/1?DV=czat/applet/FULL";
		httpConnect(adres);
		adres = "http://czat.onet.pl/sk.gif";
		httpConnect(adres);
		adres = "http://czat.onet.pl/_s/deployOnetCzat.js";
		httpConnect(adres);
		adres = "http://czat.onet.pl/myimg.gif";
		return httpConnectImage(adres);
	}
	
	/**
	 * The dialog field is shared with any other task of this instance.
	 */
	public void startGetUoKeyTemp(String nick, String kod, ProgressDialog postepProcess) {
		String []dane = {nick, kod,""};
		TaskTemp getUoKey = new TaskTemp();
		getUoKey.execute(dane);
		postep=postepProcess;		
	}
	
	public void startGetUoKey(String nick, String haslo,String stanSsl, ProgressDialog postepProcess) {
		String []dane = {nick, haslo, stanSsl};
		TaskStaly getUoKey = new TaskStaly();
		getUoKey.execute(dane);
		postep=postepProcess;		
	}

	/**
	 * Sends the stored cookies, decodes the reply body as a Bitmap and merges new set-cookie
	 * values into the shared list.
	 */
	private Bitmap httpConnectImage(String adres) {
		HttpURLConnection urlConnection=null;
		InputStream in=null;
		List<String> cookies2 = null;
    	Log.d(TAG, "----------- poczatek connect GET image --------------------------------------");
		Bitmap bmImg=null;
	    try {
	    	URL url = new URL(adres);
	    		urlConnection = (HttpURLConnection) url.openConnection();
	    		urlConnection.setRequestMethod("GET");
	    		urlConnection.setDoOutput(false);
	    		urlConnection.setReadTimeout(15000);	    		
	    		urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");	
	    		if (cookies!=null && cookies.size() >0) {
	    			String cookiePom="";
	    			for (String cookie : cookies) {
						// Only the part before the first ';' of each cookie is kept, e.g. "a=1;
						// Path=/" and "b=2" give "a=1; b=2; ".
						cookiePom += cookie.split(";")[0] + "; ";
					}
	    			urlConnection.setRequestProperty("cookie",cookiePom);
	    		}

	    		List<String> cookiesPom = null;
	    		if (urlConnection!=null)
	    			cookiesPom = urlConnection.getHeaderFields().get("set-cookie");

	    		if (cookiesPom != null && cookiesPom.size()>0) 
	    			cookies2 = new ArrayList<String>(cookiesPom);	    
				
				
	    		urlConnection.connect();
	    		 in = new BufferedInputStream(urlConnection.getInputStream());
	    		 bmImg = BitmapFactory.decodeStream(in);
	    	} catch(Exception e) {
				Log.e(TAG, "EnterRoom, jakies e sie popsulo " + e.getMessage());
				e.printStackTrace();
			}
				finally {
	    		urlConnection.disconnect();
			}   
		// New values are appended without removing duplicates, so a cookie set twice is sent
		// twice.
		if (cookies2!=null && cookies2.size() >0) {
			if (cookies!=null)
				cookies.addAll(cookies2);
			else
				cookies = new ArrayList<String>(cookies2);
			}    
    	
		return bmImg;	    	 
	}
	
	
	  /**
	   * GET helper returning the body as text, or "-10" on any exception, and merging new cookies
	   * like httpConnectImage.
	   */
	  private String httpConnect(String adres) {
		  	HttpURLConnection urlConnection=null;
		  	InputStream in=null;
			List<String> cookies2 = null;
	    	String strContents = "";
		    try {
		    	URL url = new URL(adres);
		    		urlConnection = (HttpURLConnection) url.openConnection();
		    		// Sets the method to its current value, the default GET.
		    		urlConnection.setRequestMethod(urlConnection.getRequestMethod());
		    		
		    		urlConnection.setReadTimeout(15000);
		    		urlConnection.addRequestProperty("Cache-Control", "no-cache");
		    		urlConnection.addRequestProperty("Pragma", "no-cache");
		    		urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");	    		
		    		if (cookies!=null && cookies.size() >0) {
		    			String cookiePom="";
		    			for (String cookie : cookies) {
							cookiePom += cookie.split(";")[0] + "; ";
						}
		    			urlConnection.setRequestProperty("cookie",cookiePom);
		    		}

		    		List<String> cookiesPom = null;
		    		if (urlConnection!=null)
		    			cookiesPom = urlConnection.getHeaderFields().get("set-cookie");

		    		if (cookiesPom != null && cookiesPom.size()>0) 
		    			cookies2 = new ArrayList<String>(cookiesPom);	    
					
					
		    		urlConnection.connect();
		    		 in = new BufferedInputStream(urlConnection.getInputStream());
		    		byte[] contents = new byte[1024];
		    		int bytesRead= 0;
		    		// Read in 1024-byte chunks, each decoded separately with the platform default
		    		// charset.
		    		while( (bytesRead = in.read(contents)) != -1){
		    			strContents += new String(contents, 0, bytesRead); 
		    		} 
		    	} catch(Exception e) {
					Log.e(TAG, "httpConnect, jakies e sie popsulo " + e.getMessage());
					strContents = "-10";
				} finally {
		    		urlConnection.disconnect();
				}
	        
		    
		    if (cookies2!=null && cookies2.size() >0) {
				if (cookies!=null)
					cookies.addAll(cookies2);
				else
					cookies = new ArrayList<String>(cookies2);
				}    
	    	
			return strContents;	    	 
		
		  
	        
	  }
	  

	  
	  /**
	   * POST helper: sends the form query with the stored cookies, returns the body and then every
	   * stored cookie, or "-10" plus cookies on an exception.
	   */
	  private String httpConnectPost(String adres, String query) {		  
		  	HttpURLConnection urlConnection=null;
		  	InputStream in=null;
			List<String> cookies2 = null;
	    	String strContents = "";
		    try {
		    	URL url = new URL(adres);
		    		urlConnection = (HttpURLConnection) url.openConnection();	    		
		    		urlConnection.setRequestMethod("POST");
		    		urlConnection.setDoOutput(true);
		    		urlConnection.setDoInput(true);
		    		urlConnection.setReadTimeout(20000);	  
		    		urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
		    		urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    		urlConnection.setRequestProperty("Content-length", String.valueOf(query.length()));
		    		
		    		if (cookies!=null && cookies.size() >0) {
		    			String cookiePom="";
		    			for (String cookie : cookies) {
							cookiePom += cookie.split(";")[0] + "; ";
						}
		    			urlConnection.setRequestProperty("cookie",cookiePom);
		    		}		    	

		    		// The body is written before headers are read; reading them then sends the
		    		// request.
		    		DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
		    		outputStream.writeBytes(query);

		    		List<String> cookiesPom = null;
		    		cookiesPom = urlConnection.getHeaderFields().get("set-cookie");

		    		if (cookiesPom != null && cookiesPom.size()>0) 
		    			cookies2 = new ArrayList<String>(cookiesPom);	    
		    		 in = new BufferedInputStream(urlConnection.getInputStream());

		    		byte[] contents = new byte[1024];
		    		int bytesRead= 0;
		    		while( (bytesRead = in.read(contents)) != -1){
		    			strContents += new String(contents, 0, bytesRead); 
		    		} 
		    	} catch(Exception e) {
					Log.e(TAG, "httpConnectPost, jakies e sie popsulo " + e.getMessage());
					e.printStackTrace();
					strContents = "-10";
				} finally {
		    		urlConnection.disconnect();
				}
	        
		    
			
			if (cookies2!=null && cookies2.size() >0) {
				if (cookies!=null)
					cookies.addAll(cookies2);
				else
					cookies = new ArrayList<String>(cookies2);
				}
			
			// Each stored cookie's name=value is appended on its own line after the body, so
			// callers parse text that also holds the cookies.
			if (cookies!=null)
				for (int i=0;i<cookies.size() ;i++ ) {
					String cook = cookies.get(i).split(";")[0];							
					strContents += cook+"\n";
				}
	       
			return strContents;
}
	  
	  
	  /**
	   * indexOf gives -1 when the tag is missing, so pocz becomes 6 and ERR_UOKEY is returned as a
	   * string. For "<uoKey>abc</uoKey>" at index 0, pocz is 7, koniec is 10 and the result is
	   * "abc".
	   */
	  private String grepUoKey(String iksemel) {
		  int pocz = iksemel.indexOf("<uoKey>")+7;
		  String uoKey;
		  if(pocz<7)
			  uoKey=String.valueOf(Errors.ERR_UOKEY);
		  else {
			  int koniec = iksemel.indexOf("</uoKey>");
			  uoKey = iksemel.substring(pocz,koniec);
		  }
		  return uoKey;		  
	  }
}
