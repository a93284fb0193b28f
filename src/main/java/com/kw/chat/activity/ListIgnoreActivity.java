/*
 * Shows the ignore list of the server at ChatikService.serverIdx, sorted by nick without regard to
 * case, and lets the user remove an entry or add a new nick. listIgnore is this activity's own
 * copy, and refreshNotify refills and re-sorts it from the server after each add or delete so the
 * adapter shows the change. A tap on a row opens the context menu from context_ignore, and the
 * options menu opens the add dialog.
 */
package com.kw.chat.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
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
import com.kw.chat.adapter.IgnoreArrayAdapter;
import com.kw.chat.entries.NickIgnore;
import com.kw.chat.utils.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListIgnoreActivity extends ListActivity
{
    private static final String TAG = ListIgnoreActivity.class.getSimpleName();
    private static final boolean D = false;

    /**
     * Rebuilt on each add action by createAdIgnore before being shown.
     */
    private AlertDialog adIgnore;
    private ErrMsg errMsg;

    // data array for ListView & results
    protected ArrayList<NickIgnore> listIgnore = new ArrayList<>();

    // ListView adapter
    protected IgnoreArrayAdapter<NickIgnore> ignoreArrayAdapter = null;

    /**
     * Orders entries by nickName, ignoring case; e.g. "alice" comes before "Bob", and "bob" and
     * "Bob" compare equal.
     */
    private Comparator<? super NickIgnore> nickComparator = new Comparator<Object>()
    {

        @Override
        public int compare(Object lhs, Object rhs)
        {
            String nick0 = ((NickIgnore) lhs).nickName;
            String nick1 = ((NickIgnore) rhs).nickName;
            return nick0.compareToIgnoreCase(nick1);
        }
    };


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_list);
        Resources res = getResources();
        String prefTheme = Prefs.getInstance().getTheme();

        setTitle(R.string.title_listignore);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // A theme name containing "white" gets a blue action bar and light list colours; any other
        // name gets the dark colours set below.
        if (prefTheme.contains("white"))
        {
            ShapeDrawable path = new ShapeDrawable(new RectShape());
            path.getPaint().setColor(getResources().getColor(R.color.blue_1));
            if (actionBar != null) actionBar.setBackgroundDrawable(path);
        }

        errMsg = new ErrMsg(this);

        listIgnore.clear();
        // The server is chosen by ChatikService.serverIdx, not by an intent extra.
        listIgnore.addAll(ChatikService.servers.get(ChatikService.serverIdx).getIgnorList()); // fill user list
        Collections.sort(listIgnore, nickComparator);

        // The adapter wraps listIgnore itself, so refreshNotify can refill that list and only call
        // notifyDataSetChanged.
        ignoreArrayAdapter = new IgnoreArrayAdapter<>(this, R.layout.item_list_ignore, listIgnore);
        setListAdapter(ignoreArrayAdapter);

        // colors depend on the selected theme
        ListView listView = getListView();
        // The light theme uses a two-colour array, black text and a light background; the dark
        // branch uses its own pair, white text and a black background.
        if (prefTheme.contains("white"))
        {
            ignoreArrayAdapter.setColors(new int[]{res.getColor(R.color.list_transl_lt),
                    res.getColor(R.color.list_transl_dk)});
            ignoreArrayAdapter.setTextColor(res.getColor(R.color.black));
            listView.setBackgroundResource(R.color.background_light_1);
        }
        else
        {
            ignoreArrayAdapter.setColors(new int[]{res.getColor(R.color.listdk_transl_dk),
                    res.getColor(R.color.listdk_transl_lt)});
            ignoreArrayAdapter.setTextColor(0xffffffff);
            listView.setBackgroundColor(0xff000000);
        }
        // This is the same ListView as listView above.
        ListView lv = getListView();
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

        // The header is the raw nick as stored, before the cleaning done in onContextItemSelected.
        menu.setHeaderTitle(listIgnore.get(info.position).nickName);
        getMenuInflater().inflate(R.menu.context_ignore, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Strips `, @, % and + and trims; e.g. "+bob " becomes "bob".
        String nick = listIgnore.get(info.position).nickName.replace("`", "")
                .replace("@", "").replace("%", "").replace("+", "").trim();

        switch (item.getItemId())
        {
            case R.id.action_del_ignore:
                // A non-zero code is shown through ErrMsg, but the list is refilled from the
                // server either way.
                int err = ChatikService.delIgnore(nick);
                if (err != 0)
                {
                    errMsg.showError(err);
                }
                refreshNotify();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_ignore, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_addignore:
                // A new dialog is built each time, so the nick field starts empty.
                createAdIgnore();
                adIgnore.show();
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
     * Reads the server's ignore list again, sorts it with nickComparator and redraws through the
     * adapter when it exists.
     */
    public void refreshNotify()
    {
        listIgnore.clear();
        listIgnore.addAll(ChatikService.servers.get(ChatikService.serverIdx).getIgnorList()); // fill user list
        Collections.sort(listIgnore, nickComparator);

        // Make the new data visible
        if (ignoreArrayAdapter != null) ignoreArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the add-ignore dialog into adIgnore without showing it; onMenuItemSelected shows it
     * straight after.
     */
    private void createAdIgnore()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editNick = new EditText(this);
        editNick.setSingleLine(true);
        builder.setView(editNick);
        builder.setTitle(R.string.title_adnickignore);

        adIgnore = builder.create();

        adIgnore.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The nick is trimmed before sending; errors are shown, and the list is refilled
                // whatever the result.
                String ignoreNick = editNick.getText().toString().trim();
                int err = ChatikService.addIgnore(ignoreNick);
                if (err != 0)
                {
                    errMsg.showError(err);
                }
                refreshNotify();
            }
        });
    }
}
