/*
 * Runs two login flows against a web chat site and sends the resulting uoKey text, or an error
 * code as text, to a Handler. Each flow runs in an AsyncTask that replays the site's page sequence
 * with the GET and POST helpers. The temporary flow posts a captcha code and requests a key with
 * tempNick=1. The permanent flow posts nick and password to the secure login form, calls
 * userOverride and requests a key with tempNick=0. Every request sends and updates the shared
 * cookies table, and the GET and POST helpers append a trace to raport.
 */
package com.kw.chat.onet;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.kw.chat.deprecated.OnetOld;
import com.kw.utils.Errors;
import com.kw.utils.IUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds per-login state: the cookie table, the last uoKey, the progress dialog and the text trace.
 * Because of this, one instance serves one login sequence at a time.
 */
@SuppressLint("TrulyRandom")
public class OnetAuth6 {
	/**
	 * While false, every Log.i guarded by if(D) is skipped. The unguarded Log calls in
	 * httpConnectImage and in the error paths still log.
	 */
	private static final boolean D=false; // debug
	private static final String TAG = OnetAuth6.class.getSimpleName() ;
	/**
	 * Receives one message per finished task. what is LOGIN_STALY or LOGIN_TEMP, arg2 is 0 for the
	 * permanent flow and 1 for the temporary one, and obj is the result string.
	 */
	private Handler 		uoKeyHandler;
	/**
	 * Written by grepUoKey on the background thread, then overwritten with the task result in
	 * onPostExecute.
	 */
	private String          uoKey ;
	/**
	 * Set by the start methods right after execute(). Progress updates check it for null, and
	 * cancel() sits in a try so a missing dialog only logs.
	 */
	private ProgressDialog  postep;
	/**
	 * Maps cookie name to value with a trailing ';'. For example, "Set-Cookie: sid=ab12; path=/"
	 * is stored as sid -> "ab12;" and sent back as "sid=ab12; ".
	 */
	private Hashtable<String, String> cookies = new Hashtable<String, String>();
	public  static final int LOGIN_STALY=1;
	public  static final int LOGIN_TEMP=2;
	/**
	 * TaskStaly assigns its own cookies object here when it finishes, so this refers to the same
	 * table rather than a copy.
	 */
	public  static       Hashtable<String, String> tempCookie;
	private static final String     USER_AGENT="Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0.2) Gecko/20100101 Firefox/6.0.2" ;
	/**
	 * Grows with every GET and POST; nothing shown resets it except setRaport.
	 */
	public               String     raport  ="";
	private              boolean    prefHttpCache=false;
	
	public boolean isPrefHttpCache() {
		return prefHttpCache;
	}

	public void setPrefHttpCache(boolean prefHttpCache) {
		this.prefHttpCache = prefHttpCache;
	}

	public String getRaport() {
		return raport;
	}

	public void setRaport(String raport) {
		this.raport = raport;
	}

	public OnetAuth6(Handler handler){
		uoKeyHandler=handler;
	}
	
	 /**
	  * Replays the site's entry pages synchronously on the calling thread, so on Android it cannot
	  * run on the main thread. It stores the archive name in OnetOld.czatarchive and returns the
	  * decoded captcha image, or null if the image request fails. The cookies gathered here are
	  * then sent by TaskTemp.
	  */
	 public Bitmap getCapta( String nick){
		 if(D) Log.i(TAG, "ZALOGUJ TEMP getCapta() Nick="+nick) ;
		    String adres="http://czat.onet.pl/Towarzyski,chat.html" ;
		    httpConnect(adres);
		    adres="http://czat.onet.pl/_s/kropka/1?DV=czat/applet/FULL" ;
		    // httpConnect returns "" for bodies under 4 chars and "-10" on any exception. Both are
		    // shorter than 5, so either one triggers the /5 fallback.
		    if( httpConnect(adres).length()<5 ) {
		      adres="http://czat.onet.pl/_s/kropka/5?DV=czat/applet/FULL"  ;
		      httpConnect(adres);
		    }
		    adres="http://czat.onet.pl/sk.gif"  ;
		    httpConnect(adres);
		    adres="http://czat.onet.pl/_s/deployOnetCzat.js"  ;
		    String tekst = httpConnect(adres);
		    // Gets null when the script text has no "czatarchive" assignment, including the "" and
		    // "-10" results.
		    OnetOld.czatarchive=parseArchiveName(tekst); 
		    
		    adres="http://czat.onet.pl/myimg.gif";
			return httpConnectImage(adres);   
		 	
	 }
	
