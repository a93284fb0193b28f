package com.kw.chat.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.kw.chat.ChatConst;
import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.Server;
import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.NickInfoActivity;
import com.kw.chat.adapter.ChatArrayAdapter;
import com.kw.chat.adapter.ChatArrayAdapter2;
import com.kw.chat.entries.LineItem;
import com.kw.chat.entries.TPokoj;
import com.kw.chat.utils.FormatUtil;
import com.kw.chat.utils.Prefs;

import java.util.ArrayList;

/**
 * Strona czatu: linie aktualnego okna, pole wpisywania i wysylanie. Jak w ListChatsFragment i
 * ListNicksFragment stan jest statyczny (nalezy do ostatnio utworzonej instancji), wiec serwis i
 * aktywnosc moga go odswiezac; bez utworzonego widoku statyczne metody nie dotykaja UI.
 */
public class ChatikFragment extends Fragment {

	private static FragmentActivity app;

	// linie aktualnego okna (ta sama lista co TPokoj.lines, wiec "wyczysc" czysci okno)
	public static ArrayList<LineItem> mesgi = new ArrayList<LineItem>();
	// sformatowane kopie linii, ktore pokazuje adapter
	private static ArrayList<LineItem> widok = new ArrayList<LineItem>();

	public static EditText editSend;
	private static ListView lvChat;
	private static ChatArrayAdapter<LineItem> chatAdapter;
	private static int widokTyp = ChatConst.VIEW_TEXT;

