/*
 * Shows one server's channels on two tabbed pages, all channels and auto-join (AJOIN) channels,
 * and lets the user enter a channel or remove an auto-join entry. The server is picked by the id
 * in the launching intent, and each ChatikService lookup uses that id. onCreate registers list and
 * AJOIN listeners on that server, so replies that arrive later redraw the matching fragment.
 * Choosing a channel in a fragment comes back through onListFragmentInteraction. That method joins
 * the channel, returns the channel name to the caller and finishes; adult channels first pass a
 * confirmation dialog. PAGE_ALL and PAGE_AJOIN must match the order in which onCreate adds the
 * fragments.
 */
package com.kw.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.IrcListeners;
import com.kw.chat.R;
import com.kw.chat.Server;
import com.kw.chat.ServerChatik;
import com.kw.chat.adapter.ChannelsPagerAdapter;
import com.kw.chat.entries.ChannelDesc;
import com.kw.chat.fragment.ChannelFragment;
import com.kw.chat.utils.Prefs;

import java.util.List;
import java.util.Vector;

/**
 * Serves as the fragments' interaction listener, so both pages report taps on a channel to this
 * activity.
 */
public class ChannelsActivity extends AppCompatActivity implements ChannelFragment.OnListFragmentInteractionListener
{
    private static final String TAG = ChannelsActivity.class.getSimpleName();
    private static final boolean D = false;
    /**
     * Adapter positions of the two pages; they index the fragments list in the order it is filled
     * in onCreate.
     */
    private static final int PAGE_ALL = 0;
    private static final int PAGE_AJOIN = 1;

