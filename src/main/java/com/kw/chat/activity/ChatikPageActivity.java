/*
 * Main screen of the chat client, which ties the background ChatikService to the UI: on phones a
 * three-page ViewPager (chat list, chat, nick list), on large screens a tablet layout with
 * collapsible side panels. onCreate reads SharedPreferences and the language, starts the service
 * and the login screen when the service is not running, builds the reusable dialogs, and then
 * applies the settings through zastosujUstawienia. Many fields are static so that other classes
 * (fragments, the service) can call static methods such as getPriv, showError, enterPassword or
 * partRoom without holding the activity. Those methods rely on app, context, res and the dialogs
 * set in onCreate, so onCreate must have run before any of them is called. Dialog results and
 * sub-activity results flow back into ChatikService state and into the static refresh methods of
 * the fragments.
 */
package com.kw.chat.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.kw.chat.ChatikService;
import com.kw.chat.EmotsDialog;
import com.kw.chat.ErrMsg;
import com.kw.chat.R;
import com.kw.chat.Server;
import com.kw.chat.adapter.PagerAdapter;
import com.kw.chat.db.DbChatik;
import com.kw.chat.entries.NickItem;
import com.kw.chat.entries.Rozmowa;
import com.kw.chat.entries.TPokoj;
import com.kw.chat.fragment.ChatikFragment;
import com.kw.chat.fragment.ListChatsFragment;
import com.kw.chat.fragment.ListNicksFragment;
import com.kw.chat.test.Emoticons;
import com.kw.chat.utils.Prefs;
import com.kw.utils.Errors;
import com.kw.utils.IUtil;
import com.kw.utils.notification.Powiadomienia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

// main activity
public class ChatikPageActivity extends FragmentActivity  {

	/**
	 * Log tag taken from the class name; D is a debug flag that no code in this class reads.
	 */
	private static final String TAG = ChatikPageActivity.class.getSimpleName();
	private static final boolean D = false;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * GET_CODE_PREF returns from settings, GET_CODE_ROOMS from the channel list, GET_CODE_MYINFO
     * from the own-info screen and GET_CODE_NICKINFO from a nick's info screen.
     */
    private static final int GET_CODE = 0;
    private static final int GET_CODE_PREF = 1;

    /**
     * Public, because the room dialog built in the static dialogRoom also starts the channel list
     * with this code.
     */
    public static final int GET_CODE_ROOMS = 2;

    private static final int GET_CODE_NICKS = 0;

    private static final int GET_CODE_MYINFO = 3;

    public static final int GET_CODE_NICKINFO = 4;

    /**
     * Filled from the R.bool.isLarge resource in onCreate; it chooses between the tablet layout
     * and the pager layout, and many branches below test it.
     */
    public static boolean isTablet = true;

	/**
	 * Static dialogs built once per onCreate and reused by the static entry points. getPriv and
	 * partRoom only change their title or message before show().
	 */
	private static AlertDialog adInvite;
	private static AlertDialog adPartRoom;
    public static Dialog adListEmots;

    /**
     * Last error code passed to showError; only stored here.
     */
    private static Integer lastErrNumber;

	/**
	 * Default SharedPreferences, set at the start of onCreate and read by the static and instance
	 * methods alike.
	 */
	private static SharedPreferences SP;
	private SharedPreferences.Editor editorSP;  // do zapisow gdy edycja jakis SP wlasnie

	private static Context context;
	private static Resources res;

    /**
     * The current activity instance, used as the Context and owner for dialogs and
     * startActivityForResult from static methods.
     */
    private static FragmentActivity app;

	/**
	 * isRun is true from onCreate (and again from onResume) until onDestroy; getPriv only shows
	 * the invite dialog while it is true. isActive is true only between onResume and onPause.
	 */
	private static boolean isRun = false;
	private static boolean isActive = false;

	/**
	 * nameTmp holds the inviting nick for the invite dialog. pokojTmp holds the room whose part
	 * dialog is about to be shown; it starts as an empty TPokoj so that createPartRoom can read
	 * alias before any room is chosen.
	 */
	private static String nameTmp;
	private static TPokoj pokojTmp = new TPokoj();

    /**
     * Target of the pending part dialog, filled by partCurrentRoom or partRoom and read by the
     * dialog's OK button. After OK both return to -1, and a negative serverIdxPart makes OK call
     * the no-argument ChatikService.part().
     */
    private static int serverIdxPart = 1;
    private static int roomIdxPart = -1;

	// gdy z jakas przyczyna dialog chatika niszczony, to tu zostana zapamietanie ustawienia, by je odtworzyc
	public static boolean isRoomDialog = false;
	/**
	 * Room dialog built by dialogRoom. onActivityResult dismisses it after a GET_CODE_ROOMS
	 * result, so picking a room from the list also closes it.
	 */
	static AlertDialog adEnterRoom = null;
	private static AlertDialog dialogPassword;

	/**
	 * Bundle keys under which onSaveInstanceState stores the pager page and whether the room
	 * dialog was open.
	 */
	private static final String STATE_CURRENT_PAGE    = "current_page";
	private static final String STATE_IS_ROOM_DIALOG  = "is_room_dialog";

	/**
	 * Only assigned in initialisePaging, which runs on the phone layout. Page 0 is the chat list,
	 * 1 is the chat and PAGE_NICKS (2) is the nick list.
	 */
	public static ViewPager pager;
	protected static final int PAGE_NICKS = 2;

	private static PagerAdapter mPagerAdapter;

	private Powiadomienia alarmBar;

	private AlertDialog adPriv;

	/**
	 * Pager page to show. It starts at the chat page (1), is updated by onPageSelected and is
	 * restored from the saved state.
	 */
	public int currentPage = 1;

	/**
	 * From the R.bool.isLandscape resource; it selects which pair of panel visibility keys (…_land
	 * or …_port) the tablet panels use.
	 */
	private boolean isLandscape;

	private String prefTheme = "white";