	 /**
	  * dane[2] is empty because TaskTemp reads only the nick and the code. The result arrives
	  * later through uoKeyHandler, not as a return value.
	  */
	 public void startGetUoKeyTemp(String nick,String kod, ProgressDialog dialog ){
		 if(D) Log.i(TAG, "ZALOGUJ TEMP startGetUoKeyTemp nick/kod="+nick+"/"+kod) ;
		 String [] dane=new String[3];  dane[0]=nick ;   dane[1]=kod ;   dane[2]="";
		 TaskTemp  task  = new TaskTemp(); 
		 task.execute(dane);
		 postep=dialog;
	 }
	 
	 /**
	  * stanSsl is placed unencoded into the ssl= parameter of the login POST. The password is
	  * URL-encoded by IUtil.urlEncode.
	  */
	 public void startGetUoKey(String nick,String password,String stanSsl, ProgressDialog dialog ){
		 if(D) Log.i(TAG, "ZALOGUJ STALY startGetUoKey nick="+nick) ;
		 String [] dane=new String[3];  dane[0]=nick ;   dane[1]=password ;   dane[2]=stanSsl;
		 TaskStaly  task  = new TaskStaly(); 
		 task.execute(dane);
		 postep=dialog;
	 }
	
	/**
	 * Background half of the temporary login. It returns the uoKey, the Errors.ERR_UOKEY code as
	 * text, or the raw getUoKey response when that response contains "-10".
	 */
	public class TaskTemp extends AsyncTask<String, String, String> {
			
			/*
			 * (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])   nie dotykać UI 
			 */
			@Override
			protected String doInBackground(String... params) 
			{
				String query="";
				String nick = params[0]; 
				String kod  = params[1];
				// These lengths fill the s:N length prefixes of the PHP-serialized params below,
				// so they must match the strings inserted.
				Integer lNick=nick.length() ;
				Integer lKod =kod.length();
				String adres="" ;
				String tekst="" ;
				if(true && D) Log.i(TAG, "ZALOGUJ TEMP begin() Nick="+nick) ;
				
				/* Logowanie tymczasowe: checkCode z kodem z obrazka, potem getUoKey z tempNick=1 */
		        publishProgress("20");     		
				adres="http://czat.onet.pl/include/ajaxapi.xml.php3" ;				
				query="api_function="+IUtil.urlEncode("checkCode");    
				query=query + "&"; 
				// Example: kod "x7k2" produces a:1:{s:4:"code";s:4:"x7k2";}, which is then
				// URL-encoded as one form value.
				query=query + "params="+IUtil.urlEncode("a:1:{s:4:\"code\";s:"+lKod+":\""+kod+"\";}");
				// The checkCode reply is only logged. The flow continues to getUoKey whatever it
				// says.
				tekst=httpConnectPost(adres,query);
				if(D) Log.i(TAG,"ZALOGUJ TEMP  Odpowiedź checkCode="+tekst);
	
				
				
		        publishProgress("50");     			
				adres="http://czat.onet.pl/include/ajaxapi.xml.php3" ;				
				query="api_function="+IUtil.urlEncode("getUoKey");
				query=query + "&"; 
				// tempNick i:1 asks for a temporary-nick key. The permanent flow sends i:0 in an
				// otherwise identical request.
				query=query + "params="+IUtil.urlEncode("a:3:{s:4:\"nick\";s:"
						                                                  +lNick
						                                                  +":\""
						                                                  +nick
						                                                  +"\";s:8:\"tempNick\";i:1;s:7:\"version\";s:22:\"1.1(20120711-1544 - R)\";}");
				tekst=httpConnectPost(adres,query);
				publishProgress("75");     			
				if(D) Log.i(TAG,"ZALOGUJ TEMP Odpowiedź getUoKey="+tekst);
				// "-10" oznacza blad polaczenia
	 		    if (!tekst.contains("-10")){
	 		    	if(D) Log.i(TAG, "ZALOGUJ TEMP URUCHAM GEPAKA") ;	
	 		    	uoKey=grepUoKey(tekst);
	 		    	publishProgress("99");     			
	 		    	if(D) Log.i(TAG, "ZALOGUJ TEMP uoKey="+uoKey) ; 
					tekst=uoKey;
	 		    }
				
				return tekst ; 
	 		    
			}
			
