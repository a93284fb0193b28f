package com.kw.chat.entries;

/** Single chat window information
 * 
 *
 */
public class Rozmowa {
	
	public String nazwa="";
	public Integer status=0;
	public int serverIdx = 0;
	public int roomIdx = 0;

	/**
	 * pokIdx is stored as roomIdx.
	 */
	public Rozmowa(String tekst, int status, int srvIdx, int pokIdx) {
		this.nazwa = tekst;
		this.status = status;
		this.serverIdx = srvIdx;
		this.roomIdx = pokIdx;
	}

	// For list window status
	public static class RozmowaStatus {
		/**
		 * Non-negative values are text states; negative values are icon codes for private messages
		 * only.
		 */
		public static final int
		NORMAL = 0,
		NEW_TEXT = 1,
		NEW_TEXT_WITH_NICK = 2,
		// icons for private messages only
		ICON_NONE = -1,
		ICON_ADD = -2;
	}

}
