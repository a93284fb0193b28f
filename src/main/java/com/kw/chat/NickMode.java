/*
 * Distinct int codes 1 to 5 for nick modes, from OWNER down to VOICE.
 */
package com.kw.chat;

public class NickMode {
	public static final int OWNER = 1;
	public static final int OP = 2;
	public static final int HALFOP = 3;
	public static final int MOD = 4;
	public static final int VOICE = 5;
}
