/*
 * Keeps one shared instance holding a Context so toasts can be shown through static calls.
 * showToast and showToastInfo do nothing until initialize has run, while showSnack uses the
 * context passed to it.
 */
package com.kw.chat.utils;

import android.content.Context;
import android.widget.Toast;

public class MsgUtils {
	private static MsgUtils instance = null;
	
	private Context context;

	public MsgUtils(Context context) {
		this.context = context;
	}

	public static void showSnack(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Only the first call stores a context; later calls keep the existing instance.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new MsgUtils(context);
		}
	}
	public static MsgUtils getInstance() {
		return instance;
	}

	public static void showToast(String tresc, int length ) {
		if (instance!=null) {
			MsgUtils.getInstance().pShowToast(tresc, length);
		}
	}
	private void pShowToast(String tresc, int length ) {
		if (context!=null) {
			Toast.makeText(context, tresc , length).show();
		}	
	}
	
	public static void showToastInfo(String arg, int resId) {
		if (instance!=null) {
			MsgUtils.getInstance().pShowToastInfo(arg, resId);
		}
	}

	private void pShowToastInfo(String arg, int resId) {
		
		Toast.makeText(context, arg + " " + context.getString(resId), Toast.LENGTH_SHORT).show();
	}

}
