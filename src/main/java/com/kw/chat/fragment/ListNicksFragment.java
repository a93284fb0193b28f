/*
 * Lists the nicks of ChatikService's current dialog, sorted by nickComparator, and turns taps and
 * long presses into nick actions. A tap opens an AlertDialog built from R.menu.context_nick
 * without the add-friend item, using a Menu made by reflection; a long press uses the standard
 * context menu. Both paths end in onContextItemSelectedMoja, which maps item ids to ChatikService
 * calls. The moderation actions work on the static lastNick, which is set when the "more" submenu
 * is opened from either path. The static results, adapter, app and title are shared with the
 * static refreshView and setTitle, which need onCreate and onActivityCreated to have run first.
 */
package com.kw.chat.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kw.chat.ChatConst;
import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.R;
import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.activity.NickInfoActivity;
import com.kw.chat.adapter.NicksArrayAdapter;
import com.kw.chat.entries.NickItem;
import com.kw.chat.entries.TPokoj;
import com.kw.chat.utils.Prefs;
import com.kw.utils.Errors;
import com.kw.utils.MenuArrayAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListNicksFragment extends ListFragment {

	private static final String TAG = ListNicksFragment.class.getSimpleName();
	private static final boolean D = false;

	/**
	 * Saved in onCreate, then used by the static methods, the dialogs and newMenuInstance.
	 */
	private static FragmentActivity app;

	private Resources res;

	private static ArrayList<NickItem> results = new ArrayList<NickItem>();
	private static NicksArrayAdapter<NickItem> nicksArrayAdapter = null;

	private static String title = "";
	private static String lastNick = "";

	/**
	 * Copied from ChatikPageActivity in onCreate so that the static refreshView can decide whether
	 * to update the title.
	 */
	public static boolean isTablet = false;

	private ErrMsg errMsg;

	// Sorts by mode first (mode 0 goes last), then by name ignoring case
	private static Comparator<? super NickItem> nickComparator = new Comparator<Object>() {

		@Override
		public int compare(Object lhs, Object rhs) {

			// Mode 0 becomes 99, so its prefix sorts after single-digit modes: mode 1 "bob" gives
			// "1bob", which comes before "99alice" for mode 0 "alice".
			int lmode = ((NickItem) lhs).mode;

			if (lmode == 0)
				lmode = 99;

			int rmode = ((NickItem) rhs).mode;

			if (rmode == 0)
				rmode = 99;

			// The mode is prefixed as text, so the comparison is one case-insensitive string
			// compare of mode digits followed by the name.
			String nick0 = lmode + ((NickItem) lhs).name;
			String nick1 = rmode + ((NickItem) rhs).name;

			return nick0.compareToIgnoreCase(nick1);

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = getActivity();
		res = app.getResources();

		errMsg = new ErrMsg(app);

		setHasOptionsMenu(true);

		isTablet = ChatikPageActivity.isTablet;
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

		title = getString(R.string.title_bar_listnick);

		results.clear();

		TPokoj pokoj = null;
		// Any exception from getCurrentDialog is printed and the list stays empty, but the adapter
		// and view are still set up.
		try {
			pokoj = ChatikService.getCurrentDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (pokoj != null) {
			results.addAll(pokoj.nicks);
			Collections.sort(results, nickComparator);

		}

		nicksArrayAdapter = new NicksArrayAdapter<NickItem>(getActivity(),
				R.layout.item_list_nick, results, infoClickListener);

		setListAdapter(nicksArrayAdapter);

		ListView lv = getListView();

		if (Prefs.getInstance().getTheme().contains("white")) {
			
			nicksArrayAdapter.setColors(new int[] {
					res.getColor(R.color.list_transl_lt),
					res.getColor(R.color.background_light_2_80) });
			
			nicksArrayAdapter.setTextColor(res.getColor(R.color.black));
			
			lv.setBackgroundColor(res.getColor(R.color.background_light_1));
			
		} else {
			nicksArrayAdapter.setColors(new int[] {
					res.getColor(R.color.bg_gray_transp_dk),
					res.getColor(R.color.bg_gray_transp) });
			
			nicksArrayAdapter.setTextColor(res.getColor(R.color.font_light));
			
			lv.setBackgroundColor(Color.BLACK);
			
			ShapeDrawable bkg = new ShapeDrawable(new RectShape());
			bkg.getPaint().setColor(res.getColor(R.color.divider1));
			lv.setDivider(bkg);
			lv.setDividerHeight(res.getDimensionPixelSize(R.dimen.dividerHeight));
		}

		lv.setCacheColorHint(0);

		lv.requestFocus(0);
		
		

	    // Registering the list makes a long press call onCreateContextMenu, while a plain tap uses
	    // the dialog below.
	    registerForContextMenu(lv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {

				// The dialog is titled with the tapped nick, and that title is later passed on as
				// the nick to act on.
				contextMenuDialog(R.menu.context_nick,
						results.get(position).name, position);

			
				
			}
		});
			
	}

	
	private View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The adapter tags the info view with the nick string itself, not with a position.
			String nick = (String) v.getTag();

			showNickInfo(nick);

		}
	};

	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!ChatikPageActivity.isTablet)
			app.getMenuInflater().inflate(R.menu.listnicks, menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		getActivity().getMenuInflater().inflate(R.menu.context_nick, menu);
		menu.setHeaderTitle(results.get(info.position).name);
		if (results.get(info.position).name.startsWith("~")) {
			// guests cannot be added to friends or ignore lists
			MenuItem friendItem = menu.findItem(R.id.action_addfriend);
			MenuItem ignoreItem = menu.findItem(R.id.action_addignore);
			
			friendItem.setVisible(false);
			ignoreItem.setVisible(false);

		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.hasSubMenu()) {
			// "more": Android opens the submenu itself, whose items have no menu info
			lastNick = results.get(info.position).name;
			return false;
		}
		// Items from the submenu arrive with null menu info, so they fall back to the nick stored
		// when "more" was opened.
		return onContextItemSelectedMoja(item, info != null ? results.get(info.position).name : lastNick, 0);
	}

	public boolean onContextItemSelectedMoja(final MenuItem item, String name,
			final int  position) {
		String nick = name;

		switch (item.getItemId()) {
		// Item id 209 sends a whois for the nick, shows any nonzero error code, and on phones
		// moves the pager to the chat page.
		case 209: {
			int err = ChatikService.whois(nick);

			if (err != 0)
				ChatikPageActivity.errMsg.showError(err);
			if (!isTablet)
				ChatikPageActivity.pager.setCurrentItem(ChatConst.PAGE_CHATIK, true);

			break;
		}

		case R.id.action_nickinfo:
			showNickInfo(nick);
			break;

		case R.id.action_addignore:
			// Ignore is only sent while the user's own current nick is non-empty.
			if (ChatikService.currentNick.length() > 0)
				ChatikService.addIgnore(nick);
			break;

		case R.id.action_addfriend:

			// If the user's own nick starts with '~', ERR_NICK_TEMP is shown and no friend request
			// is sent.
			if (ChatikService.currentNick.length() > 0
					&& ChatikService.currentNick.charAt(0) == '~')

				errMsg.showError(Errors.ERR_NICK_TEMP, app);

			else
				ChatikService.addFriend(nick);
			break;

		case R.id.action_priv_nick: {
			int err = ChatikService.onetInvite(nick);

			if (err != 0)
				ChatikPageActivity.errMsg.showError(err);
			if (!isTablet)
				ChatikPageActivity.pager.setCurrentItem(ChatConst.PAGE_CHATIK, true);

			break;
		}

		// This and the following moderation cases use lastNick, not the name argument, so they act
		// on the nick saved when "more" was opened.
		case R.id.action_vip:
			ChatikService.onetVip(lastNick);
			break;

		case R.id.action_devip:
			ChatikService.onetDeVip(lastNick);
			break;

		case R.id.action_ban:
			ChatikService.onetBan(lastNick);
			break;

		case R.id.action_unban:
			ChatikService.onetUnBan(lastNick);
			break;

		case R.id.action_kick:
			ChatikService.kick(lastNick);
			break;

		case R.id.action_op:
			ChatikService.ChanservOp(lastNick);
			break;

		case R.id.action_deop:
			ChatikService.ChanServDeOp(lastNick);
			break;

		case R.id.action_sop:
			ChatikService.ChanServSop(lastNick);
			break;

		case R.id.action_desop:
			ChatikService.ChanServDeSop(lastNick);
			break;
			
		case R.id.action_more:
			// Saves the nick and opens a second dialog listing the submenu of the "more" item.
			lastNick = nick;
			contextSubMenuDialog(R.menu.context_nick, item.getItemId(),  lastNick, position);

		default:
			break;
		}
		return true;
	}
	
	private void showNickInfo(String nickName) {
		
		Intent intent = new Intent(app.getApplicationContext(),
				NickInfoActivity.class);

		// The nick goes in the "nick" extra, and the host activity receives the result under
		// GET_CODE_NICKINFO.
		intent.putExtra("nick", nickName);

		app.startActivityForResult(intent,
				ChatikPageActivity.GET_CODE_NICKINFO);


	}

	@SuppressLint("NewApi")
	public static void setTitle() {

		String roomAlias = ChatikService.getCurrentDialog().alias;

		// Appends the nick count after a space, so with 12 nicks the title reads as the stored
		// title followed by " 12".
		app.setTitle(title + " " + results.size());

		ActionBar actionBar = app.getActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(roomAlias);
		}

	}

	@SuppressLint("NewApi")
	public static void refreshView() {

		// The adapter is null until the first onActivityCreated; in that case the rebuild is
		// skipped.
		if (nicksArrayAdapter != null) {

			results.clear();

			results.addAll(ChatikService.getCurrentDialog().nicks);
			Collections.sort(results, nickComparator);
			
			nicksArrayAdapter.notifyDataSetChanged();

		}
		// On tablets the title and subtitle are updated too, so the count stays current.
		if (ListNicksFragment.isTablet)
			setTitle();

	}

	
	public AlertDialog contextMenuDialog(int menuRes, String title, int positionList) {
		
		Context context = ListNicksFragment.app;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		
		// Null when reflection fails; inflation and removal are then skipped and the adapter is
		// given a null menu.
		final Menu menu = newMenuInstance(context);
		
		if (menu != null) app.getMenuInflater().inflate(menuRes, menu);
		
		// The tap dialog has no add-friend entry, which only the long-press menu offers.
		if (menu != null) menu.removeItem(R.id.action_addfriend);

        ListView lv = new ListView(context);
        MenuArrayAdapter<MenuItem> mAdapter = new MenuArrayAdapter<MenuItem>(context,
                R.layout.simple_list_item_icon, menu);

        lv.setAdapter(mAdapter);
        builder.setView(lv);
        
        
        // The dialog is created before the listener is attached so the listener can dismiss it
        // after running the chosen action.
        final AlertDialog dialog = builder.create();
        
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
            	
            	if (menu != null) {
            	
	            	MenuItem item = menu.getItem(position);
	            	
	            	// Dialog positions match the menu's item order, so the item at that position
	            	// is dispatched with the dialog title as the nick.
	            	onContextItemSelectedMoja(item, title, positionList);
	            	
            	}

                dialog.dismiss();

            }
        });
        dialog.show();

        return dialog;
		
	}
	
	
	public void contextSubMenuDialog(int menuRes, int itemId, String title, int positionList) {
		
		Context context = ListNicksFragment.app;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		
		final Menu menu = newMenuInstance(context);
		
		// The whole menu is inflated again and the submenu is taken from the item with itemId.
		app.getMenuInflater().inflate(menuRes, menu);
		
		assert menu != null;
		MenuItem subItem = menu.findItem(itemId);
		
		SubMenu subMenu = subItem.getSubMenu();
    	
      
        
        final ListView lv = new ListView(context);
        MenuArrayAdapter<MenuItem> mAdapter = new MenuArrayAdapter<MenuItem>(context,
                R.layout.simple_list_item_icon, subMenu);

        lv.setAdapter(mAdapter);
        builder.setView(lv);
        
        
        final AlertDialog dialog = builder.create();
        
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
            	
            	// The chosen submenu item is dispatched like a context menu item.
            	MenuItem item = subMenu.getItem(position);
            	
            	onContextItemSelectedMoja(item, title, positionList);

                dialog.dismiss();

            }
        });
        dialog.show();
		
	}

	// Creates a standalone Menu through the hidden MenuBuilder class; null if unavailable
	private static Menu newMenuInstance(Context context) {
		Menu menu = null;
		
		try {
			
			Class<?> menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
			
			Constructor<?> constructor = menuBuilderClass.getDeclaredConstructor(Context.class);
			// The internal MenuBuilder has a constructor that takes a Context; any failure here is
			// printed and null is returned.
			menu = (Menu) constructor.newInstance(context);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return menu;
	}
	
	
}
