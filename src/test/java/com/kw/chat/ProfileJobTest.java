package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.OwnInfoActivity;
import com.kw.chat.activity.RegisterActivity;
import com.kw.chat.fragment.ListChatsFragment;
import com.kw.chat.utils.Prefs;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

/** The own profile and its avatar, nick registration, and the registration form's input checks. */
public class ProfileJobTest extends AppTest {

	@Test
	public void ownProfileSavesEditedFieldsAndUploadsThenDeletesTheAvatar() throws Exception {
		String me = newNick("profil");
		net.registerNick(me, "haslo1");
		try (IrcPeer ns = new IrcPeer(net.ircPort, newNick("drugi"))) {
			// the same account in another session stores a city and a birth date
			ns.send("PRIVMSG NickServ :IDENTIFY " + me + " haslo1");
			ns.send("PRIVMSG NickServ :SET city Gdynia");
			ns.send("PRIVMSG NickServ :SET birthdate 01.02.1990");
			ns.await("birthdate", "changed");
			ChatikPageActivity main = login(me, "haslo1");
			waitFor("identified", () -> ChatikService.nickRegistered);
			shadowOf(main).clickMenuItem(R.id.action_myinfo);
			OwnInfoActivity own = hostActivity(OwnInfoActivity.class);
			// the avatar is the last field of NickServ INFO
			waitFor("profile loaded", () -> text(own, R.id.edWizLoc).equals("Gdynia") && ChatikService.myInfo.avatarUrl.length() > 0);
			((EditText) own.findViewById(R.id.edWizLoc)).setText("Sopot");
			click(own, R.id.fabWizSave);

			// the gallery hands back a photo; the screen shows its square crop and sends it on "Send"
			pickFromGallery(own, photo(1200, 900));
			assertEquals(View.VISIBLE, own.findViewById(R.id.llAvatarBig).getVisibility());
			click(own, R.id.btnSend);
			waitFor("avatar set", () -> lines(0).contains("avatar\u0002 changed"));
			assertEquals(View.GONE, own.findViewById(R.id.llAvatarBig).getVisibility());

			ns.send("PRIVMSG NickServ :INFO " + me);
			ns.await("city: Sopot");
			ns.await("birthdate: 01.02.1990");
			String avatar = ns.await("avatar: ");
			BufferedImage sent = ImageIO.read(new URL(avatar.substring(avatar.indexOf("avatar: ") + 8)));
			assertEquals(640, sent.getWidth());

			click(own, R.id.btnWizAvatar);
			pick(own, R.string.menu_delete_photo);
			waitFor("avatar deleted", () -> lines(0).contains("avatar\u0002 unset"));
			ImageView iv = own.findViewById(R.id.ivWiz);
			assertEquals(R.drawable.ic_aparat, shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes and draws as a device does
	public void avatarPickWithoutAFileAndAFailedUploadKeepTheAvatarAndASquarePhotoBecomesIt() throws Exception {
		String me = newNick("kwadrat");
		net.registerNick(me, "haslo1");
		ChatikPageActivity main = login(me, "haslo1");
		waitFor("identified", () -> ChatikService.nickRegistered);
		shadowOf(main).clickMenuItem(R.id.action_myinfo);
		OwnInfoActivity own = hostActivity(OwnInfoActivity.class);
		ImageView avatar = own.findViewById(R.id.ivWiz);
		// an item the gallery no longer holds: nothing to crop
		pickFromGallery(own, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "987654"));
		assertEquals(View.GONE, own.findViewById(R.id.llAvatarBig).getVisibility());

		Uri square = photo(900, 900);
		pickFromGallery(own, square);
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("chatik.fotoapi", "http://127.0.0.1:" + s.getLocalPort() + "/lapi.php"); // closed once s is
		}
		click(own, R.id.btnSend);
		waitFor("upload failed", () -> own.findViewById(R.id.llAvatarBig).getVisibility() == View.GONE);
		assertFalse("the unsent photo is not shown as the avatar", shownWidth(avatar) == 640);

		System.setProperty("chatik.fotoapi", net.fotoApiUrl);
		pickFromGallery(own, square);
		click(own, R.id.btnSend);
		waitFor("avatar set", () -> lines(0).contains("avatar\u0002 changed") && own.findViewById(R.id.llAvatarBig).getVisibility() == View.GONE);
		assertEquals(640, shownWidth(avatar));
	}

	@Test
	public void registerFromTheChatsListSendsNickServRegisterAndTheReport() throws Exception {
		String me = newNick("nowy");
		ChatikPageActivity main = login(me, "haslo1"); // not registered yet: the IDENTIFY is refused
		ListView chats = fragment(main, ListChatsFragment.class).getListView();
		View register = null;
		for (int i = 0; i < chats.getCount() && register == null; i++) {
			View b = chats.getAdapter().getView(i, null, chats).findViewById(R.id.btnChatsRegister);
			if (b.getVisibility() == View.VISIBLE) register = b;
		}
		assertNotNull("register button", register);
		register.performClick();
		RegisterActivity form = hostActivity(RegisterActivity.class);
		fill(form, "nowy@poczta.pl", "haslo12", "haslo12");
		assertTrue(form.isFinishing());
		waitFor("registered", () -> app.getString(R.string.register_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ChatikService.nickRegistered);
		waitFor("report", () -> {
			for (Map<String, String> r : net.reports)
				if (me.equals(r.get("n")) && "nowy@poczta.pl".equals(r.get("d")) && "1".equals(r.get("t")))
					return Prefs.getInstance().getCId().equals(r.get("i")) && r.get("i").length() > 1;
			return false;
		});
	}

	@Test
	public void registerFormRejectsBadEmailAndDifferentShortOrSpacedPasswords() throws Exception {
		launch();
		RegisterActivity form = show(RegisterActivity.class, new Intent(app, RegisterActivity.class));
		String[][] cases = {{"a@b.pl", "haslo1", "haslo1"}, {"ala@poczta.pl", "haslo1", "haslo2"},
				{"ala@poczta.pl", "has", "has"}, {"ala@poczta.pl", "has lo1", "has lo1"}};
		int[] errors = {R.string.err_register_email, R.string.err_register_password, R.string.err_register_password_less,
				R.string.err_register_password_less};
		for (int i = 0; i < cases.length; i++) {
			fill(form, cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(app.getString(errors[i]), text(form, R.id.tvError));
		}
		assertFalse(form.isFinishing());
		for (Map<String, String> r : net.reports) assertFalse("ala@poczta.pl".equals(r.get("d")));
	}

	/** A photo of that size in the gallery. */
	private Uri photo(int w, int h) throws Exception {
		ContentValues media = new ContentValues();
		media.put(MediaStore.Images.Media.DISPLAY_NAME, "zdjecie" + w + "x" + h + ".jpg");
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
		Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		c.moveToFirst();
		File photo = new File(c.getString(0));
		c.close();
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		return uri;
	}

	/** Change avatar → Gallery; the gallery hands back uri. */
	private void pickFromGallery(OwnInfoActivity own, Uri uri) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		click(own, R.id.btnWizAvatar);
		pick(own, R.string.menu_photo_gallery);
		Intent chooser = shadowOf(own).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(own).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static int shownWidth(ImageView iv) {
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static void fill(RegisterActivity form, String email, String pass1, String pass2) {
		((EditText) form.findViewById(R.id.editEmail)).setText(email);
		((EditText) form.findViewById(R.id.edRegPasswd)).setText(pass1);
		((EditText) form.findViewById(R.id.edRegPasswd2)).setText(pass2);
		click(form, R.id.button1);
	}
}
