/*
 * Shows the conversations of the server at index Server.CHATIK in ChatikService.servers, with a
 * fixed first row that opens ChannelsActivity to pick more rooms. onActivityCreated refills the
 * static rozmowy list, builds the adapter with four click listeners and styles the ListView for
 * the current theme. The static refreshView and setTitle use the activity and adapter saved by the
 * latest instance, so they need onCreate and onActivityCreated to have run first. Tapping a
 * conversation row switches rooms through ChatikFragment.changeRoom, and the row's image button
 * leaves the room through ChatikPageActivity.partRoom.
 */
package com.kw.chat.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kw.chat.ChatConst;
import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.Server;
import com.kw.chat.activity.ChannelInfoActivity;
import com.kw.chat.activity.ChannelsActivity;
import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.RegisterActivity;
import com.kw.chat.adapter.ChatsArrayAdapter;
import com.kw.chat.entries.Rozmowa;
import com.kw.chat.utils.Prefs;

import java.util.ArrayList;

public class ListChatsFragment extends ListFragment {

	/**
	 * Set in onCreate and read by the listeners and the static methods, so it refers to the
	 * activity of the most recently created instance.
	 */
	private static FragmentActivity app;
	private static final String TAG = ListChatsFragment.class.getSimpleName();
	private static final boolean D = false;

	private static String title;

	private Resources res;

	/**
	 * Entry 0 is the "add" row with -1 indices in both places that fill this list, so a ListView
	 * position indexes this list directly.
	 */
	private static ArrayList<Rozmowa> rozmowy = new ArrayList<Rozmowa>();
	private static ChatsArrayAdapter<Rozmowa> chatsArrayAdapter = null;

	private View.OnClickListener onClickImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The adapter must tag this view with its row index in rozmowy, because the tag is
			// cast to Integer and used as the list index.
			Integer position = (Integer) v.getTag();

			Rozmowa klikniete = rozmowy.get(position);
			ChatikPageActivity.partRoom(klikniete);
		}
	};

	private View.OnClickListener onClickPlusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(app.getApplicationContext(),
					ChannelsActivity.class);
			intent.putExtra(Server.EXTRA_ID, ChatikService.servers.get(Server.CHATIK).id);

			// Launched from the host activity, so that activity's onActivityResult receives
			// GET_CODE_ROOMS.
			getActivity().startActivityForResult(intent, ChatikPageActivity.GET_CODE_ROOMS);

		}
	};

	private View.OnClickListener onClickRegisterListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener onClickInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();

			Rozmowa klikniete = rozmowy.get(position);

			Intent intent = new Intent(app.getApplicationContext(),
					ChannelInfoActivity.class);

			intent.putExtra(Server.EXTRA_ID, ChatikService.servers.get(Server.CHATIK).id);
			intent.putExtra(ChannelInfoActivity.EXTRA_CHAN_NAME, klikniete.nazwa);
			startActivity(intent);

		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = getActivity();
		res = app.getResources();

		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Utworzenie perspektywy dla tego fragmentu.
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		title = getString(R.string.title_bar_listchats);

		// The list is static and outlives this fragment, so it is cleared first or each
		// re-creation would append duplicate rows.
		rozmowy.clear();

		rozmowy.add(new Rozmowa(app.getString(R.string.tekst_listroom), Rozmowa.RozmowaStatus.ICON_ADD, -1, -1));
		
		
		// With no entry at index Server.CHATIK only the "add" row is shown; refreshView has no
		// such check.
		if(ChatikService.servers.size() > Server.CHATIK) {
			rozmowy.addAll(ChatikService.servers.get(Server.CHATIK).listaRozmow(Server.CHATIK));
		}

		
		chatsArrayAdapter = new ChatsArrayAdapter<Rozmowa>(getActivity(),
				R.layout.item_list_chats, rozmowy, onClickImageListener,
				onClickPlusListener, onClickRegisterListener, onClickInfoListener);

		setListAdapter(chatsArrayAdapter);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Row 0 is the "add" row and does the same as onClickPlusListener.
				if (position == 0) {
					
					Intent intent = new Intent(app.getApplicationContext(), ChannelsActivity.class);
					intent.putExtra(Server.EXTRA_ID, ChatikService.servers.get(Server.CHATIK).id);
					
					getActivity().startActivityForResult(intent, ChatikPageActivity.GET_CODE_ROOMS);
					
				} else {
					Rozmowa klikniete = rozmowy.get(position);
					// The entry carries its own server and room indices, which changeRoom receives
					// together with the chat page constant.
					ChatikFragment.changeRoom(klikniete.serverIdx, klikniete.roomIdx, ChatConst.PAGE_CHATIK);
				}
			}
		});
		

		// A theme name containing "white" picks the light palette; any other name gets the dark
		// palette with a custom divider.
		if (Prefs.getInstance().getTheme().contains("white")) {
					
			chatsArrayAdapter.setColors(new int[] {
					res.getColor(R.color.list_transl_lt),
					res.getColor(R.color.background_light_2_transp) });
			
			chatsArrayAdapter.setTextColor(res.getColor(R.color.black));
						
			lv.setBackgroundResource(R.color.background_light_1);
		} else {		
			chatsArrayAdapter.setColors(new int[] {
					res.getColor(R.color.bg_gray_transp_dk),
					res.getColor(R.color.bg_gray_transp) });
									
			chatsArrayAdapter.setTextColor(Color.WHITE);
			
			lv.setBackgroundColor(Color.BLACK);
			
			ShapeDrawable bkg = new ShapeDrawable(new RectShape());
			bkg.getPaint().setColor(res.getColor(R.color.divider1));
			lv.setDivider(bkg);
			lv.setDividerHeight(res.getDimensionPixelSize(R.dimen.dividerHeight));
		}
		
		// A cache color hint of 0 is transparent, so scrolling does not paint a solid fill behind
		// the translucent row colors.
		lv.setCacheColorHint(0);
		lv.requestFocus(0);

	}

	
	@SuppressLint("NewApi")
	public static void refreshView() {
		// Rebuilds the same list the adapter holds, with the "add" row first, then notifies the
		// adapter to redraw.
		rozmowy.clear();
		rozmowy.add(new Rozmowa(app.getString(R.string.tekst_listroom), Rozmowa.RozmowaStatus.ICON_ADD, -1, -1));
		rozmowy.addAll(ChatikService.servers.get(Server.CHATIK).listaRozmow(Server.CHATIK));
		
		chatsArrayAdapter.notifyDataSetChanged();
	}
		
	@SuppressLint("NewApi")
	public static void setTitle() {
		// Uses the title stored in onActivityCreated and clears the subtitle that the nick list
		// sets to the room alias.
		app.setTitle(title);
		
		ActionBar actionBar = app.getActionBar();
		if (actionBar != null)
			actionBar.setSubtitle(null);
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// On tablets this fragment adds no options menu.
		if (!ChatikPageActivity.isTablet)
			app.getMenuInflater().inflate(R.menu.listchats, menu);
	}

}
