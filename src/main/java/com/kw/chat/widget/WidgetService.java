/*
 * Keeps the widget showing a chat room's recent messages. onStartCommand loads the preferences
 * into static fields, wires each widget's click targets and builds one SAX reader bound to a new
 * TPokoj. When auto-refresh is on, it also starts a timer that fetches and parses the room's XML
 * log and repaints every widget. The static state is shared with WidgetProvider and SAXXMLHandler,
 * so onStartCommand must run before refreshRoom or showChatRoom, which need context, reader and
 * appWidgetIds.
 */
package com.kw.chat.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.kw.chat.ChatConst;
import com.kw.chat.R;
import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.entries.LineItem;
import com.kw.chat.entries.TPokoj;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WidgetService extends Service {
	protected static final String TAG = "WidgetService";
	protected static final boolean D = true;

	private static SharedPreferences SP;
	private static Timer updateTimer;
	private static TimerTask updateTask;

	static boolean prefUpdate = false;
	private static int[] appWidgetIds;

	/**
	 * Room whose lines the handler fills and showChatRoom renders; replaced on every start
	 * command.
	 */
	public static TPokoj prefRoom = new TPokoj("Towarzyski");
	private static int prefTime = 10;

	private static Context context;
	private static XMLReader reader;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		context = this;
		SP = context.getSharedPreferences (ChatConst.TAG_PREFS, Activity.MODE_PRIVATE);
		prefUpdate = SP.getBoolean (ChatConst.PREF_WIDGET_UPDATE, false);
		prefRoom = new TPokoj (SP.getString (ChatConst.PREF_WIDGET_ROOM, "Towarzyski"));
		prefTime = SP.getInt (ChatConst.PREF_WIDGET_TIME, 10);
		// po restarcie serwisu START_STICKY intent jest null
		appWidgetIds = intent != null ? intent.getIntArrayExtra("widgetIds") : AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WidgetProvider.class));
		widgetUpdate ();
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();            
		saxFactory.setNamespaceAware(true); // SAXXMLHandler czyta localName, ktore bez tego jest puste
		try { 
			SAXParser parser = saxFactory.newSAXParser();  
			reader = parser.getXMLReader();
		} catch (Exception ex) { 
			ex.printStackTrace(); 
			Log.e (TAG, ex.getMessage ());           
		} 
		// The handler is bound to the prefRoom just created, so a later start command replaces
		// both together.
		SAXXMLHandler xmlHandler = new SAXXMLHandler (prefRoom);
		reader.setContentHandler(xmlHandler); 
		// Any earlier timer is cancelled first, so repeated start commands do not leave an old
		// timer running alongside the new one.
		stopUpdateTimer ();
		if (prefUpdate) startUpdate ();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		stopUpdateTimer ();
		super.onDestroy();
	}

	public static void startUpdate () {
		// A new Timer is made each time because a cancelled Timer cannot schedule again.
		updateTimer = new Timer ();	
		updateTask = new TimerTask () {
			@Override                        
			public void run() {
				refreshRoom ();
			}
		};
		// First fetch after 500 ms, then every prefTime seconds: the default 10 gives a 10000 ms
		// period. Timer rejects a period of zero or less.
		updateTimer.scheduleAtFixedRate (updateTask , 500, prefTime*1000);
	}

	static void stopUpdateTimer () {
		if (updateTimer != null) {
			// cancel stops future runs, and purge drops cancelled tasks from the queue.
			updateTimer.cancel();
			updateTimer.purge();			
		}
		if (updateTask != null) {
			updateTask.cancel ();	
		}			
	}


	public static void refreshRoom () {
		Log.d (TAG, "refreshRoom()");
		String roomName = prefRoom.name;
		try {
			// Runs on the timer thread. The room name is encoded as ISO-8859-2 and joined to the
			// base from the chatik.weblog system property, followed by the channel_log.xml suffix.
			URL xmlUrl = new URL (System.getProperty("chatik.weblog", "http://czat.onet.pl/")+URLEncoder.encode(roomName, "ISO-8859-2")+",channel_log.xml");
			InputSource inputSource = new InputSource(xmlUrl.openStream()); 
			reader.parse(inputSource);
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		} 	
		// Parse or network failures are only printed; the widget is then repainted with whatever
		// lines prefRoom already holds.
		showChatRoom ();	
	}

	@SuppressLint("NewApi")
	public static void showChatRoom () {
		Log.d (TAG, "showChatRoom()");
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_viewer);
		views.setTextViewText(R.id.textView1, prefRoom.name);
		SpannableStringBuilder pom = new SpannableStringBuilder();	
		
		// Html.fromHtml treats the newlines as plain whitespace, so the <br/> tags are what give
		// each message its own line.
		pom.append (Html.fromHtml("\nTemat: "+prefRoom.description+"\n"));
		for (int i=0; i<prefRoom.lines.size (); i++) {
			LineItem linia = prefRoom.lines.get (i);
			pom.append (Html.fromHtml("<br/>"+linia.asString ()+"\n"));			
		}		
		views.setTextViewText(R.id.textView2, pom);

		// The same views go to each stored id and then to every widget of the provider.
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			manager.updateAppWidget(appWidgetId, views);
		}
		ComponentName thiswidget = new ComponentName(context, WidgetProvider.class);			 
		manager.updateAppWidget(thiswidget, views);
		
	}



	@SuppressLint("NewApi")
	private void widgetUpdate () {
		Log.d(TAG, "widgetUpdate()");
		int widgetBkg = SP.getInt (ChatConst.PREF_WIDGET_BKG, 75);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		final int N =  appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i] ;
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_viewer);

			Intent intentw = new Intent (context, WidgetActivity.class);
			intentw.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intentw.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			// The widget id doubles as the request code so each widget keeps its own
			// PendingIntent, since extras alone do not make PendingIntents distinct.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intentw, 0);
			views.setOnClickPendingIntent(R.id.lleft, pendingIntent);

			Intent intentc = new Intent (context, ChatikPageActivity.class);
			intentc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intentc.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);			
			PendingIntent pendingIntentc = PendingIntent.getActivity(context, appWidgetId, intentc, 0);
			views.setOnClickPendingIntent(R.id.lRight, pendingIntentc);

			Intent intentp = new Intent (context, WidgetProvider.class);    
			intentp.setAction(ChatConst.ACTION_CLICK_SWITCH);
			// One shared request code suffices because the toggle broadcast is identical for every
			// widget.
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intentp, 0);
			views.setOnClickPendingIntent(R.id.lplay, pendingIntent2);

			if (prefUpdate) {				 
				views.setViewVisibility(R.id.imgPlay, View.INVISIBLE);
				views.setViewVisibility(R.id.imgPause, View.VISIBLE);
			} else {	   
				views.setViewVisibility(R.id.imgPlay, View.VISIBLE);
				views.setViewVisibility(R.id.imgPause, View.INVISIBLE);
			}

			// alpha from preferences over a dark grey base
			int color = widgetBkg*0x01000000 + 0x00444444;
			// With the default 75 the colour is 0x4B444444; values 0 to 255 fill just the alpha
			// byte.
			views.setInt(R.id.ll1, "setBackgroundColor", color);
			appWidgetManager.updateAppWidget (appWidgetId, views);
		}
	}	
}
