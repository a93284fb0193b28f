/*
 * Receives ChatikApi results by request id; ChatikApi calls it from onPostExecute, on the main
 * thread.
 */
package com.kw.chatik;

public interface Requestlistener {

	void onSuccess(int reqId, String response);
	void onError(int reqId, String errCode);
}
