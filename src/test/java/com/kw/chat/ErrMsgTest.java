package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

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
		int[][] codes = {{-14, R.string.err_unknown_host}, {-15, R.string.err_io}, {-16, R.string.err_stream_3},
				{-17, R.string.err_connect_4}, {-31, R.string.err_auth_11}, {-13, R.string.err_nonetwork_13},
				{-6, R.string.err_string_6}, {-7, R.string.err_stream_thread_7}, {-8, R.string.err_conn_irc_8},
				{-20, R.string.err_save_file_20}, {99, R.string.err_nicktemp}, {-32, R.string.err_unsupported_cmd}};
		for (int[] c : codes) {
			new ErrMsg(a).showError(c[0]);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			String at = "code " + c[0];
			assertEquals(at, a.getString(c[1]), shadowOf(d).getMessage().toString());
			assertEquals(at, c[0] == 99 ? "Informacja" : "Błąd", shadowOf(d).getTitle().toString());
			assertEquals(at, View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
			assertEquals(at, c[0] == -15 || c[0] == -17 ? View.VISIBLE : View.GONE,
					d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
			d.dismiss();
		}
	}
}