			@Override
			protected void onPostExecute(String result) {
						
				// Runs on the UI thread after doInBackground. It copies the result back into uoKey
				// before the handler message is built.
				uoKey=result;
				uoKeyHandler.obtainMessage(LOGIN_TEMP,0,1, uoKey).sendToTarget();
				try{
					 postep.cancel();
				} catch(Exception exc){
					Log.e(TAG, "progress bar zniknal gdzies ");
				}
				super.onPostExecute(result);
			}
			
			@Override
			protected void onProgressUpdate(String... progress) {
				// Progress values are the numeric strings passed to publishProgress, such as "50",
				// so parseInt cannot fail on them.
				if(postep!=null)
					postep.setProgress(Integer.parseInt(progress[0])) ;
			}
		}//  --- END taskTemp
	
		/**
		 * Background half of the permanent login. It writes every step to raport and returns
		 * whatever grepUoKey extracts from the getUoKey reply.
		 */
		public class TaskStaly extends AsyncTask<String, String, String> {
			
				/*
				 * (non-Javadoc)
				 * @see android.os.AsyncTask#doInBackground(Params[])   nie dotykać UI 
				 */
				@Override
				protected String doInBackground(String... param)
				{
					String nick = param[0]; 
					String haslo = param[1];
					String stanSsl =param[2];
					Integer lNick  =nick.length() ;
					String adres="" ;
					String tekst="" ;
					if(D) Log.i(TAG, "ZALOGUJ STALY begin() Nick,stanSsl="+nick+"/"+stanSsl) ;
					/* 0.KONFIGURACJA */			 
			        publishProgress("10");     		
					adres="http://czat.onet.pl/Towarzyski,chat.html" ;
					raport=raport+"###### Adres: "+adres+"\n";
					// This first GET serves only to collect cookies; its body is overwritten
					// below.
					tekst=httpConnect(adres); 
					
					/* 1. JAVASTART */			 					

					publishProgress("20");     		
					adres="http://czat.onet.pl/_s/kropka/1?DV=czat/applet/FULL" ;
					raport=raport+"###### Adres: "+adres+"\n";
				    // Same fallback as in getCapta: a body shorter than 5 chars, "" or "-10",
				    // sends the request to /5 instead.
				    if(httpConnect(adres).length()<5){ 
				    adres="http://czat.onet.pl/_s/kropka/5?DV=czat/applet/FULL"  ;
				    httpConnect(adres); }
				    

					/* 2. TRACKING */		     	   
					publishProgress("30");     		 		            
					adres="http://czat.onet.pl/sk.gif"  ;
					raport=raport+"###### Adres: "+adres+"\n";
				    httpConnect(adres);
				    
					/* 3. KONFIGURACJA & ARCHIWUM
					 *  nazwa archiwum czatu z pliku deployOnetCzat.js
					 */ 
					publishProgress("40");     			
					
					adres="http://czat.onet.pl/_s/deployOnetCzat.js"  ;
					raport=raport+"###### Adres: "+adres+"\n";
				    tekst=httpConnect(adres);
				    OnetOld.czatarchive= parseArchiveName(tekst);
				    
				    
					/* 4. PODAJ NICK I HASLO */
					publishProgress("55");     	
					   // haslo idzie zawsze szyfrowane; stanSsl trafia tylko do parametru ssl
					   adres="https://secure.onet.pl/mlogin.html" ;

					raport=raport+"###### Adres: "+adres+"\n";
						
						
					// Only nick and password go through urlEncode. stanSsl and the fixed fields
					// are appended verbatim.
					String query="r=secure.onet.pl&url=&login="+IUtil.urlEncode(nick)+"&haslo="+IUtil.urlEncode(haslo)+"&app_id=20&ssl="+stanSsl+"&ok=1" ;
					// logowanie, najwyzej 6 prob
					int proba=0;
					int err=-1;
					// Up to 6 attempts. A reply counts as failed when it is shorter than 5 chars
					// and either starts with '-' with length 2 to 4, such as "-10", or is shorter
					// than 2, such as the "" that httpConnectPost returns for bodies under 4
					// chars. For example, "-10" retries while "OK1" stops the loop. After 6
					// failures the flow carries on with the next steps.
					while(err<0 && proba<6){  
                        // err must be reset before each try, or one failure would keep the loop
                        // running until the attempt limit.
                        err=0;
						tekst=httpConnectPost(adres,query);
						if( tekst.length()<5  && ( tekst.length()>1 && tekst.charAt(0)=='-' || tekst.length()<2 ))  
						   err=-1;  
						proba++;
						raport=raport+"Proba="+proba+" "+tekst+"\n";
					}
					
					/* 5. API FUNCTION userOverride */
			        publishProgress("70");     					 
					adres="http://czat.onet.pl/include/ajaxapi.xml.php3" ;	
					raport=raport+"###### Adres: "+adres+"\n";
					query="api_function="+IUtil.urlEncode("userOverride");
					query=query + "&"; 
					// userOverride carries only the nick, in the same s:N serialized form, so
					// lNick must stay the nick's length.
					query=query + "params="+IUtil.urlEncode("a:1:{s:4:\"nick\";s:"+lNick+":\""+nick+"\";}");
					tekst=httpConnectPost(adres,query);
					raport=raport+tekst+"\n";
					
					
					/* 6. API FUNCTION getUoKey */
					publishProgress("80");     			
					adres="http://czat.onet.pl/include/ajaxapi.xml.php3" ;	
					raport=raport+"###### Adres: "+adres+"\n";
					query="api_function="+IUtil.urlEncode("getUoKey");
					query=query + "&"; 
					query=query + "params="+IUtil.urlEncode("a:3:{s:4:\"nick\";s:"
							                                                  +lNick
							                                                  +":\""
							                                                  +nick
							                                                  +"\";s:8:\"tempNick\";i:0;s:7:\"version\";s:22:\"1.1(20120711-1544 - R)\";}");
					tekst=httpConnectPost(adres,query);
					raport=raport+tekst+"\n";
		 		    
	 			    publishProgress("90");     			
					// Unlike TaskTemp, there is no "-10" check here. A failed request reaches
					// grepUoKey, which returns the Errors.ERR_UOKEY code as text.
					uoKey=grepUoKey(tekst);
					publishProgress("99");     			
					tekst=uoKey;
		 		
					return tekst ; 
		 		    
				}
				
				
				
