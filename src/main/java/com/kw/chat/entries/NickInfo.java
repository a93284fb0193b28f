/*
 * Holds one user's profile as strings, plus optional small and big avatar bitmaps next to their
 * URLs. The setters store whatever they are given, without checks or conversion. The string
 * constants name each profile field, and the sex constants give its expected values.
 */
package com.kw.chat.entries;

import android.graphics.Bitmap;

/** Nickname information class
 * 
 *
 */
public class NickInfo {
	private static final String TAG = NickInfo.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Only setAvatar writes this field; avatarUrlSmall and avatarUrlBig are separate fields that
	 * no method here sets.
	 */
	public String avatarUrl="";
	public String nick="", shortDesc="", city="", sex="", birthDate="";
	private String country="";
	public String longDesc="", www="";
	/**
	 * Private, like country, so it is reached only through getOffMsg and setOffMsg.
	 */
	private String offMsg="";
	public boolean unregister;
	public Bitmap avatarSmall;
	public String avatarUrlBig="";
	public Bitmap avatarBig=null;
	public String avatarUrlSmall="";
	
	/**
	 * One key string per profile field, each matching a field name; no method here reads them.
	 */
	public static final String
	AVATAR = "avatar",
	NICK = "nick",
	WWW = "www",
	SHORT_DESC = "shortdesc",
	CITY = "city",
	COUNTRY = "country",
	SEX = "sex",
	BIRTH_DATE = "birthdate",
	LONG_DESC = "longdesc";
	
	/**
	 * Expected values for sex, though setSex accepts any string.
	 */
	public static final String
	VALUE_SEX_MALE = "M",
	VALUE_SEX_FEMALE = "F";
	

	/**
	 * Stores the URL only; neither avatar bitmap is loaded or cleared here.
	 */
	public void setAvatar(String avatar) {
		this.avatarUrl = avatar;
	}
	
	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * The ShortInfo accessors read and write shortDesc, and the LongInfo pair further down does
	 * the same for longDesc.
	 */
	public String getShortInfo() {
		return shortDesc;
	}

	public void setShortInfo(String shortInfo) {
		this.shortDesc = shortInfo;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getLongInfo() {
		return longDesc;
	}

	public void setLongInfo(String longInfo) {
		this.longDesc = longInfo;
	}

	public String getWww() {
		return www;
	}

	public void setWww(String www) {
		this.www = www;
	}

	public String getOffMsg() {
		return offMsg;
	}
	
	public void setOffMsg(String offMsg) {
		this.offMsg = offMsg;
	}

}