	/**
	 * Tablet-only views for the two side panels and their toggle buttons. The two drawable ids are
	 * arrow icons chosen from the theme in onCreate and are swapped between the buttons to show
	 * the direction each toggle will move.
	 */
	private View btnLeftPanel, btnRightPanel;
	private ImageView imgLeftSide, imgRightSide;
	private int imgLeftSideId, imgRightSideId;
	private LinearLayout lPanel, rPanel;
	private LinearLayout bkgLeftSide, bkgRightSide;

	private AlertDialog adGetEmots;

    /**
     * Shared error-message helper, created in onCreate and used by the static methods and dialog
     * callbacks.
     */
    public static ErrMsg errMsg;


    /**
     * Request code and permission list for the runtime storage request made before downloading
     * emoticons; onRequestPermissionsResult matches on this code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_EMOTS = 103;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	/**
	 * Builds the screen. The language is applied before super.onCreate and before any layout is
	 * set, so the inflated views already use the chosen locale. If the service is not running, it
	 * is started and the login activity opens at the end. Then the dialogs are created, isRun is
	 * set and the saved settings are applied to the service.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // SP and editorSP must exist before langSetting, which reads pref_language from SP.
        SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editorSP = SP.edit();

		// zainicjuj obiekt "prefs" do czytania i pisania ustawien
		Prefs.initialize(getApplicationContext());
		Prefs.getInstance();

		langSetting(); 		// definiuj jezyk i set locale
		
		super.onCreate(savedInstanceState);

        // Static handles used by the static methods of this class; they point at the newest
        // instance.
        app = this;
		context = this;
		res = getResources();

		isTablet = res.getBoolean(R.bool.isLarge);
		isLandscape = res.getBoolean(R.bool.isLandscape);

		// Set only when this call had to start the service, which means there is no session yet
		// and the login screen must follow.
		boolean uruchomLogowanie = false;

		// w razie braku serwisu to uruchom ponownie
		if (!ChatikService.isRun) {
			startService(new Intent(this, ChatikService.class));
			uruchomLogowanie = true;
		}

		// Action bar and the legacy home icon view; the padding differs between phones and
		// tablets, and on phones the home icon also acts as "up".
		ActionBar actionBar = this.getActionBar();
		ImageView view = (ImageView) findViewById(android.R.id.home);  // stara ikonka

		if (! isTablet) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
			view.setPadding(8,0,0,0);
        }
        else {
			view.setPadding(0,0,16,0);
		}
        // Any theme value containing "white" gets a blue_1 action bar and the dark arrow icons;
        // every other value keeps the default bar and uses the light arrows.
        prefTheme = SP.getString("background_color", "white");
        if (prefTheme.contains("white")) {
        	    // pasek zadan
				ShapeDrawable bkg = new ShapeDrawable(new RectShape());
				bkg.getPaint().setColor(res.getColor(R.color.blue_1));
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(bkg);
                }

				imgLeftSideId = R.drawable.ic_arrow_left_dark;
				imgRightSideId = R.drawable.ic_arrow_right_dark;
		} else {
				imgLeftSideId = R.drawable.ic_arrow_left_light;
				imgRightSideId = R.drawable.ic_arrow_right_light;
		}

		// The launching intent and this activity are handed to the service so that it can reach
		// the UI later.
		Intent intent = getIntent();
		ChatikService.setChatikIntent(intent);
		ChatikService.setChatikContext(this);

		// utworz aplikacyjna karte sd
		String appDir = IUtil.createAppDir(context);
		// The directory returned by IUtil.createAppDir becomes the service's working directory.
		// createAdGetEmoticons may later replace it with another path.
		ChatikService.appDir = appDir;

        errMsg = new ErrMsg(this);

        alarmBar = new Powiadomienia(this, intent, R.layout.fragment_chatik, R.drawable.ib_chatik);
		// Tablet layout: both side panels are shown together and no pager is created, so pager
		// stays unassigned in this branch.
		if (isTablet) {

    		super.setContentView(R.layout.tablet_view);

			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

			lPanel = (LinearLayout) findViewById(R.id.layoutLeft);
			rPanel = (LinearLayout) findViewById(R.id.layoutRight);

			btnLeftPanel = findViewById(R.id.btnLeftSide);
			btnRightPanel = findViewById(R.id.btnRightSide);

			imgLeftSide = (ImageView) findViewById(R.id.imgLeftSide);
			imgRightSide = (ImageView) findViewById(R.id.imgRightSide);

			bkgLeftSide = (LinearLayout) findViewById(R.id.bkgLeftSide);
			bkgRightSide = (LinearLayout) findViewById(R.id.bkgRightSide);

			btnLeftPanel.setOnClickListener(btnSideOnClickListener);
			btnRightPanel.setOnClickListener(btnSideOnClickListener);
			bkgRightSide.setOnClickListener(btnSideOnClickListener);

			FrameLayout divider_l = (FrameLayout) findViewById(R.id.layout_divider_l);
			FrameLayout divider_r = (FrameLayout) findViewById(R.id.layout_divider_r);

			if (prefTheme.contains("white")) {

				bkgLeftSide.setBackgroundResource(R.drawable.tab_left_light_selector);
				bkgRightSide.setBackgroundResource(R.drawable.tab_right_light_selector);

				divider_l.setBackgroundResource(R.color.gray_bg_foto);
				divider_r.setBackgroundResource(R.color.gray_bg_foto);

			} else {

				bkgLeftSide.setBackgroundResource(R.drawable.tab_left_dark_selector);
				bkgRightSide.setBackgroundResource(R.drawable.tab_right_dark_selector);

				divider_l.setBackgroundColor(Color.BLACK);
				divider_r.setBackgroundColor(Color.BLACK);
			}

			// Each panel's visibility is stored separately for landscape and portrait, defaulting
			// to shown. A hidden left panel shows the right-pointing icon on its button and a
			// hidden right panel shows the left-pointing icon, matching btnSideOnClickListener.
			boolean showLeftPanel = true, showRightPanel = true;
			if (isLandscape) {
				showLeftPanel = SP.getBoolean("panel_left_land", true);
				showRightPanel = SP.getBoolean("panel_right_land", true);
			} else {
				showLeftPanel = SP.getBoolean("panel_left_port", true);
				showRightPanel = SP.getBoolean("panel_right_port", true);
			}
			if (!showLeftPanel) {
				lPanel.setVisibility(View.GONE);
				imgLeftSide.setImageResource(imgRightSideId);
			} else {
				imgLeftSide.setImageResource(imgLeftSideId);
			}
			if (!showRightPanel) {
				rPanel.setVisibility(View.GONE);
				imgRightSide.setImageResource(imgLeftSideId);
			} else {
				imgRightSide.setImageResource(imgRightSideId);
			}
		}
		else { 
    		// wpp to normalny widok


			super.setContentView(R.layout.activity_chatik_page);

			// Phone layout: the three fragments are placed in a ViewPager.
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

			initialisePaging();
		}

		if (uruchomLogowanie) {

			// uruchom dialog logowania
			Intent loginActivity = new Intent(this, LoginActivity.class);
			startActivity(loginActivity);

		}

		// All four dialogs are created before isRun is set; the static methods that show them
		// assume they exist.
		createAdPriv();
		createAdInvite();
		createAdEmoticons(appDir);
		createPartRoom();

        isRun = true;

		// The notification helper is given to the service only after it is built above.
		ChatikService.setAlarmBar(alarmBar);

		// Pushes the saved preferences into the service's static fields and sets the notification
		// state.
		zastosujUstawienia();
        // ukryj klawiature przy starcie
        this.app = this;
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Saves the pager page and the room-dialog flag so that a recreated activity can restore
		// them in onRestoreInstanceState.
		outState.putInt(STATE_CURRENT_PAGE, currentPage);
		outState.putBoolean(STATE_IS_ROOM_DIALOG, isRoomDialog);
		
		super.onSaveInstanceState(outState);		
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Restored values overwrite the defaults; currentPage is applied by the Runnable that
		// initialisePaging posts to the pager.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			
			currentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE);
			isRoomDialog = savedInstanceState.getBoolean(STATE_IS_ROOM_DIALOG);
		}
	}
	
	
    //Initialise the fragments to be paged
    private void initialisePaging() {
    	
        // Builds the three fragments in page order (chat list, chat, nick list) and their titles,
        // which must stay in the same order, then wires the adapter and the page listener to the
        // pager.
        List<Fragment> fragments = new Vector<>();
        fragments.add(Fragment.instantiate(this, ListChatsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, ChatikFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, ListNicksFragment.class.getName()));
        
        List<String> titleFragments = new Vector<>();
        titleFragments.add(getString(R.string.title_bar_chats));
        // The middle title names the current conversation: "system" when there are no servers yet,
        // the alias of the current dialog when the current server has channels, otherwise the
        // server's currentDialog string.
        if (ChatikService.servers == null || ChatikService.servers.size() < 1) {
            titleFragments.add("system");
        } else {
            if (ChatikService.servers.get(ChatikService.serverIdx).channels.size() > 0) {  // wpisz nazwe aktualnego pokoju
                titleFragments.add(ChatikService.getCurrentDialog().alias);
            } else {
                titleFragments.add(ChatikService.servers.get(ChatikService.serverIdx).currentDialog);
            }
        }
        titleFragments.add(getString(R.string.title_bar_nicks));
        
        mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments, titleFragments);

        pager = (ViewPager) super.findViewById(R.id.pager);

		// The page margin of 8 dp is converted to pixels with the screen density; for example at
		// density 2.0 it becomes 16 px.
		pager.setPageMargin( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                res.getDisplayMetrics()));

		if (prefTheme.contains("white")) {
			pager.setPageMarginDrawable(android.R.color.white);
		} else {
			pager.setPageMarginDrawable(R.color.tab_strip_background);
		}

        pager.setAdapter(mPagerAdapter);

        pager.setOnPageChangeListener(myPageChangeListener);
        
        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip); 
        tabStrip.setTabIndicatorColorResource(R.color.blue_1);

		// po utworzeniu widoku ustaw zapamietana strone
		pager.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Posted so that it runs after the pager has been set up. It moves to the
					// saved page, which is 1 (chat) unless a different page was saved.
					if (! isTablet) {
						pager.setCurrentItem(currentPage);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

    }

    /**
     * Lets the fragments rename a tab, for example when the current room changes. It relies on
     * mPagerAdapter, which initialisePaging creates on phones.
     */
    public static void setPageTitle(int nr, String title) {

    	mPagerAdapter.setPageTitle(nr, title);
		mPagerAdapter.notifyDataSetChanged();
	}


