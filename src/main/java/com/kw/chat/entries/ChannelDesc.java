/*
 * Channel summary whose name, user count and topic are fixed at construction; only isAdult can
 * change later.
 */
package com.kw.chat.entries;

/**
 * Channel description class
 * 
 *
 */
public class ChannelDesc {
	public final String name;
	public final int count; // users count
	public final String topic;
	public boolean isAdult;
	
	public ChannelDesc(String name, int count, String topic){
		this.name = name;
		this.count = count;
		this.topic = topic;		
	}
}