				@Override
				protected void onPostExecute(String result) {
					uoKey=result;
					uoKeyHandler.obtainMessage(LOGIN_STALY, 0,0, uoKey).sendToTarget();
					try{
						 postep.cancel();
					} catch(Exception exc){
						Log.e(TAG, "zdaje ze progressbar zniknal");
					}
					// Publishes this instance's cookie table statically only after the handler
					// message has been sent.
					tempCookie=cookies;
					super.onPostExecute(result);
				}
				
				@Override
				protected void onProgressUpdate(String... progress) {
					if(postep!=null)
						postep.setProgress(Integer.parseInt(progress[0])) ;
				}
			}//  --- END taskStaly
	
			
			
			  
		/**
		 * GET that returns a decoded Bitmap, or null on any exception. It sends and stores cookies
		 * like the other helpers but writes nothing to raport, adds no no-cache headers and sets
		 * only a 15 s read timeout.
		 */
		private Bitmap  httpConnectImage  (String adres)  {
		  	
		    Log.i(TAG, "httpConnectImage() ---------- poczatek connect GET image -------------------------------") ;
		   
		    HttpURLConnection urlConnection= null ;
		    Bitmap bmImg=null ; 
		    try {
		           URL url = new URL(adres);
		           urlConnection = (HttpURLConnection) url.openConnection();
		           urlConnection.setRequestMethod("GET");
		           urlConnection.setDoOutput(false);
		           urlConnection.setReadTimeout(15000);
		           urlConnection.setRequestProperty("User-Agent",USER_AGENT);
		           String setCookie="";
		           Enumeration<String> e=cookies.keys();
		           while(e.hasMoreElements()){
		        	   String key=e.nextElement();
		        	   String value=cookies.get(key);
		        	   // Builds a cookie header from stored values that already end in ';', so
		        	   // pairs come out as "a=1; b=2; ".
		        	   setCookie=setCookie+key+"="+value+" ";
		           }
		           if (setCookie.length() > 0)
		             urlConnection.setRequestProperty("cookie", setCookie);
		           urlConnection.connect();
		           if(urlConnection!=null) {
		        	     // The header map is keyed by the name as the server sent it, so two
		        	     // spellings are tried. Other casings are not found.
		        	     List<String> cookiesPom=urlConnection.getHeaderFields().get("set-cookie");
		        	     if(cookiesPom==null){
		        	    	 cookiesPom=urlConnection.getHeaderFields().get("Set-cookie");
		        	     }
		        	     if(cookiesPom!=null){
		    	  		      for(int i=0;i<cookiesPom.size();i++){
		    	  		    	  String[] cc=cookiesPom.get(i).split(";");
		    	  		    	  int idxpom=cc[0].indexOf("=");
		    	  		    	  // Splits at the first '=' only, so a value that itself contains
		    	  		    	  // '=' is kept whole. Attributes after the first ';' are dropped.
		    	  		    	  String cc0=cc[0].substring(0,idxpom);
		    	  		    	  String cc1=cc[0].substring(idxpom+1,cc[0].length())+";" ;
		    	  		       	  if (D) Log.i(TAG, "zapisane cookie z java/net= z cookies2[0]="+cc0+"=["+cc1+"]");
		    	  		    	  cookies.put(cc0, cc1) ;  
		    	  		    	    
		    	  		      }
		        	     }else {
		        	    	  if (D) Log.i(TAG, "nie ma cookies");
		        	     }
		           }
		        
		           InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		             // BitmapFactory.decodeStream returns null when the bytes are not a decodable
		             // image.
		             bmImg = BitmapFactory.decodeStream(in);


		       } catch (Exception e) {
		           Log.e(TAG,"EnterRoom, jakies e sie popsulo " +  e.getMessage());
		           e.printStackTrace();
		   
		       } finally {
		           urlConnection.disconnect();
		       }
		       return bmImg ;  
		 
		}   
		

