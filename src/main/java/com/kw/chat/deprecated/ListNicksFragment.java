/*
 * Shows the nick list of the current chat room, filling a static list from the current dialog's
 * nicks, sorting it by mode and then by name, and binding it to an adapter whose info button opens
 * a nick's details. Tapping a row opens a popup dialog built from the context_nick menu resource
 * inside a menu object created by reflection. The chosen item goes to onContextItemSelectedMoja,
 * which calls the chat service for invite, whois, operator, ban, VIP, friend and ignore actions.
 * The fields are static so that refreshView, setTitle and the dialogs can be called without an
 * instance, but they depend on onCreate and onActivityCreated having run first.
 */
package com.kw.chat.deprecated;

import android.annotation.SuppressLint;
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
import android.util.Log;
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

/**
 * Fragment lista nicków - prezentuje listę nicków na bieżącym pokoju chat
 */

public class ListNicksFragment extends ListFragment {
	/**
	 * Set in onCreate and used for the theme colours in onActivityCreated.
	 */
	private Resources res;

	private static final String TAG = "ListNicksFragment"; // Tag do logów
	/**
	 * Always true, so every Log.i call guarded by D is written.
	 */
	private static final boolean D = true;

	/**
	 * Taken from getActivity() in onCreate; the static dialogs, showNickInfo and setTitle all use
	 * it, so they need a fragment to have been created first.
	 */
	private static FragmentActivity app; // Parent Activity
	private static ErrMsg errMsg;

	/**
	 * Backs the adapter; it is refilled in place with clear and addAll so the adapter keeps the
	 * same list and notifyDataSetChanged is enough to redraw it.
	 */
	private static ArrayList<NickItem> results = new ArrayList<NickItem>(); // Lista
																// nicków na
																// aktualnym
																// pokoju

	private static NicksArrayAdapter<NickItem> mCArrayAdapter = null; // array
																// adapter
																// listy nicków
	private static String title = "";  // Tytuł listy nicków
	/**
	 * Written only when the "more" item is chosen; the submenu actions (op, deop, kick, ban and so
	 * on) that follow read the nick from here rather than from their own argument.
	 */
	private static String lastNick = ""; // tymczasowo potrzebny w zmiennej
											// miedzy opcjami submenu

	public static boolean isRun = false;
	public static boolean isTablet = false;
	public static final int JEST_WIZYTOWKA = 2;
	public static final int JEST_WIZYTOWKA2 = 4;
	public static final int END_AVATARTASK = 1;
	protected static final int POBRANE_ALL = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = getActivity();
		res = app.getResources();
		errMsg = new ErrMsg(app);
		setHasOptionsMenu(true);
		if (D) Log.i(TAG, "onCreate()");
		// Copied from the page activity; it decides whether a selection switches the pager page
		// and whether refreshView updates the title.
		isTablet=ChatikPageActivity.isTablet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (D) Log.i(TAG, "onCreateView()");
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (D) Log.i(TAG, "onActivityCreated()");
		title = getString(R.string.title_bar_listnick);  // Tytuł fragment dla tabletu