	// sluchacz zmiany strony pagera
	ViewPager.OnPageChangeListener myPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

			// do nothing
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			// do nothing
		}

		// zmiana strony w mobilnych
		@Override
		public void onPageSelected(int position) {

			// Remembers the page so that rotation and onBackPressed see it, then tells the
			// fragment on that page to refresh its title and, for lists, its content. Reaching the
			// nick list also hides the soft keyboard.
			currentPage = position;

			switch (position) {

			case 0:
                // wybrano listę kanałów
                ListChatsFragment.refreshView();
                ListChatsFragment.setTitle();
				break;

			case 1:
				ChatikFragment.setTitle();
				break;

			case PAGE_NICKS:
				ListNicksFragment.setTitle();
                ListNicksFragment.refreshView();
                app.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				break;

			default:
				break;
			}
		}
	};
	

	/**
	 * Marks the activity as running and visible. When the service is up, returning clears away
	 * status if prefPriv is set and shows the running notification with sound and vibration off.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		isRun = true;
		isActive = true;

		if (ChatikService.isRun) {

			// bezczynnosc tylko w momencie powrotu do aplikacji
			if (ChatikService.prefPriv) {
				ChatikService.setAway(0);
            }

			// mamy Chatika, czyli ustaw jego aktualna wartosc powiadomienia
			alarmBar.setPrefs(
					ChatikService.notifySet,
					false,
					false
			);

			// uruchom powiadomienie na belce systemowej
			alarmBar.show(getString(R.string.app_name), getString(R.string.app_name), "");
		}
	}


	/**
	 * Resets the service's wake-lock timer each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {

		ChatikService.wakeLockTimerReset();

		isActive = false;
		super.onPause();
	}


	/**
	 * With the service still running, away status is set and the notification is replaced by one
	 * whose text is tekst_zajety, so the session keeps showing without the activity.
	 */
	@Override
	protected void onDestroy() {
		isRun = false;

		if (ChatikService.isRun) {
			ChatikService.setAway(1);  // przy zamknieciu okna Activity, bedzie zawsze wpis

			// uruchom powiadomienie na belce systemowej
			alarmBar.setPrefs(
					ChatikService.notifySet,
					false,
					false
			); 

			// zamienimy powiadomienie na inicjalizacyjne informujace ze chatik dziala ale bez programu
			alarmBar.show(getString(R.string.app_name), getString(R.string.app_name), getString(R.string.tekst_zajety));
		}

		super.onDestroy();
	}


	/**
	 * On tablets, without a pager, or on the chat page, Back closes the activity; on the chat list
	 * or nick list it scrolls back to the chat page instead. For example, on page 2 one Back press
	 * goes to page 1 and a second one finishes.
	 */
	@Override
	public void onBackPressed() {

		if ((isTablet) || pager == null || pager.getCurrentItem() == 1) {
			super.onBackPressed();
			finish();
        } else {  // wroc do strony czatu
			if (! isTablet) {
				pager.setCurrentItem(1, true);
			}
        }
    }


	/**
	 * Odbierz wyniki uruchomionych aktywnosci
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results are matched on requestCode alone; each branch tests its own code, and the room
		// and nick-info branches also need data to be non-null.
		super.onActivityResult(requestCode, resultCode, data);

		// After settings close, the locale is reapplied (the saved language, or the system
		// language when none is set) and the activity is restarted with its own intent.
		if (requestCode == GET_CODE_PREF) { // startuje jako resultcode=1

            if (! langSetting()) {  // pobierz ustawiony jezyk, jak brak to pobierz systemowy
                langSystem();
            }

			final Intent myIntent = getIntent();

			finish();
			startActivity(myIntent);

				// The settings are applied 700 ms later through a Handler, after the finish and
				// restart above have been started.
				new Handler().postDelayed(new Runnable() {
					public void run() {

						zastosujUstawienia();
						ChatikFragment.zastosujUstawienia();
					}
				}, 700);

		}
        if (requestCode == GET_CODE_ROOMS && data != null) {

            // The channel list returns the chosen room name as the intent action and a non-zero
            // "err" extra on failure.
            String room = data.getAction();
            int err = data.getIntExtra("err", 0);
            if (err != 0) {

                showError(err);
            } else {

                // The room is only switched when it has an index above 0 and, on phones, the pager
                // is not already showing the chat page (tablets have no pager).
                int roomIndeks = ChatikService.servers.get(ChatikService.serverIdx).getIndeks(room);
                if (roomIndeks > 0 && (isTablet || pager.getCurrentItem() != 1)) {
                    ChatikFragment.changeRoom(ChatikService.serverIdx, roomIndeks, 1);
                }

            }

            // zamknij dialog wejscia w roomie
            if (adEnterRoom != null) {
                // Closes the join dialog that may have started the channel list through its list
                // button.
                adEnterRoom.dismiss();
            }

        }
        if (requestCode == GET_CODE_MYINFO) {

            if (!ChatikService.nickRegistered) {
                showMessage(this.getString(R.string.tekst_save_myinfo_unreg));
            }
        }
        // After a nick's info screen, when avatars are enabled, the nick record from the database
        // replaces the matching entry in the current room's nick list so that its avatar appears.
        if (requestCode == GET_CODE_NICKINFO && data != null) {

            if (ChatikService.prefAvatars) {

                String nick = data.getAction();
                NickItem ni = DbChatik.getInstance(this).getNick(nick);

                if (ni.avatarImg != null) {

                    // zamien nick na liscie aktualnego pokoju
                    String wizNick = ni.name;
                    // Linear search that stops on a name match or at the last index. Example:
                    // nicks [a, b, c] and wizNick "b" stop at i = 1. With no match, i ends at
                    // size-1 and the check below fails, so nothing is replaced.
                    NickItem currentNick = ChatikService.getCurrentDialog().nicks.get(0);

                    int i = 0;
                    while (wizNick.equals(currentNick.name) == false &&
                            i < ChatikService.getCurrentDialog().nicks.size() - 1) {
                        i++;
                        currentNick = ChatikService.getCurrentDialog().nicks.get(i);
                    }
                    if (wizNick.equals(currentNick.name)) {
                        // Carries over the mode of the old entry, since the record from the
                        // database is stored in place of the list item.
                        ni.mode = currentNick.mode;
                        ChatikService.getCurrentDialog().nicks.set(i, ni);

                        ListNicksFragment.refreshView();
                    }
                }

            }

        }
    }


    /**
     * Applies the saved pref_language to this activity's resources and returns true. The default
     * "xx" (any value containing "xx") means no choice was saved, so it returns false and leaves
     * the configuration unchanged. ChatikService.locale gets the raw value either way.
     */
    private boolean langSetting() {

        String lang = SP.getString("pref_language", "xx");  // deflt "xx"
        ChatikService.locale = lang;

        if (! lang.contains("xx")) {
            Locale locale = new Locale(lang);

            Resources res = getResources();
            // Copies the current configuration, so only the locale changes.
            Configuration config = new Configuration(res.getConfiguration());
            config.locale = locale;
            res.updateConfiguration(config, null);
            return true;
        }
        return false;
    }


    /**
     * Falls back to the device default locale and stores its language code in the service.
     */
    private void langSystem() {

        Locale locale = Locale.getDefault();

        Resources res = getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, null);
        ChatikService.locale = locale.getLanguage();
    }


	/**
	 * Utworz menu opcji
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only tablets inflate a menu here; on phones the options menu is opened from the home
		// icon in onMenuItemSelected.
		if (isTablet) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.chatik_tablet, menu);
		}

		super.onCreateOptionsMenu(menu);
		return true;
	}

    /**
     * Dispatches the menu actions. Settings, room list and own info use request codes handled in
     * onActivityResult. Exit clears the service state and stops the service before finishing.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            case R.id.action_settings:
                intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivityForResult(intent, GET_CODE_PREF);
                return true;

            case R.id.action_exit:

                ChatikService.initClear();

                stopService(new Intent(this, ChatikService.class));

                finish();
                return true;

            case R.id.action_connect:
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_listfriends:
                // A current nick beginning with '~' is rejected with ERR_NICK_TEMP for the friends
                // list, the ignore list and own info. An empty nick passes the check.
                if (ChatikService.currentNick.length() > 0 && ChatikService.currentNick.charAt(0) == '~') {
                    errMsg.showError(Errors.ERR_NICK_TEMP, context);   // musisz mieć swojego nicka zarejetrowanego
                } else {
                    intent = new Intent(this.getApplicationContext(), ListFriendsActivity.class);
                    startActivityForResult(intent, 0);
                }
                return true;

            case R.id.action_listignore:
                if (ChatikService.currentNick.length() > 0 && ChatikService.currentNick.charAt(0) == '~') {
                    errMsg.showError(Errors.ERR_NICK_TEMP, context);   // musisz mieć swojego nicka zarejetrowanego
                } else {
                    intent = new Intent(this.getApplicationContext(), ListIgnoreActivity.class);
                    startActivityForResult(intent, 0);
                }
                return true;

            case R.id.action_getemoticons:
                createAdGetEmoticons();
                adGetEmots.show();
                return true;

            case R.id.action_getemoticons_top:  // z top menu
                createAdGetEmoticons();
                adGetEmots.show();
                return true;

            case R.id.action_join:
                dialogRoom();
                return true;

			case R.id.action_listroom:
                intent = new Intent(this.getApplicationContext(),
                        ChannelsActivity.class);

                // The channel list is always opened for the Server.CHATIK entry, not for the
                // current serverIdx.
                intent.putExtra(Server.EXTRA_ID, ChatikService.servers.get(Server.CHATIK).id);

                startActivityForResult(intent,
                        GET_CODE_ROOMS);

				return true;

            case R.id.action_part:
                partCurrentRoom();
                ListChatsFragment.refreshView();
                return true;

            case R.id.action_priv:
                adPriv.show();
                return true;

            case R.id.action_savedialog:
                // roomToFile returns 0 on success; any other value is shown as ERR_IO_FILE.
                int err = ChatikService.roomToFile();
                if (err == 0) {
                    showMessage(getString(R.string.tekst_savein));
                } else {
                    errMsg.showError(Errors.ERR_IO_FILE);
                }

                return true;

            case R.id.action_clean:
                // Clears only the messages held by the fragment's list and redraws it.
                ChatikFragment.mesgi.clear();
                ChatikFragment.notifyRefresh();
                return true;

            case R.id.action_myinfo:

                if (ChatikService.currentNick.length() > 0 && ChatikService.currentNick.charAt(0) == '~') {
                    errMsg.showError(Errors.ERR_NICK_TEMP, context);   // musisz mieć swojego nicka zarejetrowanego
                } else {
                    intent = new Intent(this.getApplicationContext(), OwnInfoActivity.class);
                    startActivityForResult(intent, GET_CODE_MYINFO);
                }
                return true;

            case R.id.action_view_text:  // zamieniamy widok na pole tekstowe
                ChatikFragment.setViewText();
				return true;

            case R.id.action_view_list:  // zamieniamy widok na liste wiadomosci
                ChatikFragment.setViewList();
                return true;

            case R.id.action_share_link:

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_share));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                share.setType("text/plain");

                // Started through a chooser, so the user picks the app that sends the shared text.
                context.startActivity(Intent.createChooser(share, getString(R.string.share_chooser)));

                return true;

            case android.R.id.home:  // wcisniecie ikony aplikacji Chatik
                // On phones the app icon opens the options menu; on tablets it does nothing.
                if (!isTablet) {
                    openOptionsMenu();
                }
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

	/**
	 * Toggles a tablet side panel and commits its new visibility under the key for the current
	 * orientation, so the next onCreate restores it. The button and the background area both
	 * toggle the left panel; every other view toggles the right one.
	 */
	private View.OnClickListener btnSideOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			boolean isVisible;

			if  (v.getId() == R.id.btnLeftSide || v.getId() == R.id.bkgLeftSide) {

				if (lPanel.getVisibility() == View.VISIBLE) {
					lPanel.setVisibility(View.GONE);
					isVisible = false;
					// A hidden left panel shows the right-pointing icon and a visible one shows
					// the left-pointing icon; the right panel uses the mirror image.
					imgLeftSide.setImageResource(imgRightSideId);
                } else {
					lPanel.setVisibility(View.VISIBLE);
					isVisible = true;
					imgLeftSide.setImageResource(imgLeftSideId);
				}
				if (isLandscape) {
					editorSP.putBoolean("panel_left_land", isVisible);
                } else {
					editorSP.putBoolean("panel_left_port", isVisible);
				}
				editorSP.commit();
            } else {  // right panel

				if (rPanel.getVisibility() == View.VISIBLE) {
					rPanel.setVisibility(View.GONE);
					isVisible = false;
					imgRightSide.setImageResource(imgLeftSideId);
				}
				else {
					rPanel.setVisibility(View.VISIBLE);
					isVisible = true;
					imgRightSide.setImageResource(imgRightSideId);
				}
				if (isLandscape) {
					editorSP.putBoolean("panel_right_land", isVisible);
                } else {
					editorSP.putBoolean("panel_right_port", isVisible);
				}
				editorSP.commit();
			}
		}
		
	};


	/**
	 * Copies the preferences into ChatikService's static fields and sends the matching commands to
	 * it. prefpriv and prefmoder are read through Prefs and written back, so their defaults become
	 * stored values. The other options come from SP.
	 */
	private void zastosujUstawienia() {

		Prefs prefs = Prefs.getInstance();

		String tmp;

		ChatikService.prefPriv = prefs.getBoolean("prefpriv", true);
		prefs.putBoolean("prefpriv", ChatikService.prefPriv);

		ChatikService.prefModeR = prefs.getBoolean("prefmoder", true);
		prefs.putBoolean("prefmoder", ChatikService.prefModeR);

		// prefpriv selects away 0 when on and away 1 when off; prefmoder sends mode "-R" when on
		// and "+R" when off.
		if (ChatikService.prefPriv) {
			ChatikService.setAway(0);
        } else {
			ChatikService.setAway(1);
        }

		if (ChatikService.prefModeR) {
			ChatikService.setModeNick("-R");
        } else {
			ChatikService.setModeNick("+R");
        }

        boolean showNotify = SP.getBoolean("show_notification", true);
        ChatikService.notifySet = showNotify;

        ChatikService.prefNickVibra = SP.getBoolean("show_nick_vibra", true);
        ChatikService.prefNickSound = SP.getBoolean("show_nick_sound", false);
        ChatikService.prefFriendVibra = SP.getBoolean("show_friend_vibra", false);
        ChatikService.prefFriendSound = SP.getBoolean("show_friend_sound", false);
        ChatikService.prefKomVibra = SP.getBoolean("show_kom_vibra", false);
        ChatikService.prefKomSound = SP.getBoolean("show_kom_sound", false);
        ChatikService.prefWakeLock = SP.getBoolean("wake_lock", false);
        ChatikService.prefKeyb = SP.getBoolean("pref_keyb", false);

        // Builds the prefix put before outgoing text. Bold and italic give "%Fbi%"; a colour value
        // longer than five characters adds "%C" plus the colour and "%". Example: bold only with
        // colour 010101 gives "%Fb%%C010101%".
        ChatikService.prefTextoutColor = SP.getString("textout_color", "");
        ChatikService.prefTextoutBold = SP.getBoolean("textout_bold", false);
        ChatikService.prefTextoutItalic = SP.getBoolean("textout_italic", false);
        String pomTextout = "";
        if (ChatikService.prefTextoutBold || ChatikService.prefTextoutItalic) {
            pomTextout = "%F";
            if (ChatikService.prefTextoutBold)  pomTextout += "b";
            if (ChatikService.prefTextoutItalic) pomTextout += "i";
            pomTextout += "%";
        }
        if (ChatikService.prefTextoutColor.length() > 5) {
            pomTextout += "%C" + ChatikService.prefTextoutColor + "%";     // przyklad=%C010101%tekst
        }
        ChatikService.onetTextoutFormat = pomTextout;

        editorSP.commit();

		// The wake-lock time is stored as text. The default "xx" does not parse, so it falls back
		// to 20 and writes 20 back through the editor. An empty string skips the whole block and
		// leaves prefWakeLockTime unchanged.
		tmp = SP.getString("wake_lock_time", "xx");   // zwraca napis

		if (tmp.length() > 0) {

			int wakeLockTime = 20;
			try {
				wakeLockTime = Integer.parseInt(tmp);
			} catch (Exception e) {
				editorSP.putString("wake_lock_time", String.valueOf(wakeLockTime));
			}
			// minimum uspania to 1 min
			if (wakeLockTime < 1) wakeLockTime = 1;

			ChatikService.prefWakeLockTime = wakeLockTime;
			// The service's timer is reset only when the service is running, so it uses the new
			// time.
			if (ChatikService.isRun) {  // manipuluje zatrzymywaniem procesora
				ChatikService.wakeLockTimerReset();
            }
		}

		// The notification is shown with the app name when show_notification is on and cancelled
		// otherwise; sound and vibration stay off for this notification.
		alarmBar.setPrefs(
				showNotify,
				false,
				false
		); // show+sound+vibra

		if (showNotify) {
			// uruchom powiadomienie na belce systemowej
			alarmBar.show(getString(R.string.app_name), getString(R.string.app_name), "");
        } else {
			alarmBar.cancel();
		}

	}

	/**
	 * Lets other classes check whether the activity is in the foreground (between onResume and
	 * onPause).
	 */
	public static boolean isActive() {
		return isActive;
	}


	/**
	 * Called when an invite arrives. A room name beginning with '^' marks a private conversation
	 * invite; anything else is an invite to that room. The text is set even when the activity is
	 * not running, but the dialog is shown only while isRun is true. OK calls ChatikService.join()
	 * and No calls invReject.
	 */
	public static void getPriv(String nickName, String roomName) {  // zaproszenie prywatne lub do pokoju

		nameTmp = nickName;
		
		if (roomName.charAt(0) == '^') {   // zaproszenie priv ma znak ^ przed nickiem
			
			adInvite.setTitle(R.string.title_invite_priv);
			adInvite.setMessage(nameTmp + " " + res.getString(R.string.tekst_invitepriv));
		}
		else {
			
			adInvite.setTitle(R.string.title_invite_room);
			adInvite.setMessage(nameTmp + " " + res.getString(R.string.tekst_inviteroom) + " " + roomName + 
					"\n" + res.getString(R.string.tekst_inviteroom_q));
		}
		if (isRun) {
			
			adInvite.show();
		}	
	}


	// zapamietaj blad i pokaz go
	public static void showError(int numer) {

		// The code is stored and shown through errMsg in the current activity.
		lastErrNumber = numer;

        errMsg.showError(lastErrNumber, app);
	}


	/**
	 * Public entry for the join button, which opens the same dialog as the join menu action.
	 */
	public static void enterRoom() {  // wcisnieto przycisk join

		dialogRoom();
	}


    /**
     * Shows the password prompt for the current nick; blad true switches the title to the
     * wrong-password message. Any earlier prompt is cancelled first so that a new one is built
     * with the fresh title. Exceptions are logged so that a call with no usable window does not
     * crash the caller.
     */
    public static void enterPassword(boolean blad) {

        try {

            if (dialogPassword != null) {
                dialogPassword.cancel();
            }
            if (dialogPassword == null || (dialogPassword != null && dialogPassword.isShowing() == false)) {
                dialogPassword(blad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes the password prompt, if one exists, without identifying.
     */
    public static void enterPasswordHide() {

        try {

            if (dialogPassword != null) {
                dialogPassword.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Asks to leave the current dialog. The target is stored in the static part fields with server
	 * index 1 and the current index of the Server.CHATIK entry, and the dialog's OK button reads
	 * them.
	 */
	public void partCurrentRoom() {

		TPokoj pokoj = ChatikService.getCurrentDialog();
		pokojTmp = pokoj;
        serverIdxPart = 1;
        roomIdxPart = ChatikService.servers.get(Server.CHATIK).currentIndeks;

        // zapytaj o opusczenie czatu
		adPartRoom.setMessage(res.getString(R.string.tekst_part_room) + " " + pokoj.alias + "?");
		adPartRoom.show();
	}

    /**
     * Same as partCurrentRoom, but for a conversation clicked in a list: its server and room
     * indexes become the target of the OK button.
     */
    public static void partRoom(Rozmowa klikniete) {

        TPokoj pokoj = ChatikService.servers.get(klikniete.serverIdx).channels.get(klikniete.roomIdx);

        pokojTmp = pokoj;
        serverIdxPart = klikniete.serverIdx;
        roomIdxPart = klikniete.roomIdx;

        // zapytaj o opusczenie czatu
        adPartRoom.setMessage(res.getString(R.string.tekst_part_room) + " " + pokoj.alias + "?");
        adPartRoom.show();
    }


	/**
	 * Builds a new join dialog on each call. A spinner holds the saved channel history and fills
	 * the text field, Join sends the typed name to ChatikService.join, and List opens the channel
	 * browser with GET_CODE_ROOMS. isRoomDialog stays true until the dialog is dismissed and is
	 * saved with the instance state.
	 */
	@SuppressLint("InflateParams")
	private static void dialogRoom() {  // pokaz dialog wejscia do pokoju

		final EditText editRoom; 
		
		isRoomDialog = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(app);

		builder.setTitle(R.string.title_join);
		
		LayoutInflater inflater = app.getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_room, null);
		ScrollView sv = new ScrollView(app);

		Button btnJoin;
		Button btnList;
		
		final Spinner spn;
		final ArrayList<String> lastRoom;
		ArrayAdapter<String> aa;
		
		spn = (Spinner) v.findViewById(R.id.spinner1);
		
		// History list from Prefs; the spinner and the selection listener both read from it.
		lastRoom = Prefs.getInstance().getLastChannels();   // wez historie

		// stworz adapter, zgodny z opcjami i ustaw go
		aa = new ArrayAdapter<String>(context, R.layout.empty_spinner_item, lastRoom);
		aa.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(aa);
	
		editRoom = (EditText) v.findViewById(R.id.edDlgChanName);

		btnJoin = (Button) v.findViewById(R.id.btnJoin);
		btnList = (Button) v.findViewById(R.id.btnList);
	
		sv.addView(v);
		builder.setView(sv);
		
		adEnterRoom = builder.create();

		adEnterRoom.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				isRoomDialog = false;
			}
		});		

		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
				String pom = lastRoom.get(position);
				editRoom.setText(pom);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}		
		});
		

		btnJoin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The text field decides what is joined, so the user can edit a name taken from
				// history. A non-zero code from join is shown as an error, and the dialog closes
				// in both cases.
				String pom2 = editRoom.getText().toString();

				int err = ChatikService.join(pom2);
				if (err != 0) {
					errMsg.showError(err);
				}
				
				try {
					adEnterRoom.dismiss();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}			
		});

		btnList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(app.getApplicationContext(),
						ChannelsActivity.class);

				intent.putExtra(Server.EXTRA_ID, ChatikService.servers.get(Server.CHATIK).id);

				// Started from the activity so that the result arrives in onActivityResult, which
				// also dismisses this dialog.
				app.startActivityForResult(intent, GET_CODE_ROOMS);
			}			
		});
		
		try {
			adEnterRoom.show();

			// Picking the newest (first) history entry fires the spinner listener, which copies that room
			// name into the edit field. It is done after show so the listener sees the visible
			// dialog.
			spn.setSelection(0);	
			
			// Keeps the soft keyboard hidden when the dialog opens.
			if (adEnterRoom != null && adEnterRoom.getWindow() != null) {
                adEnterRoom.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}


    // ------------------- dialog hasla ---------------------------
    private static void dialogPassword(boolean blad) {

        // Builds the NickServ password prompt, filled with the last saved password. OK saves the
        // entered text back to Prefs before sending it to nickServIdentify, so the next prompt
        // shows it again.
        AlertDialog.Builder builder = new AlertDialog.Builder(app);

        if (! blad) {
            builder.setTitle(
                    ChatikService.currentConfig.name + ": " + res.getString(R.string.enter_password) + " " +
                    ChatikService.currentNick);
        } else {
            builder.setTitle(
                    ChatikService.currentConfig.name + ": " + res.getString(R.string.err_password));
        }

        // pobierz i wstaw haslo nazwa do edit text
        String haslo = Prefs.getInstance().getString(Prefs.PREF_LAST_IDX_PASSWD);
        final EditText input = new EditText(app);
        input.setText(haslo);
        // Text input with the password variation, so the characters are masked.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton(res.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String haslo = input.getText().toString();
                Prefs.getInstance().setValue(Prefs.PREF_LAST_IDX_PASSWD, haslo);
                ChatikService.nickServIdentify(haslo);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(res.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialogPassword = builder.create();
        dialogPassword.show();
    }


	/**
	 * Dialog for opening a private conversation. The entered nick loses all spaces, is added as a
	 * channel of the current server, and the chat view then switches to that channel's index.
	 */
	private void createAdPriv() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final EditText editNick = new EditText(this);
        editNick.setSingleLine(true);
		builder.setView(editNick);

		builder.setTitle(R.string.title_priv);

		adPriv = builder.create();

		adPriv.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				int err = 0;
				String to = editNick.getText().toString().replace(" ", "").trim();
                ChatikService.servers.get(ChatikService.serverIdx).addChan(to);

                ChatikFragment.changeRoom(ChatikService.serverIdx,
                        ChatikService.servers.get(ChatikService.serverIdx).getIndeks(to), 1);

                if (err != 0) {
                    errMsg.showError(err);
                }
            }
        });
	}

	
	/**
	 * Invite dialog created once; getPriv replaces its title and message before each show.
	 */
	private void createAdInvite() {
		
		adInvite = new AlertDialog.Builder(this).create();
		
		adInvite.setTitle(getString(R.string.title_invite_priv));
		adInvite.setMessage(nameTmp + " zaprasza ci\u0119 do rozmowy prywatnej" + "\n" +"Odebra\u0107?");
		
		adInvite.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

		    	  ChatikService.join();
		    	  return;
		      }
		});
		
		adInvite.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_no), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

		     	  ChatikService.invReject();
		      }  	  
		});
	}


	/**
	 * Rebuilt on each use. The info text is shown and, when the SD card is not writable, a red
	 * warning too. The service's appDir becomes the internal files directory or a Chatik directory
	 * on external storage, which is created if missing.
	 */
	private void createAdGetEmoticons() {

		adGetEmots = new AlertDialog.Builder(this).create();
		
		adGetEmots.setTitle(getString(R.string.title_getemoticons));

        // ustaw padding dla this scroll view
        ScrollView sc = new ScrollView(this);
        int padding = (int) context.getResources().getDimension(R.dimen.padding_dialog);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tvInfo = new TextView(this);
        tvInfo.setText(getString(R.string.tekst_infoemoticons));
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvInfo.setPadding(padding,padding,padding,padding);
        ll.addView(tvInfo);

        if (! IUtil.isSDCardWritable()) {
            TextView tvErr = new TextView(this);
            tvErr.setText(getString(R.string.tekst_warningsd));
            tvErr.setTextColor(res.getColor(R.color.red));
            tvErr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvErr.setPadding(padding,padding,padding,padding);
            ll.addView(tvErr);

            ChatikService.appDir = context.getFilesDir().getAbsolutePath()+"/";

        } else {
            ChatikService.appDir = Environment.getExternalStorageDirectory()
                    + "/Chatik/";

            // utworz katalog aplikacji
            try {
                File appDirFile = new File(ChatikService.appDir);
                if (!appDirFile.exists())
                    appDirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sc.addView(ll);

        adGetEmots.setView(sc);

		adGetEmots.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btn_ok)
                , new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

                  Log.d(TAG, "onClick: sdk_int="+Build.VERSION.SDK_INT);

                  // dla androida marshmallow Api 23 sprawdź flagi do przechowywania
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                          && (ActivityCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                          || ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                      // We don't have permission so prompt the user
                      Log.d(TAG, "onClick: requestperm startuje");
                      // From API 23 on, a missing read or write storage permission is requested
                      // first; the download then starts in onRequestPermissionsResult.
                      ActivityCompat.requestPermissions(
                              app,
                              PERMISSIONS_STORAGE,
                              REQUEST_EXTERNAL_STORAGE_EMOTS
                      );
                  } else {
                      // With the permissions already granted, or on older versions, the download
                      // starts right away and reports through the notification helper.
                      new Emoticons(getBaseContext(), alarmBar).download();
                  }
		      }
		});

		adGetEmots.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_no), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		      }  	  
		});
	}


    /**
     * Handles the answer to the storage request made from the emoticon dialog. The download starts
     * unless any of the results is a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "onRequestPermissionsResult: requestCode="+requestCode);

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_EMOTS:  // na pobieranie emotek

                boolean ok = true;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    // pobierz emotki
                    Log.d(TAG, "onRequestPermissionsResult: granted");
                    new Emoticons(getBaseContext(), alarmBar).download();
                }
                break;
        }
    }


    // ----------------- lista ikonek -------------------------

    public static void createAdEmoticons(String appDir) {

        // Emoticon picker that reports the chosen item through resultEmots; appDir is passed so
        // that it can find the downloaded images.
        adListEmots = new EmotsDialog(context, resultEmots, appDir);

		adListEmots.setTitle(R.string.title_listemoticons);
	}


    /**
     * Receives the emoticon name chosen in EmotsDialog as msg.obj and appends it, with a "//"
     * prefix, to the chat input field.
     */
    static Handler resultEmots = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String emotka = (String) msg.obj;

            ChatikFragment.editSend.append("//" + emotka);
        }
    };


	/**
	 * Part dialog created once; partCurrentRoom and partRoom replace its message before each show.
	 * OK leaves the stored target, returns phones to the chat list and resets both indexes to -1.
	 */
	private void createPartRoom() {
		
		adPartRoom = new AlertDialog.Builder(this).create();
		
		adPartRoom.setTitle(getString(R.string.title_part_room));
		adPartRoom.setMessage(getString(R.string.tekst_part_room) + " " + pokojTmp.alias + "?");

		adPartRoom.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

		    	  // A negative serverIdxPart means no target was stored, so the service's
		    	  // no-argument part() is used.
		    	  if (serverIdxPart < 0) {
					  ChatikService.part();
				  } else {
					  ChatikService.part(serverIdxPart, roomIdxPart);
				  }
				  if (! isTablet) {
                      pager.setCurrentItem(0, true);
                  }

                  serverIdxPart = -1;
                  roomIdxPart = -1;
		      }
		});

		adPartRoom.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_no), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

		      	  return;
		      }  	  
		});
	}


	/**
	 * Short toast on the base context, used for save results and the own-info notice.
	 */
	private void showMessage(String tmp) {

		Toast.makeText(getBaseContext(), tmp, Toast.LENGTH_SHORT).show();	        
	}


	/**
	 * Static, so that code outside the activity can confirm a successful registration; it uses the
	 * static app and res set in onCreate.
	 */
	public static void showRegisterOk() {

        Toast.makeText(app
                , res.getString(R.string.register_success), Toast.LENGTH_LONG).show();
	}


}
