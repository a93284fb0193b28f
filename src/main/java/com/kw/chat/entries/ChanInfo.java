package com.kw.chat.entries;

/** Channel information class
 * 
 *
 */
public class ChanInfo {
	public String name=""; // channel name, include #
	public boolean unregister = false; // if channel is unregistered
	// variables below maybe set only for registered channels
	// REGISTERED
	public String registered;
	// DESCRIPTION
	public String description;
	// TOPIC
	public String topic;
	// MODE
	public boolean modeS=false, modeM=false, modei=false;
	// LIMIT
	public int limit=0;
	// URL
	public String url;
	
	/**
	 * Lowercase key names, one per field above except LAST_TOPIC, which has no field of its own in
	 * this class.
	 */
	public static final String 
		REGISTERED="registered", 
		DESCRIPTION ="description", 
		TOPIC="topic", 
		UNREGISTER="unregister",
		NAME="name",
		LAST_TOPIC = "lasttopic",
		URL = "url";

	public ChanInfo(String name){
		this.name = name;
	}
}
