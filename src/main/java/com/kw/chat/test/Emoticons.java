/*
 * Downloads an emoticon zip archive on a background AsyncTask, saves it as a temporary file in the
 * app directory and unpacks it into the emoticon directory, then reports the outcome on the UI
 * thread. The constructor must run first, since it copies ChatikService.appDir into the static
 * appDir and derives dstDir from it. downloadUrl and then unzip each return 0 or an error code,
 * and unzip runs only after a 0. onPostExecute treats a negative result as failure; otherwise it
 * enables emoticons in Prefs, adds a .nomedia file and posts a notification.
 */
package com.kw.chat.test;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.kw.chat.ChatConst;
import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.fragment.ChatikFragment;
import com.kw.chat.utils.Prefs;
import com.kw.utils.Errors;
import com.kw.utils.notification.Powiadomienia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

public class Emoticons {
	private void showSimpleMessage(String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private final static boolean D = false;
	private final static String TMP_FILE = "emots.zip";
	private static final int BUFFER = 2048;

	private final static String TAG = Emoticons.class.getSimpleName();
	private Context context;
	/**
	 * Static and shared by all instances. Each download() call replaces it with a fresh task,
	 * because an AsyncTask can be executed only once.
	 */
	private static DownloadTask downloadTask;

	/**
	 * Static and overwritten by each constructor. Paths are joined by plain concatenation, so the
	 * value must end with a separator for appDir + TMP_FILE to land inside the directory.
	 */
	private static String appDir = "";
	private String dstDir;
	private Powiadomienia alarmBar;

	public Emoticons(Context baseContext, Powiadomienia powiadomienia) {
		this.context = baseContext;
		alarmBar = powiadomienia;
		appDir = ChatikService.appDir;
		dstDir = appDir + ChatConst.DIR_EMOTS;
	}

	public void download() {
		downloadTask = new DownloadTask();
		showSimpleMessage(context.getString(R.string.tekst_startdownload));
		
		downloadTask.execute();

	}

	private class DownloadTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * urlEmots is used only when it is longer than 4 characters, so an empty or short value
		 * falls back to the built-in address. Any exception, including one from a close in
		 * downloadUrl, becomes ERR_DOWNLOAD.
		 */
		protected Integer doInBackground(String... url) {
			int err = 0;
			try {
				String urlArchive = "https://emots.example/d/emots.zip";
				if (ChatikService.currentConfig.urlEmots.length() > 4) {
					urlArchive = ChatikService.currentConfig.urlEmots;
				}
				err = downloadUrl(urlArchive);
				if (err == 0) {
					err = unzip(appDir + TMP_FILE, dstDir);
				}
			} catch (Exception e) {
				Log.e(TAG, "DownloadTask.doInBackground: wyjatek przy pobieraniu");
				err = Errors.ERR_DOWNLOAD;
				e.printStackTrace();
			}
			return err;
		}

		
		/**
		 * Runs on the UI thread. ChatikFragment.notifyEmots() is called after both the failure and
		 * the success branch.
		 */
		protected void onPostExecute(Integer result) {
			alarmBar.setPrefs(true, true, true);
			if (result < 0) {
				alarmBar.show(context.getString(R.string.title_enddownload),
						context.getString(R.string.app_name) + ": "
						+ context.getString(R.string.title_error),
						
						context.getString(
								R.string.message_err_emots));
			} else {
				Prefs.getInstance().setEmots(true);
				makeNomedia();
				alarmBar.show(context.getString(R.string.title_enddownload),
						context.getString(R.string.app_name) + ": "
						+ context.getString(R.string.title_enddownload), context
						.getString(R.string.message_pobrano_emots));
			}
			ChatikFragment.notifyEmots();
		}
	}

	/**
	 * Copies the response byte by byte into appDir + TMP_FILE, replacing any earlier copy.
	 * Exceptions before the finally block give ERR_DOWNLOAD, while an IOException from the closes
	 * in finally propagates to the caller.
	 */
	private int downloadUrl(String strUrl) throws IOException {
		int err = 0;
		InputStream iStream = null;
		OutputStream oStream = null;
		
		try {

			URL url = new URL(strUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// These static setters affect every HttpURLConnection opened later in the process, not
			// only this one.
			HttpURLConnection.setFollowRedirects(true);
			HttpsURLConnection.setFollowRedirects(true);
			urlConnection.connect();
			urlConnection.setInstanceFollowRedirects(true);

			
			iStream = urlConnection.getInputStream();

			File plik = new File(appDir+TMP_FILE);
			oStream = new BufferedOutputStream(new FileOutputStream(plik));
			int b;
			while( (b = iStream.read()) != -1){
				oStream.write(b);

			}
			
			oStream.flush();
			oStream.close();
			

			iStream.close();


		} catch (Exception e) {
			err = Errors.ERR_DOWNLOAD;
			Log.e(TAG, "Exception while downloading url" + e.toString());
			e.printStackTrace();
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (oStream != null) {
				oStream.close();
			}
		}
		return err;
	}

	/**
	 * Returns 0, or ERR_UNZIP if any step throws, and files already written stay in place. gdzie
	 * is created with mkdir rather than mkdirs, so its parent must already exist.
	 */
	private int unzip(String co, String gdzie) {
		int err = 0;
		
		File sourceZipFile = new File(co);
		File unzipDestinationDirectory = new File(gdzie);
		ZipFile zipFile = null;
		
		try {
			if (!unzipDestinationDirectory.exists()){
				unzipDestinationDirectory.mkdir();
			}
			
			zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
			
			Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

			while (zipFileEntries.hasMoreElements()){
				ZipEntry entry = zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				
				// An entry such as ../x.gif resolves outside gdzie and is skipped. The appended
				// separator keeps a sibling directory whose name merely starts with gdzie's name
				// from passing the prefix test.
				File destFile = new File(unzipDestinationDirectory, currentEntry);
				// pomijamy wpisy spoza katalogu docelowego
				if (!destFile.getCanonicalPath().startsWith(
						unzipDestinationDirectory.getCanonicalPath() + File.separator)) {
					continue;
				}
	
				File destinationParent = destFile.getParentFile();

				// Parent folders are created for every entry, so nested files can be written even
				// when the archive has no directory entries. Directory entries themselves write
				// nothing.
				destinationParent.mkdirs();
				if (!entry.isDirectory()){

					BufferedInputStream is = new BufferedInputStream(zipFile
							.getInputStream(entry));
					int currentByte;
					byte data[] = new byte[BUFFER];
					FileOutputStream foszip = new FileOutputStream(destFile);
					BufferedOutputStream dest = new BufferedOutputStream(foszip,
							BUFFER);
				
					while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					is.close();
				}
				
			}
			zipFile.close();
		} catch (Exception e) {
			err = Errors.ERR_UNZIP;
			Log.e(TAG, "unzip: Blad rozpakowania " + e.toString());
			e.printStackTrace();
			try {
				if (zipFile != null) zipFile.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return err;
	}
	
	/**
	 * The empty .nomedia file keeps the Android media scanner out of the emoticon folder. If the
	 * file already exists, createNewFile just returns false.
	 */
	private void makeNomedia() {
		
		File plik = new File(dstDir,".nomedia");
		try {
			plik.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "makeNomedia: ");
			e.printStackTrace();
		}
		
	}
}