		/**
		 * Returns the text between <uoKey> and </uoKey>, or the Errors.ERR_UOKEY code as a string
		 * when the opening tag is missing. For example, "<r><uoKey>ab</uoKey></r>" gives
		 * pocz=3+7=10 and koniec=12, so the result is "ab".
		 */
		private String grepUoKey(String iksemel){
		  	String s;
		  	String patern="<uoKey>"; 
			int pocz=iksemel.indexOf(patern)+7;
			// 7 is the length of "<uoKey>". A missing tag gives -1+7=6, which is below 7.
			if(pocz<7) s=String.valueOf(Errors.ERR_UOKEY) ;
			else {
				int koniec= iksemel.indexOf("</uoKey>") ; 
	 			s= iksemel.substring(pocz,koniec);
			}
		    if(D) Log.i(TAG, "grepUoKey()  uoKey="+s) ;
			return s;
		   } 

		/**
		 * Reads the first czatarchive assignment up to the next ';' and takes the text after its
		 * first '='. From that text it strips spaces, removes '+' and quotes, and replaces "type"
		 * with "MINI". For example, "czatarchive = 'Chat' + type + '.jar';" becomes
		 * "ChatMINI.jar". It returns null when the name or the ';' is missing.
		 */
		private String parseArchiveName(String tekst){
			String wynik=null;
			int idx1=tekst.indexOf("czatarchive");
			if (idx1>-1){
				int idx2=tekst.indexOf(";",idx1);
				if (idx2>-1){
					String pom2[]=tekst.substring(idx1, idx2).split("=");
					if (pom2.length>1)
						wynik=pom2[1].replace(" ", "").replace("type", "MINI").replace("+", "").replace("'", "");
				}
			}
			return wynik;
		}
		

