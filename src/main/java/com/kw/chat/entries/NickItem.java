/*
 * One entry in a room's user list: nick name, numeric status and mode, and an avatar URL with an
 * optional loaded bitmap.
 */
package com.kw.chat.entries;

import android.graphics.Bitmap;

/** Nickname information
 * 
 *
 */
public class NickItem {
	public String name="";
	public int status=0;
	public int mode=0;
	public String avatarUrl="";
	public Bitmap avatarImg = null;
	
	/**
	 * Status values; the default 0 means not registered.
	 */
	public static final int
	STATUS_NOT_REGISTERED = 0,
	STATUS_NOT_OWNER = 1,
	STATUS_NOT_LOGGED = 2,
	STATUS_RECOGNIZED = 3;
}
