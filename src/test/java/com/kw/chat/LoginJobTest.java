/*
 * Covers login from app start. Launching opens the main activity, starts the service and shows
 * LoginActivity with the server's message of the day. Tests log in with temporary, registered and
 * Polish-letter nicks, and check the key request and the password prompts. Failure tests cover no
 * active network, a refused port, and the form being destroyed mid-login. The outcome is read from
 * the service's static fields: isRun, currentNick, nickRegistered, loginListener, servers and
 * listConfig.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

public class LoginJobTest extends AppTest {

	@Test
	public void startShowsTheLoginFormWithTheMessageOfTheDay() throws Exception {
		Activity main = launch();
		assertTrue(main instanceof ChatikPageActivity);
		assertTrue(ChatikService.isRun);
		LoginActivity login = hostActivity(LoginActivity.class);
		waitFor("motd", () -> text(login, R.id.tvInfo).contains("Witaj na czacie"));
	}

	@Test
	public void temporaryNickLogsInToTheChatServer() throws Exception {
		launch();
		LoginActivity login = hostActivity(LoginActivity.class);
		// The button stays disabled until the config has loaded, so the form is filled only after
		// that.
		waitFor("login enabled", () -> login.findViewById(R.id.btnLogin).isEnabled());
		String nick = newNick("gosc");
		((EditText) login.findViewById(R.id.edNick)).setText(nick);
		((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
		click(login, R.id.btnLogin);
		waitFor("login", login::isFinishing);
		// The ticked checkbox makes the nick temporary, and the service then holds it with a
		// leading '~'.
		assertEquals("~" + nick, ChatikService.currentNick);
	}

	@Test
	public void nickWithPolishLettersReachesTheKeyRequestWhole() throws Exception {
		String nick = newNick("Żółw");
		login(nick, null);
		boolean sent = false;
		// net.keys holds the parameters of each key request the test server got. The nick must
		// arrive whole under n, Polish letters included.
		for (Map<String, String> k : net.keys) sent |= nick.equals(k.get("n"));
		assertTrue("getKey with n=" + nick, sent);
	}

	@Test
	public void leavingTheFormBeforeTheLoginEndsKeepsTheLogin() throws Exception {
		launch();
		// Building the form from the next started intent keeps its controller, so the test can
		// pause, stop and destroy it right after the click.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		LoginActivity login = c.get();
		waitFor("login enabled", () -> login.findViewById(R.id.btnLogin).isEnabled());
		String nick = newNick("wyszedl");
		((EditText) login.findViewById(R.id.edNick)).setText(nick);
		((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
		click(login, R.id.btnLogin);
		c.pause().stop().destroy();
		// A null loginListener marks the end of the login; the nick check then shows it succeeded
		// with the form already gone.
		waitFor("login", () -> ChatikService.loginListener == null);
		assertEquals("~" + nick, ChatikService.currentNick);
	}

	@Test
	public void registeredNickLogsInAndIdentifiesWithItsPassword() throws Exception {
		String nick = newNick("Stala");
		net.registerNick(nick, "tajne1");
		login(nick, "tajne1");
		waitFor("identified", () -> ChatikService.nickRegistered);
		assertEquals(nick, ChatikService.currentNick);
		assertNull("no password prompt", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void registeredNickWithoutPasswordIsAskedForItUntilItIsRight() throws Exception {
		String nick = newNick("Pytany");
		net.registerNick(nick, "dobre1");
		login(nick, "");
		waitFor("password prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("irc-one.example: Podaj hasło dla nicka " + nick, shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText("zle");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong password brings a new dialog object with the retry title, so the wait compares
		// identity with the first one.
		waitFor("asked again", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("irc-one.example: Błędne hasło, spróbuj ponownie", shadowOf(again).getTitle().toString());
		assertFalse(ChatikService.nickRegistered);
		((EditText) shadowOf(again).getView()).setText("dobre1");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("identified", () -> ChatikService.nickRegistered);
		// The right password leaves the prompt closed once the nick is identified.
		assertFalse(again.isShowing());
	}

	@Test
	public void noNetworkShowsItsErrorAndDoesNotConnect() throws Exception {
		launch();
		LoginActivity login = hostActivity(LoginActivity.class);
		waitFor("login enabled", () -> login.findViewById(R.id.btnLogin).isEnabled());
		// A null active network counts as offline: no server entry is created and the form stays
		// open.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(login, R.id.btnLogin);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Brak połączenia z internetem.", shadowOf(d).getMessage().toString());
		assertTrue(ChatikService.servers.isEmpty());
		assertFalse(login.isFinishing());
	}

	@Test
	public void refusedConnectionShowsTheLoginErrorAndEnablesLoginAgain() throws Exception {
		launch();
		LoginActivity login = hostActivity(LoginActivity.class);
		waitFor("config", () -> login.findViewById(R.id.btnLogin).isEnabled());
		// Binding port 0 picks a free loopback port, which is no longer bound once the try block
		// closes the socket.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ChatikService.listConfig.get(0).port = s.getLocalPort(); // zamkniety port: polaczenie odrzucone
		}
		((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
		click(login, R.id.btnLogin);
		waitFor("login error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Błąd", shadowOf(d).getTitle().toString());
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Nie udało się połączyć z serwerem."));
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		assertFalse(login.isFinishing());
		// The error dialog's negative button starts ChatikPageActivity, as the last assertion
		// checks.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(ChatikPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationInfoLinkOpensTheInfoAndBackReturnsToTheForm() throws Exception {
		launch();
		LoginActivity login = hostActivity(LoginActivity.class);
		click(login, R.id.tvLoginInfo);
		assertTrue(text(login, R.id.tvLoginInfoText).contains("Zarejestruj nick"));
		// The info view replaces the form, so edNick is absent while it shows; the back button
		// brings the form back.
		assertNull(login.findViewById(R.id.edNick));
		click(login, R.id.btnLoginInfoBack);
		assertNull(login.findViewById(R.id.tvLoginInfoText));
		assertTrue(login.findViewById(R.id.edNick).isShown());
	}
}