		/**
		 * POSTs a form body with the shared cookies and returns the response lines joined with
		 * '\r'. Bodies shorter than 4 chars come back as "", and any exception gives "-10".
		 */
		private String  httpConnectPost  (String adres,String query)  {
			 if(D) Log.i(TAG, "httpConnectPost() poczatek connect   POST   uoKey="+uoKey );
			 System.setProperty("java.net.ssl", "false");
			 HttpURLConnection conn=null;
			 URL url =null;
		     int err=0,responseCode=0;
		     String wynik="0";
		     URL redirectUrl=null;
		     try {
		    	   url = new URL(adres);
		           conn =(HttpURLConnection) url.openConnection();
      	           conn.setDoOutput(true);
	     	       conn.setRequestMethod("POST");
	     	       conn.setDoInput(true);
	     	       conn.setRequestProperty("User-Agent",USER_AGENT);
	     	       conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
		     	   // writeBytes below sends the low byte of each char, so query.length() matches
		     	   // the number of bytes written.
		     	   conn.setRequestProperty( "Content-Length", Integer.toString(query.length()));
		     	   conn.setConnectTimeout(15000);
				   conn.setReadTimeout(30000);
				   raport=raport+"httpConnectPost() query.lenght="+query.length()+" url="+conn.getURL()+"\n";
				   String setCookie="";
				   Enumeration<String> e=cookies.keys();
				   while(e.hasMoreElements()){
					   String key=e.nextElement();
					   String value=cookies.get(key);
					   setCookie=setCookie+key+"="+value+" ";
				   }
				   if (setCookie.length() > 0)
				       conn.setRequestProperty("cookie", setCookie);
				   raport=raport+"setCookie: "+setCookie+"\n";
				   DataOutputStream wr = new DataOutputStream(conn.getOutputStream ());
			       wr.writeBytes (query);
			       wr.flush ();
			       wr.close ();	
			       
				   raport=raport+"przed resp\n";
				   // Reading the response code sends the request. A code of -1 means the reply was
				   // not valid HTTP.
				   responseCode = conn.getResponseCode();
				   
				   raport=raport+"responce Code="+responseCode+"\n";
				   if(responseCode==-1) 
					   conn.connect();
				
			       if(conn!=null) {
			    	   raport=raport+"przed getHeader\n";
	        	       List<String> cookiesPom=conn.getHeaderFields().get("set-cookie");
	        	       raport=raport+"po getHeader\n";
	        	       if(cookiesPom==null){
	        	    	   cookiesPom=conn.getHeaderFields().get("Set-cookie");
	        	       }
	        	       if(cookiesPom!=null){
	    	  		      for(int i=0;i<cookiesPom.size();i++){
	    	  		    	  raport=raport+"cookie: "+cookiesPom.get(i)+"\n";
	    	  		    	  String[] cc=cookiesPom.get(i).split(";");
	    	  		    	  int idxpom=cc[0].indexOf("=");
	    	  		    	  String cc0=cc[0].substring(0,idxpom);
	    	  		    	  String cc1=cc[0].substring(idxpom+1,cc[0].length())+";" ;
	    	  		    	  raport=raport+"zapisane cookie: "+cc0+"="+cc1+"\n";
	    	  		    	  cookies.put(cc0, cc1) ;  
	    	  		    	    
	    	  		      }
	        	       }
			       }
			       
			       
			       // HttpURLConnection throws IOException here for error status codes, so 4xx and
			       // 5xx replies end up as "-10".
			       InputStream is = conn.getInputStream ();
			       BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			       String line;
			       StringBuffer response = new StringBuffer(); 
			       while((line = rd.readLine()) != null) {
				      response.append(line);
				      response.append('\r');
				     }
				     rd.close();
				     redirectUrl =conn.getURL() ;
				     raport=raport+"redirectUrl="+redirectUrl+"\n";
				     wynik=response.toString();
		     } catch(MalformedURLException e) {
		    	 err=-10;
		    	 raport=raport+"BAD URL: "+e.getMessage() +"\n";
		    	 Log.e(TAG,"httpConnectPost() BAD URL: " + e.getMessage()) ;
		     }  catch (IOException e) {
		    	 err=-10;
		    	 raport=raport+"IO Error: "+e.getMessage() +"\n";
		    	 Log.e(TAG,"httpConnectPost() IO Error: " + e.getMessage()) ;
		    	 e.printStackTrace();
	         } catch(Exception e){
	             err=-10;
	             raport=raport+"Nieobsłużony błąd: "+e.getMessage()+" "+Arrays.toString(e.getStackTrace());	        	   
		     	 e.printStackTrace();
		     }finally{
		         conn.disconnect();
		     }	 
		     raport=raport+"resp: "+responseCode+" body length: "+wynik.length()+"\n";
             // The length check runs before the error check, so after an exception the initial "0"
             // first becomes "" and is then replaced by "-10".
             if (wynik.length()<4)
		    	  wynik="";
		     if(err<0)
		    	 wynik=Integer.toString(err);
             String[] resp=new String[2];
             resp[0]=wynik;
             if (redirectUrl!=null)
             	resp[1]=redirectUrl.toString();
            else resp[1]="";
		    return wynik;
		  }              



		
		
