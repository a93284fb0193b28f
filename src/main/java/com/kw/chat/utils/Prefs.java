/*
 * Wraps the default SharedPreferences in a process-wide singleton. The private constructor stores
 * the preferences and the application Resources in static fields, so initialize or
 * getInstance(Context) must run first, because getInstance() returns null until then. Writes use
 * apply, which saves in the background, except addLastChannel, which commits synchronously.
 */
package com.kw.chat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.kw.chat.R;

import java.util.ArrayList;

public class Prefs {
	
	private static SharedPreferences SP;
	private static Prefs sInstance;
	private static Resources res;
	

	public static final String PREFS_FORMAT_MSG = "formatuj_msg";
	public static final String PREF_AVATARS = "show_avatars";
	private static final String PREFS_EMOTS = "show_emoticons";
	public static final String PREF_PRIV = "prefpriv";
	public static final String PREF_MODER = "prefmoder";
	public static final String THEME = "background_color";
	public static final String THEME_WHITE = "white";
	public static final String FONT_SIZE = "font_size";
	public static final String PREF_VIEW = "chatstyle";
	public static final String PREF_LAST_LOGIN = "last_login";
	public static final String PREF_LAST_PASSWD = "last_password";
	public static final String PREF_LAST_IDX_PASSWD = "passwd_chatidx";
	public static final String PREF_NAME = "com.kw.chat";
	public static final String ADULT_SETTING = "adult_set";
	public static final String PREF_NICK_TEMP = "nick_temp";
	public static final String PREF_PANEL_LEFT_LAND = "panel_left_land";
	public static final String PREF_PANEL_LEFT_PORT = "panel_left_port";
	public static final String PREF_PANEL_RIGHT_LAND = "panel_right_land";
	public static final String PREF_PANEL_RIGHT_PORT = "panel_right_port";
	


	/**
	 * Caps the recent-channel list and sets how many keys, last_room0 to last_room7, are read and
	 * written.
	 */
	private static final int DIALOG_MAX_ROOM = 8;
	
	private final static String KEY_VALUE = null;
	private static final String CLIENT_ID = "cid";

    private Prefs(Context context) {
        SP = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        res=context.getApplicationContext().getResources();
    }

    public static synchronized void initialize(Context context) {
    	if (sInstance==null) {
            sInstance = new Prefs(context);
        }

    }

    public static synchronized Prefs getInstance() {
        return sInstance;
    }
	public static synchronized Prefs getInstance(Context ctx) {
    	if (sInstance==null) {
    		sInstance = new Prefs(ctx);
    	}
        return sInstance;
    }
	
	public void setValue(String key, long val) {
		SP.edit().putLong(key, val).apply();
	}
	
	public void setValue(String key, String val) {
		SP.edit().putString(key, val).apply();
	}

	public void setValue(String key, boolean val) {
		SP.edit().putBoolean(key, val).apply();
	}
	public void putBoolean(String key, boolean val) {
		SP.edit().putBoolean(key, val).apply();
	}
	

	/**
	 * Missing keys read as "" here and as 0 in getLong.
	 */
	public String getString(String key) {
        return SP.getString(key, "");
    }
	public boolean getBoolean(String key, boolean defValue) {
        return SP.getBoolean(key, defValue);
        
    }
	public long getLong(String key) {
        return SP.getLong(key, 0);
        
    }
	
	public void setCId(String clientID) {
		SP.edit().putString(CLIENT_ID, clientID).apply();
	}
	/**
	 * Defaults when unset are "-" for the client id, "white" for the theme, false for the adult
	 * setting, and true for emoticons and message formatting.
	 */
	public String getCId() {
		return SP.getString(CLIENT_ID, "-");
	}
	 public String getTheme() {
	        return SP.getString(THEME, THEME_WHITE);
	}
	
	public void setAdultSet(boolean prefAdultSet) {
		SP.edit().putBoolean(ADULT_SETTING, prefAdultSet).apply();
	}
	
