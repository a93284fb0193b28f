/*
 * Fills a ConfServ with the built-in server: name, host, port and password from ChatConst,
 * protocol Server.CHATIK, no SSL, index 0.
 */
package com.kw.chat;

import android.util.Log;

import com.kw.chatik.ConfServ;

class DefaultConfig extends ConfServ {
	private static final String TAG = DefaultConfig.class.getSimpleName();

	public DefaultConfig() {
		Log.d(TAG, "DefaultConfig: ");
		name = ChatConst.FAKE_URL;
		protocol = Server.CHATIK;
		address = ChatConst.URL_CHATIK;
		port = ChatConst.PORT_CHATIK;
		password = ChatConst.PASSWORD_CHATIK;
		ssl = false;
		indeks = 0;
	}
}
