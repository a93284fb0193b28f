package com.kw.chat.entries;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.kw.utils.Errors;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Single chat room information holder
 *
 * 
 */
public class TPokoj {
	private static final String TAG = TPokoj.class.getSimpleName(); 
	private static final boolean D = false;
	
	public String alias="";
	public String name="";
	public String description="";
	public ArrayList<LineItem> lines = new ArrayList<LineItem>();
	public ArrayList<NickItem> nicks = new ArrayList<NickItem>();
	public Integer status=0;
	
	public TPokoj(String channelName){
		this.name = channelName;
		this.alias = channelName;
	}
	
	public TPokoj(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	/**
	 * alias stays empty with this constructor.
	 */
	public TPokoj() {
		this.name = "";
	}

	public TPokoj(String name, String alias, int status) {
		this.name = name;
		this.alias = alias;
		this.status = status;
	}
	/**
	 * Check if message with this id is present
	 * @param id
	 * @return true if is, false otherwise
	 */
	public boolean containsId(String id) {
		boolean wynik = false;
		boolean znaleziono =false;
		// Stops at the first match; ids compare case-sensitively, while nicks compare ignoring
		// case.
		for(int i=0; i<lines.size() && !znaleziono; ++i) {
			LineItem linia = lines.get(i);
			if(linia.id.equals(id)) {
				wynik = true;
				znaleziono = true;
			}
		}
		return wynik;
	}

	/**
	 * find nick and delete it
	 * @param nick nick to delete from room user list
	 */
	public void delNick(String nick) {
		boolean znaleziono =false;
		// Removes only the first case-insensitive match. The loop stops right after remove, so the
		// index shift does not matter.
		for(int i=0; i<nicks.size() && !znaleziono; ++i) {
			NickItem nik = nicks.get(i);
			if(nik.name.equalsIgnoreCase(nick)) {
				nicks.remove(i);
				znaleziono = true;
			}			
		}
	}
	
	public void setNickMode(String nick, int mode) {
		boolean znaleziono =false;
		for(int i=0; i<nicks.size() && !znaleziono; ++i) {
			NickItem nik = nicks.get(i);
			if(nik.name.equalsIgnoreCase(nick)) {
				nik.mode = mode;
				// set stores the same object back, so the change is already visible through nik.
				nicks.set(i, nik);
				znaleziono = true;
			}			
		}
	}
	
	public void setNickStatus(String nickName, int status){
		boolean znaleziono = false;
		for(int i=0; i<nicks.size() && !znaleziono; ++i) {
			NickItem nik = nicks.get(i);
			if(nik.name.equalsIgnoreCase(nickName)) {
				nik.status = status;
				nicks.set(i, nik);
				znaleziono = true;
			}			
		}
	}

	/**
	 * save all messages in the room to file
	 * @return 0 on success, -20 on write error
	 */
	@SuppressLint("SimpleDateFormat") public int toFile() {
		String path = Environment.getExternalStorageDirectory() + "/Chatik/";
		// Create a date string to use as part of a filename.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
	    // The '#' is dropped from the alias and a 12-digit yyMMddHHmmss stamp follows, so "#main"
	    // gives "main" plus 12 digits plus ".htm". Two saves in the same second reuse the name,
	    // and FileWriter overwrites the first file.
	    String fileName = alias.replace("#","") +
	    		sdf.format(new Date()) + ".htm";
	    // Create the parent directories if they do not exist.
	    File file = new File(path + fileName);
	    File parent_dir = file.getParentFile();
	    // If the directory cannot be made, the FileWriter below throws and -20 is returned.
	    if ((parent_dir != null) && (!parent_dir.exists())) {
	    	parent_dir.mkdirs();
	    }
	    
		FileWriter fw = null;
		int result = 0;
		try {
			fw = new FileWriter(file);
			for(int i=0; i<lines.size(); ++i) {
				LineItem linia = lines.get(i);
				fw.write(linia.asString() + "<br>\n");
			}
			fw.close();
		} catch (IOException e) {
			result = Errors.ERR_IO_FILE;
			e.printStackTrace();
			try {
				if (fw != null) fw.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}		
		return result;
	}

}
