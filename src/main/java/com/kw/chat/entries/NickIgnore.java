/*
 * Pairs an ignored nickname with a date string, both empty by default.
 */
package com.kw.chat.entries;

public class NickIgnore {
	public String nickName = "", date = "";

	public NickIgnore(String nickName, String date) {
		super();
		this.nickName = nickName;
		this.date = date;
	}
	

}
