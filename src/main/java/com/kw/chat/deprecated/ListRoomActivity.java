/*
 * Lists every chat room from shared static lists and joins the room the user picks. A row may hold
 * several lines: the first is the room name and the second is its description. A join from a tap,
 * the context menu or the confirmation dialog calls the chat service, returns RESULT_OK with the
 * room name as the intent action, and finishes. Rooms whose description matches the adult marker
 * ask for confirmation first unless that has already been accepted. An autocomplete field over the
 * room names scrolls the list, and the static refreshNotify lets other code redraw both adapters
 * after the lists change.
 */
package com.kw.chat.deprecated;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.R;
import com.kw.chat.activity.ChatikPageActivity;
import com.kw.chat.utils.Prefs;

/**
 * Prezentuje listę pokoi
 */
@Deprecated
public class ListRoomActivity extends Activity {
	protected static final String TAG = ListRoomActivity.class.getSimpleName();
	private static final boolean D = false; // parametr do logów

	/**
	 * Static so that refreshNotify can reach them without an instance; refreshNotify therefore
	 * needs onCreate to have run, and it always uses the adapters of the most recently created
	 * activity.
	 */
	private static ArrayAdapter<String> adapterText;
	private static ColorTwoLinesAdapter<String> mTArrayAdapter;
	private Context context;
	/**
	 * Rebuilt by every call to createAdAdult and shown right after.
	 */
	private AlertDialog adAdult;
	private ErrMsg errMsg;
	  
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Resources res = getResources(); 
		errMsg = new ErrMsg(this);
	    setContentView(R.layout.activity_list_room);
	    setTitle(getString(R.string.title_channels_all));
		ActionBar actionBar = getActionBar();
		// The up arrow is handled in onMenuItemSelected, where android.R.id.home finishes the
		// activity.
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		String str = Prefs.getInstance(this).getTheme();
		if (str.contains("white"))  {
			ShapeDrawable bkg = new ShapeDrawable(new RectShape());
			bkg.getPaint().setColor(res.getColor(R.color.blue_1));
			if (actionBar != null) actionBar.setBackgroundDrawable(bkg);
		}

	    final LinearLayout lLayout = (LinearLayout) findViewById(R.id.LinearLayoutRoom);
	    // The keyboard starts hidden so the room list is visible first.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// can on/off keyboard

