/*
 * Turns integer error codes into localized messages and shows them in AlertDialogs. The
 * constructor fills a code-to-text table from string resources, and get looks up a code. The
 * showError overloads build a dialog through createAdError, adding a reconnect button for
 * connection and network I/O errors, then show it. adError and context are shared fields that each
 * call overwrites, and the button handlers read context when clicked. The two login-error methods
 * build their own dialogs.
 */
package com.kw.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.LoginActivity;
import com.kw.utils.Errors;

import java.util.Hashtable;

public class ErrMsg {
	private static final String TAG = ErrMsg.class.getSimpleName();
	/**
	 * Filled only in the constructor; a code that was never put returns null.
	 */
	private Hashtable<Integer, String> errNo;
	private AlertDialog adError;
	private Context context;


	/**
	 * Each message is read from resources here, so baseContext must be non-null. If two keys are
	 * equal, the later put overwrites the earlier text.
	 */
	public ErrMsg(Context baseContext) {
		errNo = new Hashtable<Integer, String>();

		context = baseContext;
		errNo.put(Errors.ERR_UNKNOWN_HOST, context.getString(R.string.err_unknown_host));
		errNo.put(Errors.ERR_IO_NET, context.getString(R.string.err_io));
		errNo.put(Errors.ERR_GETSTREAM, context.getString(R.string.err_stream_3));
		errNo.put(Errors.ERR_NOTCONN, context.getString(R.string.err_connect_4));
		errNo.put(Errors.ERR_UOKEY, context.getString(R.string.err_auth_11));
		errNo.put(Errors.ERR_NO_NETWORK, context.getString(R.string.err_nonetwork_13));
		errNo.put(-6, context.getString(R.string.err_string_6));
		errNo.put(-7, context.getString(R.string.err_stream_thread_7));
		errNo.put(Errors.ERR_CONN_IRC, context.getString(R.string.err_conn_irc_8));
		errNo.put(Errors.ERR_IO_FILE, context.getString(R.string.err_save_file_20));
		errNo.put(Errors.ERR_NICK_TEMP, context.getString(R.string.err_nicktemp));
		errNo.put(Errors.UNSUPPORTED_COMMAND, context.getString(R.string.err_unsupported_cmd));


	}

	/**
	 * Any code passed to the show methods must be in the table, because they call replaceAll on
	 * this result.
	 */
	public String get(Integer numer) {
		return errNo.get(numer);
	}

    /**
     * Builds the dialog into adError without showing it. ERR_NICK_TEMP gets an info title, and
     * every other code gets an error title.
     */
    private void createAdError(Integer lastErrNumber, boolean btnReconnect) {
        adError = new AlertDialog.Builder(context).create();
        if (lastErrNumber != Errors.ERR_NICK_TEMP)
            adError.setTitle(context.getString(R.string.title_error));
        else
            adError.setTitle(context.getString(R.string.title_dialog_info));
		// The "chatikmail" token becomes a mailto link, and newlines become <br/>, because
		// Html.fromHtml would otherwise treat them as plain whitespace.
		String mesg = get(lastErrNumber)
				.replaceAll("chatikmail", "<a href=\"mailto:support@mail.example\">support@mail.example</a>")
				.replaceAll("\n", "<br/>");

		adError.setMessage(Html.fromHtml(mesg));
		// The empty handler is enough, because pressing any AlertDialog button dismisses it.
		adError.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.btn_ok),
		                  new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  //nie trzeba nic robić, i tak wychodzi z dialogu
			                  }
		                  });

        // The reconnect button opens LoginActivity through whatever context is stored when it is
        // clicked.
        if (btnReconnect)
            adError.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.btn_reconnect),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, LoginActivity.class));
                        }
                    });
    }

	public void showError(Integer lastErrNumber) {
        // A null context is only logged, and execution continues into createAdError.
        if (context == null) {
            Log.e(TAG, "showError: context NULL");
        }
        // Only ERR_NOTCONN and ERR_IO_NET offer reconnect; e.g. ERR_UOKEY shows OK alone.
        if (lastErrNumber == Errors.ERR_NOTCONN || lastErrNumber == Errors.ERR_IO_NET) {
            createAdError(lastErrNumber, true);
        } else
            createAdError(lastErrNumber, false);
        adError.show();
    }

    public void showError(int lastErrNumber, Context context) {

        // Replaces the stored context for this call and every later one, including clicks on
        // buttons built earlier.
        this.context = context;
        if (context == null) {
            Log.e(TAG, "showError: context NULL");
        }
        if (lastErrNumber == Errors.ERR_NOTCONN || lastErrNumber == Errors.ERR_IO_NET) {
            createAdError(lastErrNumber, true);
        } else
            createAdError(lastErrNumber, false);
        adError.show();

    }

	/**
	 * The positive button opens a mail chooser whose body is ChatikService.raportLogin, read at
	 * click time rather than when the dialog is built.
	 */
	public void showLoginErrorOld(Integer lastErrNumber) {
		adError = new AlertDialog.Builder(context).create();
		adError.setTitle(context.getString(R.string.title_error));
		String mesg = get(lastErrNumber)
				.replaceAll("chatikmail", "<a href=\"mailto:support@mail.example\">support@mail.example</a>")
				.replaceAll("\n", "<br/>");

		adError.setMessage(Html.fromHtml(mesg));
		adError.setButton(AlertDialog.BUTTON_NEGATIVE, "Zamknij",
		                  new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  //nie trzeba nic robić, i tak wychodzi z dialogu
			                  }
		                  });

		adError.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.btn_send_raport),
		                  new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  Intent emailIntent = new Intent(Intent.ACTION_SEND);
				                  emailIntent.setType("plain/text");
				                  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				                  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Raport bledu logowania");
				                  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ChatikService.raportLogin);
				                  context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			                  }
		                  });

		adError.show();
	}

	/**
	 * Does not use the code table: it shows a fixed message, and OK restarts ChatikPageActivity.
	 */
	public void showLoginError() {
		adError = new AlertDialog.Builder(context).create();
		adError.setTitle(context.getString(R.string.title_error));
		String mesg = "Nie udało się połączyć z serwerem. <br> Zaktualizuj " +
				"Chatika do wersji z obsługą nowych serwerów.";

		adError.setMessage(Html.fromHtml(mesg));
		adError.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.btn_ok),
		                  new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  Intent intent = new Intent(context, ChatikPageActivity.class);
				                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                  // CLEAR_TASK takes effect only together with NEW_TASK, and
				                  // together they clear the existing task before the activity
				                  // starts.
				                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                  context.startActivity(intent);
			                  }
		                  });

		adError.show();
	}
}
