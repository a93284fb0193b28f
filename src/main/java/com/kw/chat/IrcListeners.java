/*
 * Callback interfaces for channel info, mode and event updates, own nick info, channel listing and
 * onAjoin, plus a REGISTER_OK constant.
 */
package com.kw.chat;

import com.kw.chat.entries.ChanInfo;
import com.kw.chat.entries.NickInfo;

public class IrcListeners {

	public static final int REGISTER_OK = 1;

	public interface OnChanInfoListener {
		void onChanInfo(ChanInfo chanInfo);

		void onChanMode(ChanInfo chanInfo);

		void onEvent(int event);
	}

	public interface OnMyInfoListener {
		void onMyInfo(NickInfo info);
	}

	public interface OnListChannelsListener {
		void onList();
	}

	public interface OnAjoinListener {
		void onAjoin();
	}
}
