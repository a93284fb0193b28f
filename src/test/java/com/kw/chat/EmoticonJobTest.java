/*
 * Follows an emoticon from download to display. The menu item opens an info dialog, and its
 * positive button leads to a storage permission request. Granting the permission starts the
 * download, whose end shows as a notification. The picker grid then puts the emoticon's shortcut
 * into the send field, and sending turns it into the server code. The app's own line in the chat
 * list then carries an ImageSpan for the downloaded file.
 */
package com.kw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.fragment.ChatikFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The emoticon pack from the config's urlEmots, the picker, the code sent and the image in the chat. */
public class EmoticonJobTest extends AppTest {

	@Test
	public void downloadedEmoticonGoesFromThePickerToTheServerAndShowsAsAnImage() throws Exception {
		String room = "#" + newNick("emotki");
		ChatikPageActivity main = login(newNick("emotki"), null);
		join(main, room, room);
		try (IrcPeer p = peer(room)) {
			shadowOf(main).clickMenuItem(R.id.action_getemoticons);
			AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.title_getemoticons), shadowOf(info).getTitle().toString());
			info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// the system asks for storage; the user allows it
			ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
			// Robolectric never answers a permission request, so the permissions are granted on
			// the app shadow and the activity's callback is called by hand, with GRANTED for both
			// requested permissions.
			shadowOf(app).grantPermissions(ask.requestedPermissions);
			main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
					new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
			assertEquals(main.getString(R.string.tekst_startdownload), ShadowToast.getTextOfLatestToast());
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			String done = main.getString(R.string.message_pobrano_emots);
			// The download finishes asynchronously; the notification carrying the done text is the
			// only signal that it ended.
			waitFor("download notification", () -> {
				for (Notification n : shadowOf(nm).getAllNotifications())
					if (done.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) return true;
				return false;
			});

			click(main, R.id.btnEmots);
			GridView buzki = ChatikPageActivity.adListEmots.findViewById(R.id.gvEmots1);
			assertTrue(ChatikPageActivity.adListEmots.isShowing());
			int pos = -1;
			// Looks up the grid position of usmiech.gif. pos stays -1 if the pack lacks the file,
			// and the click below then fails.
			for (int i = 0; i < buzki.getCount(); i++) if ("usmiech.gif".equals(buzki.getItemAtPosition(i))) pos = i;
			buzki.performItemClick(buzki.getAdapter().getView(pos, null, buzki), pos, pos);
			idle();
			// The picker writes the "//usmiech" shortcut into the field, and sending maps it to
			// the "%Iusmiech%" code on the wire.
			assertEquals("//usmiech", ChatikFragment.editSend.getText().toString());
			click(main, R.id.btnSend);
			p.await("PRIVMSG " + room + " :%Iusmiech%");

			ListView chat = main.findViewById(R.id.lvChat);
			ListAdapter lines = chat.getAdapter();
			// The user's own line is the last adapter item; a fresh view is built for it to read
			// its spans.
			TextView own = lines.getView(lines.getCount() - 1, null, chat).findViewById(R.id.textView1);
			ImageSpan[] img = ((Spanned) own.getText()).getSpans(0, own.length(), ImageSpan.class);
			assertEquals(1, img.length);
			assertTrue(img[0].getSource(), img[0].getSource().endsWith("em/emoticons/Buzki/usmiech.gif"));
			// A positive bounds width shows that the image file was actually loaded into the
			// drawable.
			assertTrue(img[0].getDrawable().getBounds().width() > 0);
		}
	}
}