		/**
		 * GET counterpart of httpConnectPost, with the same return contract: the body joined by
		 * '\r', "" under 4 chars, or "-10". It also follows redirects and honours prefHttpCache.
		 */
		private String  httpConnect  (String adres)  {
		 	
		 	if(D) Log.i(TAG, "httpConnect() poczatek connect GET" );
		 	System.setProperty("java.net.ssl", "false");
			HttpURLConnection conn= null ;
		    int err=0,responseCode=0 ;
		    String wynik="0";
		    URL redirectUrl= null;
		    
		    try {
		    	   URL url = new URL(adres);
		           conn =(HttpURLConnection) url.openConnection();
	               conn.setRequestMethod("GET");
	     	       conn.setDoInput(true);
	     	       if(!prefHttpCache){
                     conn.addRequestProperty("Cache-Control", "no-cache");
                     conn.addRequestProperty("Pragma", "no-cache");
	     	       }
		     	   conn.setRequestProperty("User-Agent",USER_AGENT);
		     	   
		     	   
				   
		     	   conn.setUseCaches(false);
		     	   // setFollowRedirects is static, so it changes the default for every
		     	   // HttpURLConnection in the process, not just this one.
		     	   HttpURLConnection.setFollowRedirects(true);
		     	   conn.setInstanceFollowRedirects(true);
		     	   conn.setConnectTimeout(15000);
				   conn.setReadTimeout(30000);
				   raport=raport+"httpConnectGet()  url="+conn.getURL()+"\n";
				   String setCookie="";
				   Enumeration<String> e=cookies.keys();
				   while(e.hasMoreElements()){
					   String key=e.nextElement();
					   String value=cookies.get(key);
					   setCookie=setCookie+key+"="+value+" ";
				   }
				   if (setCookie.length() > 0)
				       conn.setRequestProperty("cookie", setCookie);
				   raport=raport+"setCookie: "+setCookie+"\n";
				   conn.connect();
				   raport=raport+"przed resp\n";
				   if(conn!=null)
				      responseCode = conn.getResponseCode();
				   raport=raport+"responce Code="+responseCode+"\n";
				   if(responseCode==-1)
					   conn.connect();
				   
				   if(conn!=null)
				      redirectUrl =conn.getURL() ;
			     if(conn!=null) {
			    	   raport=raport+"przed getHeader\n";
	        	       List<String> cookiesPom=conn.getHeaderFields().get("set-cookie");
	        	       raport=raport+"po getHeader\n";
	        	       if(cookiesPom==null){
	        	    	   cookiesPom=conn.getHeaderFields().get("Set-cookie");
	        	       }
	        	       if(cookiesPom!=null){
	    	  		      for(int i=0;i<cookiesPom.size();i++){
	    	  		    	  raport=raport+"cookie: "+cookiesPom.get(i)+"\n";
	    	  		    	  String[] cc=cookiesPom.get(i).split(";");
	    	  		    	  int idxpom=cc[0].indexOf("=");
	    	  		    	  String cc0=cc[0].substring(0,idxpom);
	    	  		    	  String cc1=cc[0].substring(idxpom+1,cc[0].length())+";" ;
	    	  		    	  raport=raport+"zapisane cookie: "+cc0+"="+cc1+"\n";
	    	  		    	  cookies.put(cc0, cc1) ;  
	    	  		    	    
	    	  		      }
	        	       }
			     }
			     
			     
			     // An error status makes getInputStream throw. The catch blocks then turn that
			     // into the "-10" result.
			     InputStream is = conn.getInputStream ();
			     BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			     String line;
			     StringBuffer response = new StringBuffer(); 
			     while((line = rd.readLine()) != null) {
			    	 response.append(line);
			    	 response.append('\r');
			     }
			     rd.close();
			     raport=raport+"redirectUrl="+conn.getURL()+"\n";
			     wynik=response.toString();
		     } catch(MalformedURLException e) {
		    	 err=-10;
		    	 raport=raport+"BAD URL: "+e.getMessage() +"\n";
		    	 Log.e(TAG,"httpConnectGet() BAD URL: " + e.getMessage()) ;
		     }  catch (IOException e) {
		    	 err=-10;
		    	 raport=raport+"IO Error: "+e.getMessage() +"\n";
		    	 Log.e(TAG,"httpConnectGet() IO Error: " + e.getMessage()) ;
		    	 e.printStackTrace();
		     } catch(Exception e){
		    	 err=-10;
		    	 raport=raport+"Nieobsłużony błąd: "+e.getMessage() +" "+Arrays.toString( e.getStackTrace());
		    	 e.printStackTrace();
		     }finally{
			        conn.disconnect();
		     }
		     // Records the raw length before the under-4-chars and error substitutions below
		     // change wynik.
		     raport=raport+" resp: "+responseCode+" body length: "+wynik.length()+"\n";
		     if (wynik.length()<4)
		    	  wynik="";
		     if(err<0)
		    	 wynik=Integer.toString(err);
		     String[] resp=new String[2];
		     resp[0]=wynik;
		     if (redirectUrl!=null)
		    	 resp[1]=redirectUrl.toString();
		     
		    return wynik;
		  }              

}
