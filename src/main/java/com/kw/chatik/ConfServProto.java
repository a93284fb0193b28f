/*
 * Mutable holder of server address, login and endpoint settings; strings start empty, the port at
 * 6667, and authType at 0, which AuthType names NONE.
 */
package com.kw.chatik;

public class ConfServProto {
	public String adres;
	public int port;
	public String fakeUrl;
	public int authType;

	public String ident;
	public String realname;
	public String serverLogin;
	public String serverPass;
	public String urlEmots;
	public String urlApi;

	public ConfServProto () {
		adres = "";
		port = 6667;
		fakeUrl = "";
		authType = 0;
		ident = "";
		realname = "";
		serverLogin = "";
		serverPass = "";
		urlEmots = "";
		urlApi = "";
	}
}
