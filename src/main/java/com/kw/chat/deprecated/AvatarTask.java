/*
 * Downloads missing avatar bitmaps in the background for the nicks of the channel currently shown
 * on the selected server. doInBackground walks that channel's nick list in order and calls
 * downloadUrl for one image at a time. Each bitmap is stored through DbChatik and cached on its
 * NickItem in the shared ChatikService server state. onCancelled clears the running flag so the
 * loop stops after the nick it is on, and the task's own result is null.
 */
package com.kw.chat.deprecated;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.kw.chat.ChatikService;
import com.kw.chat.Server;
import com.kw.chat.db.DbChatik;
import com.kw.chat.entries.NickItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AvatarTask extends AsyncTask<String, Integer, Bitmap> {
    private static final String TAG = "AvatarTask";
    private static final boolean D = true;
    private Bitmap bitmap;
    /**
     * Set false by onCancelled and checked once per nick, so a cancel takes effect only after the
     * current download has finished.
     */
    private boolean running = true;

    @Override
    protected void onCancelled() {
        Log.i(TAG, "onCancelled:");
        running = false;

        super.onCancelled();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        if (D) Log.i(TAG, "doInBackground()");
        // The channel is taken from the static server list and its currentDialog when the
        // background work starts, so the task follows whatever dialog is current at that moment.
        Server server = ChatikService.servers.get(ChatikService.serverIdx);
        String currentDialog = server.currentDialog;
        int idxroom = server.getIndeks(currentDialog);
        for (int i = 0; i < server.channels.get(idxroom).nicks.size(); i++) {
            NickItem nick = server.channels.get(idxroom).nicks
                    .get(i);
            // Nicks starting with '~' are skipped. Others get an avatar only when the URL is
            // longer than five characters and no bitmap is cached yet, so running the task again
            // downloads nothing for nicks already done.
            if (nick.name.charAt(0) != '~') {
                //if param nie ~ moze byc obrazek
                if (nick.avatarUrl.length() > 5 && nick.avatarImg == null) {
                    try {
                        bitmap = downloadUrl(nick.avatarUrl);
                        DbChatik db = DbChatik
                                .getInstance(ChatikService.getChatikContext());
                        db.setAvatar(nick, bitmap);
                        nick.avatarImg = bitmap;
                        server.channels.get(idxroom).nicks.set(i, nick);
                    } catch (Exception e) {
                        // A failure for one nick, such as a bad URL or a database error, is logged
                        // and the loop goes on with the next nick.
                        if (D) e.printStackTrace();
                    }
                }
            }
            if (!running) {
                Log.e(TAG, "doInBackground: przerwany wątek pobierania avatarów");
                break;
            }
        }
        if (D) Log.i(TAG, "doInBackground: komuniakt z watku do handlera do fragmentu");
        // The result is always null; callers see the outcome only through the updated
        // NickItem.avatarImg fields and the database.
        return null;
    }

    // pobiera jeden obrazek na raz
    // Given a string representation of a URL, sets up a connection and decodes
    // the input stream into a bitmap.
    private Bitmap downloadUrl(String strUrl) {
        if (D) Log.d(TAG, "downloadUrl() url=" + strUrl);
        Bitmap bitmap = null;
        InputStream iStream = null;

        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            // Will download data here..
            iStream = urlConnection.getInputStream();
            // decodeStream yields null when the data is not a decodable image, and any exception
            // also leaves bitmap null, so the caller receives null in both cases.
            bitmap = BitmapFactory.decodeStream(iStream);

        } catch (Exception e) {
            if (D) Log.e(TAG, "Exception while downloading url" + e.getMessage());
            if (D) e.printStackTrace();
        } finally {
            // The stream is closed in finally whether decoding worked or not; a failure while
            // closing is only logged.
            try {
                if (iStream != null) {
                    iStream.close();
                }
            } catch (Exception e) {
                if (D) e.printStackTrace();
            }
        }
        return bitmap;
    }

}