	    // Ogólny listView o wszystkich pokojach
	    final ListView lv = (ListView) findViewById(R.id.lvRooms);
        // Bound straight to the shared list, so entries added elsewhere appear once refreshNotify
        // is called.
        mTArrayAdapter = new ColorTwoLinesAdapter<String>(this, R.layout.item_list_2, OnetOld.listRooms);//simple_list_item_1
        lv.setAdapter(mTArrayAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> arg0,
	          View arg1, int position, long arg3) {
	          // Nazwa pokoju z listy - zależnie od tego czy wiele linii muszę wyciągnąć pierwszą linie
	          String linia = OnetOld.listRooms.get(position);
	          // Keeps the first line trimmed: "abc \ndesc" gives "abc", and a row with no newline
	          // is used whole.
	          final String room = linia.split("\n")[0].trim();
	          
	          // If adult rooms are not yet accepted and the description (the row's second line)
	          // contains "rotyczny", a confirmation dialog opens instead of joining.
	          if (!Prefs.getInstance().getAdultSet() && linia.contains("\n") && linia.split("\n", -1)[1].contains("rotyczny")){
	        	  createAdAdult(room); adAdult.show();  
	          } else {
				// On this tap path the activity sets its result and finishes even when join
				// returns an error; the context-menu path stays open on an error.
				int err = ChatikService.join(room);
				if (err != 0) ChatikPageActivity.showError(err);
				setResult(RESULT_OK, new Intent().setAction(room)); 
				finish();
	          }
	      }
	    });
        registerForContextMenu(lv);

    // SPOD OKIENKI WPISYWANIA NAZWY POKOJU
        adapterText = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, OnetOld.listRoomsName);
        final AutoCompleteTextView atextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
        atextView.setSelected(false);
        atextView.setSingleLine(true);
        atextView.setAdapter(adapterText);
        atextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	      @Override
  	      public void onItemClick(AdapterView<?> arg0,
  	          View arg1, int index, long arg3) {
  	    	  // Scrolls by looking up the picked name in the name list, so that list must share
  	    	  // its order with the row list.
  	    	  lv.setSelection(OnetOld.listRoomsName.indexOf(atextView.getText().toString()));
  	      }
  	    });

	    // Ustawienia koloru dla motywu str
	    if (str.contains("white"))  {
	    	mTArrayAdapter.setColors(new int[]{ res.getColor(R.color.list_transl_lt), res.getColor(R.color.list_transl_dk)});
	    	mTArrayAdapter.setTextColor(res.getColor(R.color.black));
	  		lv.setBackgroundColor(res.getColor(R.color.background_light_1));
	  		lLayout.setBackgroundColor(res.getColor(R.color.background_light_1));
	  		atextView.setTextColor(res.getColor(R.color.font_dark_blue));
	    } else {
	    	mTArrayAdapter.setColors(new int[]{ res.getColor(R.color.bg_gray_transp_dk), res.getColor(R.color.bg_gray_transp) });
	    	mTArrayAdapter.setTextColor(Color.WHITE);
	        lv.setBackgroundColor(Color.alpha(Color.BLACK));
	        lLayout.setBackgroundColor(Color.BLACK);
	        atextView.setTextColor(Color.WHITE);
	    }
        
	    // With fewer than two rooms loaded, a room list is requested at once; only negative codes
	    // are shown as errors.
	    if (OnetOld.listRooms.size()<2) {
	    	int err = ChatikService.onetListRoom();
	  		if (err < 0) errMsg.showError(err);
	    }
	  }
	  
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	// The header shows the whole row text, description included.
	menu.setHeaderTitle(OnetOld.listRooms.get(info.position));
    // Only the join item with id 8 is added here.
    menu.add(0, 8, 0, R.string.menu_join);
    }  
	  
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Nazwa pokoju z listy - zależnie od tego czy wiele linii muszę wyciągnąć pierwszą linie
   	String linia = OnetOld.listRooms.get(info.position);
   	final String room = linia.split("\n")[0].trim();

    switch (item.getItemId()) {
          case 20:
        	  // Removes the same index from all three parallel lists so they stay aligned, then
        	  // redraws both adapters.
        	  OnetOld.listRoomsName.remove(info.position);// usun pokoj z listy
        	  OnetOld.listRooms.remove(info.position);// usun pokoj z listy
        	  OnetOld.listRoomsCount.remove(info.position);// usun pokoj z listy
        	  refreshNotify();
              break;
          case 8:
  	      	  	// Dla wybierania pokoju 18+
          	  if (!Prefs.getInstance().getAdultSet() && linia.contains("\n") && linia.split("\n", -1)[1].contains("rotyczny")){
            	  createAdAdult(room); adAdult.show();  
              } else {
				// Unlike the tap path, this path finishes only when join returns 0.
				int err = ChatikService.join(room);
    			if (err != 0) {
    				errMsg.showError(err);
    			} else {
    				setResult(RESULT_OK, new Intent().setAction(room)); 
    				finish();
    			}
              }
              break;
          default:
              return super.onContextItemSelected(item);
      }
      return true;
    }  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	  getMenuInflater().inflate(R.menu.listrooms, menu);
      return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:  // ikonka w action barze
	            finish();
	    		break;
	    	case (R.id.action_refresh_listroom):
	  			// The same room-list request that onCreate makes, started here by hand.
	  			int err = ChatikService.onetListRoom();
	    		if (err < 0) errMsg.showError(err);
	    		break;
	    	case R.id.action_close:
	    		finish();
	    		break;
	    	case (R.id.action_share_link):
				// Sends plain text through the system chooser so the user picks the app that
				// shares it.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_share));
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				share.setType("text/plain");
				context.startActivity(Intent.createChooser(share, getString(R.string.share_chooser)));
				break;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
       return true;
    }

	  /**
	   * Refresh listy pokoi i wyboru po nazwie
	   */
	  public static void refreshNotify() {
		// Needs both adapters from onCreate; it only redraws them and does not reload the lists.
		mTArrayAdapter.notifyDataSetChanged();
		adapterText.notifyDataSetChanged();
	  }		

    /**
   * AdAdult Dialog Window 
   */
    private void createAdAdult(final String room) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(ListRoomActivity.this);
		TextView labelText = new TextView(this);
        CheckBox  cbTemp   = new CheckBox(this);
        LinearLayout lLayout=new LinearLayout(this);
        int padding = (int) context.getResources().getDimension(R.dimen.padding_dialog);
        lLayout.setPadding(padding, padding, padding, padding);
        
        lLayout.setOrientation(LinearLayout.VERTICAL);
        // The message is label_adult1, the room name, "?" and label_adult2, placed above the
        // checkbox in a padded vertical layout.
        lLayout.addView(labelText); labelText.setText(getString(R.string.label_adult1)+" "+room+"?"+getString(R.string.label_adult2));
        lLayout.addView(cbTemp); cbTemp.setText(R.string.label_adult_cb);
        cbTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		// The preference is stored as soon as the box changes, whatever button is pressed
        		// next; once it is set, later taps join without this dialog.
        		Prefs.getInstance().setAdultSet(isChecked);
        	}
        });
        builder.setView(lLayout);
        builder.setTitle(R.string.title_adult);
        adAdult = builder.create();
        adAdult.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
    			// Joins just like a direct tap: an error is shown, but the result is still set and
    			// the activity finishes.
    			int err = ChatikService.join(room);
    			if (err != 0) errMsg.showError(err);
    			setResult(RESULT_OK, new Intent().setAction(room)); 
    			finish();
        	}
        });
        // "No" only closes the dialog and leaves the user on the list.
        adAdult.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // nie wykonuj, nic nie rób
            }
        });
	}

    
}
