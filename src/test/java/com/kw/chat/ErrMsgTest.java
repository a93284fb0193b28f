/*
 * Checks ErrMsg's dialog for each pair of error code and expected string resource. The message
 * must match the code's string. The title must read information for the temporary-nick code and
 * error for every other code. The neutral button must always be visible, and the positive
 * reconnect button only for the network I/O and not-connected codes.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.kw.utils.Errors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrMsgTest {

	@Test
	public void eachCodeShowsItsMessageAndOnlyConnectionErrorsOfferReconnect() {
		Activity a = Robolectric.setupActivity(Activity.class);
		// Codes -6 and -7 appear as plain numbers because no Errors constant is used for them
		// here.
		int[][] codes = {{Errors.ERR_UNKNOWN_HOST, R.string.err_unknown_host}, {Errors.ERR_IO_NET, R.string.err_io},
				{Errors.ERR_GETSTREAM, R.string.err_stream_3}, {Errors.ERR_NOTCONN, R.string.err_connect_4},
				{Errors.ERR_UOKEY, R.string.err_auth_11}, {Errors.ERR_NO_NETWORK, R.string.err_nonetwork_13},
				{-6, R.string.err_string_6}, {-7, R.string.err_stream_thread_7},
				{Errors.ERR_CONN_IRC, R.string.err_conn_irc_8}, {Errors.ERR_IO_FILE, R.string.err_save_file_20},
				{Errors.ERR_NICK_TEMP, R.string.err_nicktemp}, {Errors.UNSUPPORTED_COMMAND, R.string.err_unsupported_cmd}};
		for (int[] c : codes) {
			// A new ErrMsg is built for every code, and the latest dialog is read right after it
			// is shown; each dialog is dismissed before the next code.
			new ErrMsg(a).showError(c[0]);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			String at = "code " + c[0];
			assertEquals(at, a.getString(c[1]), shadowOf(d).getMessage().toString());
			assertEquals(at, c[0] == Errors.ERR_NICK_TEMP ? "Informacja" : "Błąd", shadowOf(d).getTitle().toString());
			assertEquals(at, View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
			assertEquals(at, c[0] == Errors.ERR_IO_NET || c[0] == Errors.ERR_NOTCONN ? View.VISIBLE : View.GONE,
					d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
			d.dismiss();
		}
	}
}
