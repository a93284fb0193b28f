/*
 * Integer authentication modes, passed as the t parameter of getKey.
 */
package com.kw.chatik;

public class AuthType {
	public static final int NONE = 0;
	public static final int IDENT_115 = 1;
	public static final int KEY = 2;
	public static final int IDENT2 = 3;
}