    private ChannelsPagerAdapter channelsPagerAdapter;
    /**
     * Stays 0 when the intent has no extras; it is the key for every ChatikService.getServerById
     * call here.
     */
    private int serverId;
    private ErrMsg errMsg;
    /**
     * True only when the server's protocol is Server.CHATIK; it gates the ServerChatik cast, the
     * AJOIN listener and the AJOIN page refresh.
     */
    private boolean serverSupportNickServ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);

        // extract server ID
        Bundle bundle = getIntent().getExtras();
        // With no extras bundle, serverId keeps its default of 0.
        if (null != bundle) serverId = bundle.getInt(Server.EXTRA_ID);

        errMsg = new ErrMsg(this);

        // region === Toolbar ===========================================
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A theme name without "white" gets a dark toolbar and, on API 21 and later where
        // setStatusBarColor exists, a black status bar; otherwise the toolbar is blue_1.
        String prefTheme = Prefs.getInstance(this).getTheme();
        int color = ContextCompat.getColor(this, R.color.blue_1);
        if (!prefTheme.contains("white"))
        {
            color = ContextCompat.getColor(this, R.color.gray_dark_background);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Window window = this.getWindow();
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            }
        }

        // The toolbar background is a plain rectangle painted in the colour chosen above.
        ShapeDrawable path = new ShapeDrawable(new RectShape());
        path.getPaint().setColor(color);
        if (toolbar != null)
        {
            toolbar.setBackgroundDrawable(path);
        }
        // endregion ====================================================

        List<Fragment> fragments = new Vector<>();
        // Added first, so this fragment sits at PAGE_ALL (0).
        fragments.add(ChannelFragment.newInstance(1, ChannelFragment.ALL, serverId));

        // AJOIN через NickServ поддерживается только для протокола 1
        if (ChatikService.getServerById(serverId).config.protocol == Server.CHATIK)
        {
            serverSupportNickServ = true;
        }

        // Added whatever the protocol, so PAGE_AJOIN (1) always exists in the adapter and
        // getItem(PAGE_AJOIN) cannot fall outside the list.
        fragments.add(ChannelFragment.newInstance(1, ChannelFragment.AJOIN, serverId));

        // The adapter keeps these fragment instances, and the listeners and menu handlers reach
        // them through getItem with the page constants.
        channelsPagerAdapter = new ChannelsPagerAdapter(getSupportFragmentManager(), fragments);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(channelsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // This listener and the tab listener below keep the tabs and the pages in step whichever
        // one the user moves.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // The cast to ServerChatik is only reached when the protocol check above passed.
        if (serverSupportNickServ)
        {
            // установим Listener на событие AJOIN для сервера
            ((ServerChatik) ChatikService.getServerById(serverId)).setOnAjoinListener(onAjoinListener);
        }

        // установим Listener на событие LIST для сервера
        ChatikService.getServerById(serverId).setOnListChannelsListener(onListChannelListener);

        // A list is only requested when fewer than two channels are cached, e.g. 0 or 1. With two
        // or more, the cached list is shown until the user taps refresh.
        if (ChatikService.getServerById(serverId).channelsAll.size() < 2)
        {
            ChatikService.instance.getListChannel(serverId);
        }

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    } // end of onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channels, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_refresh_listroom:
                // A negative result means the request was not sent, and ErrMsg shows the code.
                // Otherwise the fragments enter their refresh state, and the data is drawn later
                // by the listeners.
                int res = ChatikService.instance.getListChannel(serverId);
                if (res < 0)
                {
                    errMsg.showError(res);
                }
                else
                {
                    ((ChannelFragment) channelsPagerAdapter.getItem(PAGE_ALL)).refreshStart();
                    // The AJOIN page only gets a refresh state on servers that support NickServ,
                    // because only there is an AJOIN listener registered to end it.
                    if (serverSupportNickServ)
                        ((ChannelFragment) channelsPagerAdapter.getItem(PAGE_AJOIN)).refreshStart();
                }
                return true;

            case R.id.action_share_link:
                // Plain-text share of the app's share text, offered through the system chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_share));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser)));
                return true;

            case R.id.action_close:
                // The keyboard is hidden before finishing, both here and for the Up button below.
                hideKeyboard();
                finish();
                return true;

            case android.R.id.home:
                hideKeyboard();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListFragmentInteraction(ChannelDesc item, int action)
    {
        switch (action)
        {
            case ChannelFragment.ACTION_OPEN: // вход в канал
                hideKeyboard();
                // If the user has not allowed adult channels and this one is flagged adult, the
                // dialog takes over and the activity stays open; otherwise the join proceeds at
                // once.
                if (!Prefs.getInstance().getAdultSet() && item.isAdult)
                {
                    showAdAdult(item.name);
                    return;
                }

                // The caller gets the channel name as the intent action and the join code under
                // "err". The activity finishes whatever that code is.
                int err = ChatikService.join(item.name);
                setResult(Activity.RESULT_OK, new Intent().setAction(item.name).putExtra("err", err));
                finish();
                break;

            case ChannelFragment.ACTION_AJOIN_DELETE:
                // The dialog is built fresh for the tapped item each time.
                AlertDialog adAjoinDel = dialogAjoinDelete(item);
                adAjoinDel.show();
                break;

            default:
                break;
        }
    }

    /**
     * Builds, but does not show, a yes/no dialog for removing one channel from the auto-join list.
     */
    private AlertDialog dialogAjoinDelete(ChannelDesc item)
    {
        final AlertDialog adAjoinDel = new AlertDialog.Builder(this).create();
        adAjoinDel.setTitle(getString(R.string.title_ajoin_del));
        adAjoinDel.setMessage(getString(R.string.tekst_ajoin_del) + " " + item.name + "?");
        adAjoinDel.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The local AJOIN list loses the item only when nsAjoinDelete returns 0 or more (>
                // -1); on a negative result the list and the view stay as they were.
                if (ChatikService.instance.nsAjoinDelete(serverId, item.name) > -1)
                {
                    ((ServerChatik) ChatikService.getServerById(serverId)).channelsAjoin.remove(item);
                    ((ChannelFragment) channelsPagerAdapter.getItem(PAGE_AJOIN)).refreshView();
                }
            }
        });
        adAjoinDel.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                adAjoinDel.dismiss();
            }
        });
        return adAjoinDel;
    }

    /**
     * Field initialisers run before onCreate, so this listener exists when onCreate registers it;
     * the server calls onList when LIST data has arrived.
     */
    private IrcListeners.OnListChannelsListener onListChannelListener = new IrcListeners.OnListChannelsListener()
    {
        @Override
        public void onList()
        {
            (((ChannelFragment) channelsPagerAdapter.getItem(PAGE_ALL))).refreshView();
        }
    };

    /**
     * Called by the ServerChatik instance when AJOIN data changes; it is registered only when
     * serverSupportNickServ is true.
     */
    private IrcListeners.OnAjoinListener onAjoinListener = new IrcListeners.OnAjoinListener()
    {
        @Override
        public void onAjoin()
        {
            ((ChannelFragment) channelsPagerAdapter.getItem(PAGE_AJOIN)).refreshView();
        }
    };

    private void hideKeyboard()
    {
        // With no focused view there is no window token and nothing to hide.
        View v = getCurrentFocus();
        if (v != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Warns before entering an adult room and offers a checkbox that stops the warning appearing
     * again.
     */
    private void showAdAdult(String room)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView labelText = new TextView(this);
        final CheckBox cbTemp = new CheckBox(this);
        LinearLayout lLayout = new LinearLayout(this);

        int indentPadding = (int) getResources().getDimension(R.dimen.padding_dialog);
        lLayout.setPadding(indentPadding, indentPadding, indentPadding, indentPadding);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.addView(labelText); // добавим текст предупреждения
        lLayout.addView(cbTemp); // добавим чекбокс

        // Builds the text as label_adult1, a space, the room name, "?" and then label_adult2, e.g.
        // "<label1> #room?<label2>".
        labelText.setText(String.format("%s %s?%s", getString(R.string.label_adult1), room, getString(R.string.label_adult2)));

        cbTemp.setText(R.string.label_adult_cb);
        cbTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The preference is saved on every toggle, even if the user then presses No. A
                // checked box therefore lets later adult rooms skip this dialog.
                Prefs.getInstance().setAdultSet(isChecked); // записываем состояние чекбокса
            }
        });

        builder.setView(lLayout);
        builder.setTitle(R.string.title_adult);
        final AlertDialog adAdult = builder.create();

        adAdult.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Unlike the direct path, errors are shown here, and the result intent carries
                // only the room name, with no "err" extra.
                int err = ChatikService.join(room);
                if (err != 0)
                {
                    errMsg.showError(err);
                }
                setResult(Activity.RESULT_OK, new Intent().setAction(room));
                finish();
            }
        });
        // The empty handler adds nothing; AlertDialog closes itself when the button is pressed.
        adAdult.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        adAdult.show();
    }
}
