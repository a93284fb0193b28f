/*
 * Checks Prefs' recent-room list from a fresh initialisation: three resource defaults, then
 * addLastChannel adding a missing #, moving an existing room to the front, and trimming the list
 * to eight.
 */
package com.kw.chat.utils;

import static org.junit.Assert.assertEquals;

import com.kw.chat.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The join dialog's recent rooms: resource defaults first, the newest room in front, eight at most. */
public class PrefsTest extends AppTest {

	@Test
	public void recentRoomsStartFromResourcesAndKeepTheNewestFirst() {
		Prefs.initialize(app);
		Prefs prefs = Prefs.getInstance();
		ArrayList<String> rooms = prefs.getLastChannels();
		assertEquals(Arrays.asList("#Towarzyski", "#Polska", "#Pomoc"), rooms);

		prefs.addLastChannel(rooms, "kino");
		prefs.addLastChannel(rooms, "#Polska");
		// kino gains its #, and re-adding #Polska moves it to the front instead of duplicating it.
		assertEquals(Arrays.asList("#Polska", "#kino", "#Towarzyski", "#Pomoc"), prefs.getLastChannels());

		for (int i = 0; i < 10; i++) prefs.addLastChannel(rooms, "#r" + i);
		ArrayList<String> stored = prefs.getLastChannels();
		assertEquals(8, stored.size());
		assertEquals("#r9", stored.get(0));
	}
}
