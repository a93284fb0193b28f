/*
 * One message line in a room: id, time, user and text, all empty by default and overwritten
 * together by add.
 */
package com.kw.chat.entries;

/**
 * Line of text in room
 * 
 *
 */
public class LineItem {
	public String id="", time = "", user = "", data = "";
	
	public LineItem(){}
	
	public LineItem(String id, String time, String user, String data){
		this.id = id;
		this.time = time;
		this.user = user;
		this.data = data;
	}
	
	public void add(String id, String time, String user, String data){
		this.id = id;
		this.time = time;
		this.user = user;
		this.data = data;
	}	
	
	/**
	 * Builds an HTML fragment, e.g. time "12:00", user "bob", data "hi" gives "[12:00] <b>bob></b>
	 * hi".
	 */
	public String asString(){
		return "["+time+"] <b>"+user+"></b> "+data; 
	}
}
