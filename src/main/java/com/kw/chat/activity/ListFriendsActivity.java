/*
 * Lists the user's friends, with online friends first and offline friends after, each group
 * sorted. The data lives in a static results list that backs a static adapter, so the static
 * refreshNotify can rebuild the list from ChatikService. refreshNotify only redraws once onCreate
 * has set the adapter. A tap on a row opens its context menu, which offers a private chat (online
 * friends only), nick info or deleting the friend. The options menu opens a dialog that adds a
 * friend by nick.
 */
package com.kw.chat.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.R;
import com.kw.chat.adapter.FriendsAdapter;
import com.kw.chat.utils.Prefs;

import java.util.ArrayList;
import java.util.Collections;

public class ListFriendsActivity extends ListActivity
{
    private static final String TAG = ListFriendsActivity.class.getSimpleName();
    private static final boolean D = false;
    /**
     * Request code used when starting NickInfoActivity for a result.
     */
    private static final int GET_CODE = 0; // request code for NickInfoActivity
    // data array for ListView & results
    protected static ArrayList<String> results = new ArrayList<>();
    /**
     * Static so refreshNotify can reach it without an instance; it stays null until the first
     * onCreate.
     */
    private static FriendsAdapter<String> friendsAdapter; // ListView adapter
    private ErrMsg errMsg;
    private AlertDialog adFriend;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_list);
        Resources res = getResources();
        // A theme name containing "white" gets a blue action bar and light list colours; any other
        // name gets the dark colours set below.
        String prefTheme = Prefs.getInstance().getTheme();

        setTitle(R.string.title_listfriends);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (prefTheme.contains("white"))
        {
            ShapeDrawable path = new ShapeDrawable(new RectShape());
            path.getPaint().setColor(getResources().getColor(R.color.blue_1));
            if (actionBar != null)
            {actionBar.setBackgroundDrawable(path);}
        }

        errMsg = new ErrMsg(this);

        // Collections.sort reorders ChatikService's own friend lists in place, and then the online
        // friends are copied ahead of the offline ones.
        Collections.sort(ChatikService.listFriendsOn);
        Collections.sort(ChatikService.listFriendsOff);
        results.clear(); // список юзеров
        results.addAll(ChatikService.listFriendsOn);
        results.addAll(ChatikService.listFriendsOff);

        // The adapter wraps results itself, so later clear and addAll calls on that list only need
        // notifyDataSetChanged.
        friendsAdapter = new FriendsAdapter<>(this, R.layout.item_list_2, results);
        setListAdapter(friendsAdapter);

        // colors depend on the selected theme
        ListView lv = getListView();
        if (prefTheme.contains("white"))
        {
            // The light theme passes a two-colour array and black text; the dark branch uses its
            // own pair, white text and a black list background.
            friendsAdapter.setColors(new int[]{res.getColor(R.color.list_transl_lt),
                    res.getColor(R.color.list_transl_dk)});
            friendsAdapter.setTextColor(res.getColor(R.color.black));
            lv.setBackgroundResource(R.color.background_light_1);
        }
        else
        {
            friendsAdapter.setColors(new int[]{res.getColor(R.color.listdk_transl_dk),
                    res.getColor(R.color.listdk_transl_lt)});
            friendsAdapter.setTextColor(0xffffffff);
            lv.setBackgroundColor(0xff000000);
        }
        // Because of the registration plus this click listener, a short tap opens the same context
        // menu as a long press.
        registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                view.showContextMenu();
            }
        });
    } // end of onCreate

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.setHeaderTitle(results.get(info.position));

        // Each entry is expected to hold a "\n", with the status on its second line. The
        // private-chat item is added only when that line contains "online".
        if (results.get(info.position).split("\n")[1].contains("online"))
            menu.add(Menu.NONE, 8, Menu.NONE, R.string.menu_priv_nick);
        // Ids 8, 10 and 13 match the cases in onContextItemSelected.
        menu.add(Menu.NONE, 10, Menu.NONE, R.string.menu_nickinfo);
        menu.add(Menu.NONE, 13, Menu.NONE, R.string.menu_delfriend);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The nick is the entry's first line without `, @, % and + and trimmed; e.g.
        // "@bob\nonline" gives "bob".
        String nick = results.get(info.position).split("\n")[0].replace("`", "")
                .replace("@", "").replace("%", "").replace("+", "").trim();
        int err;
        switch (item.getItemId())
        {
            case 8:
                // The caller gets the nick as the intent action, and the activity finishes even
                // when the error is shown.
                err = ChatikService.onetInvite(nick);
                if (err != 0)
                {
                    ChatikPageActivity.showError(err);
                }
                setResult(Activity.RESULT_OK, new Intent().setAction(nick));
                finish();
                return true;
            case 9:
                err = ChatikService.whois(nick);
                if (err != 0)
                {
                    ChatikPageActivity.showError(err);
                }
                setResult(Activity.RESULT_OK, new Intent().setAction(nick));
                finish();
                return true;
            case 10:
                // Nick info opens on top of this list with the cleaned nick as the "nick" extra,
                // and this activity stays open.
                Intent myIntent = new Intent(getApplicationContext(), NickInfoActivity.class);
                myIntent.putExtra("nick", nick);
                this.startActivityForResult(myIntent, GET_CODE);
                return true;
            case 13:
                // The return value is not checked, and results is not rebuilt here.
                ChatikService.delFriend(nick);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_friends, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_addfriend:
                // A new dialog is built on every tap, so the nick field starts empty each time.
                createAdFriend();
                adFriend.show();
                return true;
            case R.id.action_close:
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * Rebuilds results in the same order as onCreate, online then offline, each sorted, and
     * redraws through the existing adapter if there is one.
     */
    public static void refreshNotify()
    {
        results.clear();
        Collections.sort(ChatikService.listFriendsOn);
        Collections.sort(ChatikService.listFriendsOff);
        results.addAll(ChatikService.listFriendsOn);
        results.addAll(ChatikService.listFriendsOff);

        // Make the new data visible
        if (friendsAdapter != null)
            friendsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the add-friend dialog into adFriend but does not show it; onMenuItemSelected shows it
     * straight after.
     */
    private void createAdFriend()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText editNick = new EditText(this);
        editNick.setSingleLine(true);
        builder.setView(editNick);
        builder.setTitle(R.string.title_adnick);

        adFriend = builder.create();

        adFriend.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The nick is trimmed before sending; a non-zero result from addFriend is shown
                // through ErrMsg.
                String friendNick = editNick.getText().toString().trim();
                int err = ChatikService.addFriend(friendNick);
                if (err != 0)
                {
                    errMsg.showError(err);
                }
            }
        });
    }
}
