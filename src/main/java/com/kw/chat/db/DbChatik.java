/*
 * Keeps a local SQLite store with two tables: nicki caches a nick's avatar URL and PNG image, and
 * ignory lists ignored nicks with the time they were added. The one instance is created through
 * getInstance(Context), which must run before the no-argument getInstance; both hand out the same
 * object, whose methods share a static database handle that each refreshes before use. add,
 * setAvatar and addIgnore delete any rows for the nick and insert a new one inside a transaction,
 * so they leave one row per nick. Errors are logged and swallowed, and the transaction then ends
 * without being marked successful, so its changes roll back.
 */
package com.kw.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.util.Log;

import com.kw.chat.ChatConst;
import com.kw.chat.entries.NickIgnore;
import com.kw.chat.entries.NickInfo;
import com.kw.chat.entries.NickItem;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DbChatik extends SQLiteOpenHelper {

    private static final String TAG = DbChatik.class.getSimpleName();

    //Database Version
    private static final int DB_VERSION = 1;

    //Database name
    private static final String DB_NAME = "chatiksql";

    private static final String TABLE_NICK = "nicki";
    private static final String TABLE_IGNORE = "ignory";
    private static final String DATE = "date";
    private static final String NICK = "nick";
    private static final String AVATAR_URL = "avatarurl";
    private static final String AVATAR_IMG = "avatarimg";
    private static final boolean D = false;
    /**
     * Process-wide singleton, created lazily under the class lock.
     */
    private static DbChatik sInstance;
    /**
     * Shared handle reassigned by every accessor method; close() closes it.
     */
    private static SQLiteDatabase db;


    public static synchronized DbChatik getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DbChatik(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Throws IllegalStateException until getInstance(Context) has created the instance.
     */
    public static synchronized DbChatik getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(DbChatik.class.getSimpleName() + " is not initialized, call " + "initializeInstance(..) method first.");
        }

        return sInstance;
    }


    private DbChatik(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
        // Opening here runs onCreate when the database does not yet exist, so both tables exist
        // before any query.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String strCreateTableNicki = "CREATE TABLE IF NOT EXISTS " + TABLE_NICK + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DATE + " VARCHAR, "
                + NICK + " VARCHAR, "
                + AVATAR_URL + " VARCHAR, "
                + AVATAR_IMG + " BLOB);";
        String strCreateTableIgnore = "CREATE TABLE IF NOT EXISTS " + TABLE_IGNORE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DATE + " VARCHAR, "
                + NICK + " VARCHAR );";

        db.execSQL(strCreateTableNicki);
        db.execSQL(strCreateTableIgnore);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops both tables, so cached avatars and the ignore list are lost and
        // recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NICK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IGNORE);
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        // Only the shared handle is closed; the singleton reference is kept.
        if (sInstance != null) {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void add(NickInfo nickInfo) {
        Time time = new Time();
        time.set(System.currentTimeMillis());
        // Only the day is stored here, while addIgnore also keeps hours, minutes and seconds.
        String data = time.format("%Y-%m-%d");
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first keeps a single cached row per nick; the new row stores only the small
            // avatar URL and leaves the image blob null.
            String sql = "DELETE FROM " + TABLE_NICK + " WHERE nick=? ;";
            db.execSQL(sql, new Object[]{String.valueOf(nickInfo.nick)});
            sql = "INSERT INTO " + TABLE_NICK + "(date,nick,avatarurl) VALUES (?,?,? );";
            db.execSQL(sql, new Object[]{data, String.valueOf(nickInfo.nick), String.valueOf(nickInfo.avatarUrlSmall)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "add: write error");
        } finally {
            db.endTransaction();
        }
    }


    public NickItem getNick(String nick) {
        NickItem ni = new NickItem();
        db = getReadableDatabase();
        db.beginTransaction();

        try {
            String whereClause = "nick=?;";
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NICK + " WHERE " + whereClause, new String[]{String.valueOf(nick)});
            // Only the first matching row is read; with no match the returned NickItem keeps its
            // default field values.
            if (cursor.moveToFirst()) {
                ni.name = cursor.getString(cursor.getColumnIndex(NICK));
                ni.avatarUrl = cursor.getString(cursor.getColumnIndex(AVATAR_URL));
                byte[] pomImage = cursor.getBlob(cursor.getColumnIndex(AVATAR_IMG));
                // A row saved by add has no blob, so avatarImg stays null until setAvatar stores
                // one.
                if (pomImage != null) {
                    ni.avatarImg = BitmapFactory.decodeByteArray(pomImage, 0, pomImage.length);
                } else {
                    ni.avatarImg = null;
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getNick: db error");
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return ni;
    }

    public void setAvatar(NickItem ni, Bitmap bitmap) {
        Time time = new Time();
        time.set(System.currentTimeMillis());
        String data = time.format("%Y-%m-%d");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is encoded as PNG into memory; the resulting bytes become the avatarimg blob
        // alongside the nick and URL.
        bitmap.compress(Bitmap.CompressFormat.PNG, ChatConst.KOMPRESJA, stream);
        try {
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] pomImage = stream.toByteArray(); //image blob
        ContentValues cv = new ContentValues();
        cv.put(DATE, data);
        cv.put(NICK, ni.name);
        cv.put(AVATAR_URL, ni.avatarUrl);
        cv.put(AVATAR_IMG, pomImage);
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Replaces any earlier row for the nick, including one written by add, with the full
            // entry.
            String sql = "DELETE FROM " + TABLE_NICK + " WHERE nick=? ;";
            db.execSQL(sql, new Object[]{String.valueOf(ni.name)});
            db.insert(TABLE_NICK, null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "setAvatar: zamknieta baza a wątek nie skończony");
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public NickIgnore addIgnore(String nick){
        Time time = new Time();
        time.set(System.currentTimeMillis());
        String data = time.format("%Y-%m-%d %H:%M:%S");
        // The returned entry carries the same timestamp that is written to the table, even if the
        // write fails.
        NickIgnore ni = new NickIgnore(nick, data);
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "DELETE FROM " + TABLE_IGNORE + " WHERE nick=? ;";
            // String.valueOf turns a null nick into the text "null", so such a call still writes a
            // row.
            db.execSQL(sql, new Object[]{String.valueOf(nick)});
            sql = "INSERT INTO " + TABLE_IGNORE + "(date,nick) VALUES (?,? );";
            db.execSQL(sql, new Object[]{data, String.valueOf(nick)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "addIgnore: error write");
        } finally {
            db.endTransaction();
        }
        return ni;
    }

    public void delIgnore(String nick){
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "DELETE FROM " + TABLE_IGNORE + " WHERE nick=? ;";
            db.execSQL(sql, new Object[]{String.valueOf(nick)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "delIgnore: error write");
        } finally {
            db.endTransaction();
        }
    }

    public Map<String, NickIgnore> getIgnoreList(){
        // Keyed by nick, so if the table held several rows for one nick the last one read wins; an
        // empty table gives an empty map.
        Map<String, NickIgnore> ignoreList = new HashMap<>();

        db = getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_IGNORE + " ;", null);
            if (cursor.moveToFirst()) {
                do {
                    String nick = cursor.getString(cursor.getColumnIndex(NICK));
                    String date = cursor.getString(cursor.getColumnIndex(DATE));
                    ignoreList.put(nick, new NickIgnore(nick,date));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "getIgnoreList: " + e.getMessage());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return ignoreList;
    }
}