	public boolean getAdultSet() {
		return SP.getBoolean(ADULT_SETTING, false);
	}

	public void setEmots(boolean prefEmots) {
		SP.edit().putBoolean(PREFS_EMOTS, prefEmots).apply();
	}
	
	public boolean getEmots(){
		return SP.getBoolean(PREFS_EMOTS, true);
	}
	
	public void setFormatMsg(boolean prefFormatMsg) {
		SP.edit().putBoolean(PREFS_FORMAT_MSG, prefFormatMsg).apply();
	}
	public boolean getFormatMsg(){
		return SP.getBoolean(PREFS_FORMAT_MSG, true);
	}
	
	/**
	 * The font size is stored as a string. A missing key reads as "xx", fails to parse, and 14 is
	 * both returned and written back. An empty string skips parsing and returns 14 without saving
	 * it. Parsed values below 10 become 10, so "8" gives 10.
	 */
	public int getFontSize() {
		String tmp = SP.getString(FONT_SIZE, "xx");
		Integer fontSize = 14;
		
		if (tmp.length()>0) {
			try {
				fontSize = Integer.parseInt(tmp);
			} catch (Exception e) {
				fontSize = 14;
				SP.edit().putString(FONT_SIZE, fontSize.toString()).apply();
			}
			if (fontSize<10) fontSize = 10;
		}
		
		return fontSize;
	}
	
	/**
	 * The first three slots always appear, using resource defaults when unset. Slots 3 to 7 are
	 * added only when non-empty, so the list holds 3 to 8 names.
	 */
	public ArrayList<String> getLastChannels() {
		ArrayList<String> lastRoom = new ArrayList<String>();
		
		lastRoom.add(SP.getString("last_room0",res.getString(R.string.last_chan0)));
		lastRoom.add(SP.getString("last_room1",res.getString(R.string.last_chan1)));
		lastRoom.add(SP.getString("last_room2",res.getString(R.string.last_chan2)));
		
		
		for (int i = 3; i<DIALOG_MAX_ROOM; i++){
			String lr = SP.getString("last_room"+i,"");
			if (lr.length()>0) {
				lastRoom.add(lr);
			}
		}
		
		return lastRoom;
	}

	 @SuppressLint("ApplySharedPref")
	public void addLastChannel(ArrayList<String> lastRoom, String channel) {
			// channel must be non-empty, since charAt(0) throws on "". A missing leading '#' is
			// added.
			if (channel.charAt(0) != '#')
				channel = "#" + channel;
			
			// An existing entry moves to the front; a new one is inserted at the front, and the
			// last is dropped once there are more than 8. For example, adding "b" to [#a, #b, #c]
			// gives [#b, #a, #c]. The passed list is changed in place, then its first 8 entries
			// are committed in order.
			int idx = lastRoom.indexOf(channel);
			if (idx>-1) {
				lastRoom.remove(idx);
				lastRoom.add(0, channel);
			} else {
				lastRoom.add(0, channel);
				if (lastRoom.size()>DIALOG_MAX_ROOM) lastRoom.remove(lastRoom.size()-1);
			}
			
			for (int i = 0; i<DIALOG_MAX_ROOM; i++){
				if (i<lastRoom.size()) {
					String pom = lastRoom.get(i);
					SP.edit().putString("last_room"+i,pom).commit();
				}
			}
			
	}

	/**
	 * Stores the login index, password and temporary-nick flag under three separate keys, each
	 * with its own apply.
	 */
	public void setLastLogin(String pchatIndex, String pchatPass,boolean pnickTemp) {
		SP.edit().putString(PREF_LAST_LOGIN,pchatIndex).apply();
		SP.edit().putString(PREF_LAST_IDX_PASSWD,pchatPass).apply();
		SP.edit().putBoolean(PREF_NICK_TEMP, pnickTemp).apply();
	}


}