	// emotki jak w ChannelInfoActivity: kwadrat (2 + rozmiar czcionki) dp
	private static Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String imgFile) {
			Drawable drawable = Drawable.createFromPath(imgFile);
			if (drawable != null && app != null) {
				float density = app.getResources().getDisplayMetrics().density;
				int size = (int) ((2 + Prefs.getInstance().getFontSize()) * density);
				drawable.setBounds(0, 0, size, size);
			}
			return drawable;
		}
	};

	// widok listy: klikniety nick (tag = nick) otwiera wizytowke, jak przycisk info na liscie nickow
	private static View.OnClickListener onClickNick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(app.getApplicationContext(), NickInfoActivity.class);
			intent.putExtra("nick", (String) v.getTag());
			app.startActivityForResult(intent, ChatikPageActivity.GET_CODE_NICKINFO);
		}
	};

	private View.OnClickListener onClickSend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tekst = editSend.getText().toString();
			if (tekst.trim().length() == 0)
				return;

			int err = ChatikService.sendMessage(tekst);
			if (err != 0) {
				ChatikPageActivity.showError(err);
			} else {
				editSend.setText("");
			}
		}
	};

	private View.OnClickListener onClickEmots = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ChatikPageActivity.adListEmots != null)
				ChatikPageActivity.adListEmots.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = getActivity();

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_chatik, container, false);

		lvChat = (ListView) v.findViewById(R.id.lvChat);
		lvChat.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		editSend = (EditText) v.findViewById(R.id.editSend);
		v.findViewById(R.id.btnSend).setOnClickListener(onClickSend);
		v.findViewById(R.id.btnEmots).setOnClickListener(onClickEmots);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		widokTyp = (int) Prefs.getInstance().getLong(Prefs.PREF_VIEW);

		// kolory, czcionka i adapter
		zastosujUstawienia();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Tablet ma menu chatik_tablet z aktywnosci; wybory obsluguje ChatikPageActivity.onMenuItemSelected.
		if (!ChatikPageActivity.isTablet)
			app.getMenuInflater().inflate(R.menu.chatik, menu);
	}

	private static TPokoj aktualnyPokoj() {
		try {
			return ChatikService.getCurrentDialog();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Bierze linie aktualnego okna i przerysowuje; kody formatowania i emotek zamienia
	 * FormatUtil.parseOnetTag (wedlug formatuj_msg i show_emoticons).
	 */
	public static void notifyRefresh() {
		TPokoj pokoj = aktualnyPokoj();
		mesgi = (pokoj != null) ? pokoj.lines : new ArrayList<LineItem>();

		if (chatAdapter == null)
			return;

		widok.clear();
		for (LineItem li : mesgi) {
			widok.add(new LineItem(li.id, li.time, li.user, FormatUtil.parseOnetTag(li.data)));
		}
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * Przelacza na okno roomIdx serwera serverIdx. Na telefonie pager przechodzi na strone page,
	 * a zakladka czatu dostaje nazwe okna.
	 */
	public static void changeRoom(int serverIdx, int roomIdx, int page) {
		if (serverIdx < 0 || serverIdx >= ChatikService.servers.size())
			return;
		Server server = ChatikService.servers.get(serverIdx);
		if (roomIdx < 0 || roomIdx >= server.channels.size())
			return;

		ChatikService.serverIdx = serverIdx;
		server.currentIndeks = roomIdx;
		TPokoj pokoj = server.channels.get(roomIdx);
		server.currentDialog = pokoj.name;
		// okno systemowe zawsze ma status -1, jak w Server.addContent
		pokoj.status = (roomIdx == 0) ? -1 : 0;

		notifyRefresh();

		if (app == null)
			return;

		if (lvChat != null)
			lvChat.setSelection(widok.size() - 1);

		if (!ChatikPageActivity.isTablet && ChatikPageActivity.pager != null) {
			ChatikPageActivity.setPageTitle(ChatConst.PAGE_CHATIK, pokoj.alias);
			ChatikPageActivity.pager.setCurrentItem(page);
		}
		if (page == ChatConst.PAGE_CHATIK)
			setTitle();

		ChatikService.refreshLists();
	}

	@SuppressLint("NewApi")
	public static void setTitle() {
		if (app == null)
			return;

		TPokoj pokoj = aktualnyPokoj();
		app.setTitle(pokoj != null ? pokoj.alias : ChatConst.SYSTEM_WINDOW_NAME);

		ActionBar actionBar = app.getActionBar();
		if (actionBar != null)
			actionBar.setSubtitle(null);
	}

	/**
	 * Czcionka i kolory motywu z ustawien; adaptery czytaja ChatikService.prefTextSize/prefTextColor.
	 */
	public static void zastosujUstawienia() {
		if (app == null || lvChat == null)
			return;

		boolean jasny = Prefs.getInstance().getTheme().contains("white");

		ChatikService.prefTextSize = Prefs.getInstance().getFontSize();
		ChatikService.prefTextColor = app.getResources().getColor(jasny ? R.color.black : R.color.font_light);

		if (jasny) {
			lvChat.setBackgroundResource(R.color.background_light_1);
		} else {
			lvChat.setBackgroundColor(Color.BLACK);
		}
		lvChat.setCacheColorHint(0);

		ustawWidok();
	}

	// emotki pobrane (lub blad pobierania): nowy wybor emotek i przerysowanie linii
	public static void notifyEmots() {
		if (app == null)
			return;

		ChatikPageActivity.createAdEmoticons(ChatikService.appDir);
		notifyRefresh();
	}

	public static void setViewText() {
		zmienWidok(ChatConst.VIEW_TEXT);
	}

	public static void setViewList() {
		zmienWidok(ChatConst.VIEW_LIST);
	}

	private static void zmienWidok(int typ) {
		widokTyp = typ;
		if (app == null)
			return;

		Prefs.getInstance().setValue(Prefs.PREF_VIEW, typ);
		ustawWidok();
	}

	// nowy adapter dla wybranego widoku (tekst lub lista z dymkami i klikanym nickiem)
	private static void ustawWidok() {
		if (app == null || lvChat == null)
			return;

		if (widokTyp == ChatConst.VIEW_LIST) {
			chatAdapter = new ChatArrayAdapter2<LineItem>(app, R.layout.item_list_chat, widok,
					imgGetter, onClickNick);
			chatAdapter.setBackgroundResource(Prefs.getInstance().getTheme().contains("white")
					? R.drawable.bubble_light : R.drawable.bubble_dark);
		} else {
			chatAdapter = new ChatArrayAdapter<LineItem>(app, R.layout.item_list_chat, widok, imgGetter);
		}
		lvChat.setAdapter(chatAdapter);

		notifyRefresh();
		lvChat.setSelection(widok.size() - 1);
	}

}