		// Cleared first so that re-creating the view does not append the nicks a second time.
		results.clear();
		TPokoj pokoj = null;
		// If reading the current dialog throws, the list stays empty and the adapter below is
		// still created.
		try {
			pokoj = ChatikService.getCurrentDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (pokoj != null) {
			results.addAll(pokoj.nicks);
			Collections.sort(results, nickComparator); /*
														 * sortowanie wg trybu
														 * i nicka
														 */
		}
		// infoClickListener is an instance field initialised with the object, so it is already set
		// when it is handed to the adapter here.
		mCArrayAdapter = new NicksArrayAdapter<NickItem>(getActivity(),
				R.layout.item_list_nick, results, infoClickListener);
		setListAdapter(mCArrayAdapter);
	    ListView lv = getListView();
	    // theme
		if (Prefs.getInstance().getTheme().contains("white")) {
			mCArrayAdapter.setColors(new int[] { 0x30FEFEEA, 0x30C7C7AE });
			mCArrayAdapter.setColors(new int[] { 0x30FEFEEA, 0x80FCFCBC });
			mCArrayAdapter.setTextColor(Color.BLACK);
			lv.setBackgroundColor(0xFFFEFEEA);
		} else {
			mCArrayAdapter.setColors(new int[] { 0x90020202, 0x90444444 });
			mCArrayAdapter.setTextColor(res.getColor(R.color.font_light));
			lv.setBackgroundColor(Color.BLACK);
			ShapeDrawable bkg = new ShapeDrawable(new RectShape());
			bkg.getPaint().setColor(res.getColor(R.color.divider1));
			lv.setDivider(bkg);
		}

		// A transparent cache hint stops the list from painting its default background over the
		// row colours while scrolling.
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.requestFocus(0);
		
	    // ContextMenu
	    registerForContextMenu(lv);
	    // Context menu dla listNick w dialogach
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	      public void onItemClick(AdapterView<?> arg0,
	          View view, int position, long arg3) {
	    	  // The popup is titled with the tapped nick; the position is passed on but is only
	    	  // written to the log.
	    	  contextMenuDialog(R.menu.context_nick, results.get(position).name, position);
	      }
	    });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (D) Log.i(TAG, "onResume()");
		// True only between onResume and onPause, so other code can tell whether this list is on
		// screen.
		isRun = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
        isRun = false; // Zmienna opisująca czy ta lista nicków jest widoczna
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (D) Log.i(TAG, "onStart()");
	}


	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    	// Only phones get this options menu; on tablets nothing is added.
	    	if (!ChatikPageActivity.isTablet)
	    		app.getMenuInflater().inflate(R.menu.listnicks, menu);
	    }

      /*
       * Menu kontekstowe dla nicka na liście
       */
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	            // Long-press menu built from the same context_nick resource, with the tapped nick
	            // as its header.
	            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	            getActivity().getMenuInflater().inflate(R.menu.context_nick, menu);
	            menu.setHeaderTitle(results.get(info.position).name);
	            // nie wyświetli się gdy nick jest z ~ 
	            if (results.get(info.position).name.startsWith("~")) {
	            	// These lookups assume context_nick defines both ids; a missing one would make
	            	// setVisible throw.
	            	MenuItem item1 = menu.findItem(R.id.action_addfriend);
	    			MenuItem item2 = menu.findItem(R.id.action_addignore);
	    			item1.setVisible(false);
	    			item2.setVisible(false);
	            }
	            
	            // Adds an extra item with the literal id 213 and the camera label after the
	            // inflated items.
	            menu.add(0, 213, 0, R.string.menu_kamerka);
	            if (D) Log.i(TAG, "onCreateContextMenu()");
	    }
	    
	    
	    /* Callback otrzymujacy informacje o wybranej opcji i pozycji na liscie
	    */
	    private static boolean onContextItemSelectedMoja(MenuItem item, String name, int position) {
	    	// Receives items from both popup dialogs; name is the dialog title, which is the nick.
	    	// Every branch ends in break, so the method returns true.
	    	if (D) Log.i(TAG, "onContextItemSelectedMoja() dostal info, pozycja="+position);  
	      String nick = name;
	      switch (item.getItemId()) {
	            case R.id.action_priv_nick:  // Menu dla nicka
	                // A non-zero result is treated as an error and shown through the page
	                // activity's ErrMsg.
	                int err = ChatikService.onetInvite(nick);
	            	if (err != 0) ChatikPageActivity.errMsg.showError(err); 
	            	// On a phone the pager moves to the chat page so the user sees the opened
	            	// conversation.
	            	if (!isTablet) ChatikPageActivity.pager.setCurrentItem(ChatConst.PAGE_CHATIK, true); // zmień page fragment jeśli telefon
	                break;
	            case R.id.action_nickinfo: showNickInfo(nick); break;
	            // These operator actions act on lastNick, which was set when "more" opened the
	            // submenu.
	            case R.id.action_op:       ChatikService.ChanservOp(lastNick); break;
	            case R.id.action_deop:     ChatikService.ChanServDeOp(lastNick); break;
	            case R.id.action_sop:      ChatikService.ChanServSop(lastNick); break;
	            case R.id.action_desop:    ChatikService.ChanServDeSop(lastNick); break;
	            case R.id.action_kick:     ChatikService.kick(lastNick); break;
	            case R.id.action_ban:      ChatikService.onetBan(lastNick); break;
	            case R.id.action_unban:    ChatikService.onetUnBan(lastNick); break;
	            case R.id.action_devip:    ChatikService.onetDeVip(lastNick); break;
	            case R.id.action_vip:      ChatikService.onetVip(lastNick); break;
	            // Stores the nick, then opens a dialog listing the submenu of this same item; a
	            // choice made there comes back into this method with the submenu item's id.
	            case R.id.action_more:     lastNick = nick; contextSubMenuDialog(R.menu.context_nick, item.getItemId(), lastNick,  position); break;
	            
	            case R.id.action_addfriend:
	            	// Checks the user's own nick, not the target: a nick starting with "~" may not
	            	// add friends. The length test keeps charAt from being called on an empty
	            	// nick.
	            	if (ChatikService.currentNick.length()>0 && ChatikService.currentNick.charAt(0) == '~') {  // Nick z ~ nie może dodawać
	            		errMsg.showError(Errors.ERR_NICK_TEMP, app);
	                } else {
	            		ChatikService.addFriend(nick);
	            	}
	            	break;
	            	
	            case R.id.action_addignore:
	            	if (ChatikService.currentNick.length()>0 && ChatikService.currentNick.charAt(0) == '~') {  // Nick z ~ nie może dodawać
	            		errMsg.showError(Errors.ERR_NICK_TEMP, app);
	                } else {
	            		ChatikService.addIgnore(nick);
	                }
	               	break;
	            
	            // Literal menu id 209 runs a whois and then, on a phone, moves to the chat page
	            // just as an invite does.
	            case 209:
                	int errWho = ChatikService.whois(nick);
                	if (errWho != 0) ChatikPageActivity.errMsg.showError(errWho); 
                    if (!isTablet) ChatikPageActivity.pager.setCurrentItem(ChatConst.PAGE_CHATIK, true); // zmień page fragment jeśli telefon
                    break;
            
	            default: break;
	        }
                return true;
	  }
	    
    /**
     * Pokazuje dane o nicku
     */
    private static void showNickInfo(String NickName){
        // Starts NickInfoActivity with the nick under the "NickName" extra. It is started from the
        // activity with GET_CODE_NICKINFO, so the result goes to the activity and not to this
        // fragment.
        if (D) Log.i(TAG, "showNickInfo() wizytowka NickName="+NickName);
  		Intent intent = new Intent(app.getApplicationContext(), NickInfoActivity.class);
		intent.putExtra("NickName", NickName);
		app.startActivityForResult(intent, ChatikPageActivity.GET_CODE_NICKINFO);
    }
    
    
	/*
	 * Listener pokazujący wizytówkę nicka
	 */
	private View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The adapter must put the nick string in the view's tag; any other tag type would
			// make this cast fail.
			String nick = (String) v.getTag();
			showNickInfo(nick);
		}
	};


	/**
	 * Ustawia poprawny tytuł dla zakładki - w tym liczbę nicków
	 */
	@SuppressLint("NewApi")
	public static void setTitle() {
		if (D) Log.i(TAG, "setTitle()");
		// Needs a current dialog and an action bar; the title is the label plus the count, e.g. 12
		// nicks give "<title> 12".
		String roomAlias = ChatikService.getCurrentDialog().alias;
		app.setTitle(title + " " + results.size());
		app.getActionBar().setSubtitle(roomAlias);
	}

	/**
	 * Odświeżenie listy nicków w przypadkach jak wybrano inny pokój niż bieżący
	 */
	@SuppressLint("NewApi")
	public static void refreshView() {
		if (D) Log.i(TAG, "refreshView()");
		// A null adapter means the list view was never created, so only the title step can run.
		if (mCArrayAdapter != null) {
			results.clear();
			// Unlike onActivityCreated, this refill does not guard against a missing current
			// dialog.
			results.addAll(ChatikService.getCurrentDialog().nicks);
			Collections.sort(results, nickComparator);
			mCArrayAdapter.notifyDataSetChanged();
		}
		if (isTablet) {
			setTitle();
		}
	}

	/**
	 * Sortowanie wg trybu nicka (tryb 0 na końcu), potem wg nazwy
	 */
	static private Comparator<? super NickItem> nickComparator = new Comparator<Object>() {
			
		@Override
		public int compare(Object lhs, Object rhs) {
			// Mode 0 is mapped to 99 so those nicks sort last. Mode 1 "bob" becomes "1bob" and
			// mode 0 "adam" becomes "99adam", so bob comes first. The mode is compared as text,
			// not as a number.
			int lmode = ((NickItem) lhs).mode;
			if (lmode == 0) lmode = 99;
			int rmode = ((NickItem) rhs).mode;
			if (rmode == 0) rmode = 99;
			String nick0=lmode + ((NickItem) lhs).name;
			String nick1=rmode + ((NickItem) rhs).name;
			return nick0.compareToIgnoreCase(nick1);
		}
	};
	
	/**
	 * Master of popup menu
	 * 
	 * @param menuId
	 *            menu layout id
	 * @param title
	 *            title of dialog
	 * @param positionList
	 *            position on the nick list
	 * @return the shown dialog
	 */

	public static AlertDialog contextMenuDialog(int menuId, String title, int positionList) {
		// title serves both as the dialog title and as the nick that is passed to the item
		// handler.
		Context context = app;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(title);//title
    	// We should use tricky way to get Menu instance
    	final Menu menu = newMenuInstance(context);
    	// And now... inflate a menu
    	if (menu != null) app.getMenuInflater().inflate(menuId, menu);
    	if (menu != null) {
    		// The popup never offers add friend or add ignore; these remain only in the long-press
    		// menu.
    		menu.removeItem(R.id.action_addfriend);
    		menu.removeItem(R.id.action_addignore);
    	}
    	ListView lv=new ListView(context);
    	MenuArrayAdapter<MenuItem> mAdapter = new MenuArrayAdapter<MenuItem>(context, R.layout.simple_list_item_icon, menu);
    	lv.setAdapter(mAdapter);
    	
        builder.setView(lv);
        // The dialog is created before the click listener so the listener can dismiss it after
        // handling the item.
        final AlertDialog dialog = builder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener () {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
        		// List positions match the menu's item order because the adapter is built from the
        		// same menu.
        		MenuItem item = menu.getItem(position);
        		onContextItemSelectedMoja(item, title,  positionList);
        		dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
	}

	/**
	 * Submenu
	 * 
	 * @param menuId
	 *            menulayout id
	 * @param itemId
	 *            item id
	 * @param title
	 *            title of dialog
	 * @param positionList
	 *            position on the nick list
	 * @return the shown dialog
	 */
	public static AlertDialog contextSubMenuDialog(int menuId, int itemId, String title, int positionList) {
		// Re-inflates the whole menu resource to reach the submenu of itemId; that item must have
		// a submenu, or sub or menu2 would be null.
		Context context = app;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(title);// title
    	Menu men = newMenuInstance(context);
    	app.getMenuInflater().inflate(menuId, men);
    	MenuItem sub = men.findItem(itemId);
    	final SubMenu menu2 = sub.getSubMenu();//itemId
    	ListView lv=new ListView(context);
    	MenuArrayAdapter<MenuItem> mAdapter = new MenuArrayAdapter<MenuItem>(context, R.layout.simple_list_item_icon, menu2);
    	lv.setAdapter(mAdapter);
        builder.setView(lv);
        final AlertDialog dialog = builder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
        		MenuItem item = menu2.getItem(position);
        		// Here title is lastNick, so the handler gets the same nick as the first popup.
        		onContextItemSelectedMoja(item, title, positionList);
        		dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
	}

	/**
	 * To make popup menu as context menu using tricky way. We just want to get
	 * a {@link com.android.internal.view.menu.MenuBuilder} instance, but this
	 * class is not declared as public, so we create it by reflection
	 * 
	 * @param context
	 *            the {@link android.content.Context}
	 * @return a new {@link com.android.internal.view.menu.MenuBuilder}
	 *         instance, or null on failure
	 */
	protected static Menu newMenuInstance(Context context) {
		// Loads the internal MenuBuilder class by name and calls its constructor that takes a
		// Context; any exception is printed and null is returned.
		try {
			Class<?> menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
			Constructor<?> constructor = menuBuilderClass
			.getDeclaredConstructor(Context.class);
			return (Menu) constructor.newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
