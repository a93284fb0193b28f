/*
 * Hosts ListNicksFragment for the current dialog of the selected server and supplies its action
 * bar menu. onCreate adds the fragment once, applies a themed action bar background, sets the
 * title from ChatikService's current server and dialog, and builds a private-message dialog ahead
 * of time. onMenuItemSelected either finishes, opens one of the list, info or settings activities
 * for a result, shows that dialog, or stops ChatikService and finishes. The dialog's OK button
 * sends the typed nick through ChatikService and shows any nonzero error code with ErrMsg.
 */
package com.kw.chat.deprecated;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.EditText;

import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.R;
import com.kw.chat.activity.ListFriendsActivity;
import com.kw.chat.activity.ListIgnoreActivity;
import com.kw.chat.activity.OwnInfoActivity;
import com.kw.chat.activity.SettingActivity;
import com.kw.chat.utils.Prefs;

@Deprecated
@SuppressWarnings("ALL")
public class ListNicksActivity extends FragmentActivity {

    private static final String TAG = ListNicksActivity.class.getSimpleName();
    private static final boolean D = false;
    /**
     * Request codes for startActivityForResult: GET_CODE is shared by the ignore and friends
     * lists, GET_CODE_PREF is for settings and GET_CODE_MYINFO for own info.
     */
    private static final int GET_CODE = 0;
    private static final int GET_CODE_MYINFO = 2;
    private static final int GET_CODE_PREF = 1;
    private ErrMsg errMsg;
    /**
     * Built once in onCreate by createAdPriv and reused on every action_priv selection, so its
     * EditText keeps the last typed text between showings.
     */
    private AlertDialog adPriv; // powiadomienie Dialog

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Adding only when there is no saved state avoids a second fragment after recreation,
        // since the FragmentManager restores the first one itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new com.kw.chat.fragment.ListNicksFragment())
                    .commit();
        }
        final Resources res = getResources();
        errMsg = new ErrMsg(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only themes whose name contains "white" get the blue_1 background; any other theme keeps
        // the default action bar.
        if (Prefs.getInstance().getTheme().contains("white")) {
            ShapeDrawable bkg = new ShapeDrawable(new RectShape());
            bkg.getPaint().setColor(res.getColor(R.color.blue_1));
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(bkg);
            }
        }

        // The title reads servers.get(serverIdx) directly, so the static server list must already
        // hold an entry at serverIdx when this activity starts.
        setTitle(String.format("%s %s", getString(R.string.title_bar_listnick), ChatikService.servers.get(ChatikService.serverIdx).currentDialog));
        createAdPriv();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Home and close both just finish this screen and leave the service running.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_close:
                finish();
                return true;
            case R.id.action_listignore:
                intent = new Intent(getApplicationContext(), ListIgnoreActivity.class);
                //noinspection deprecation
                startActivityForResult(intent, GET_CODE);
                return true;
            case R.id.action_listfriends:
                intent = new Intent(getApplicationContext(), ListFriendsActivity.class);
                //noinspection deprecation
                startActivityForResult(intent, GET_CODE);
                return true;
            case R.id.action_priv:
                adPriv.show();
                return true;
            case R.id.action_myinfo:
                intent = new Intent(getApplicationContext(), OwnInfoActivity.class);
                //noinspection deprecation
                startActivityForResult(intent, GET_CODE_MYINFO);
                return true;
            case R.id.action_settings:
                intent = new Intent(getApplicationContext(), SettingActivity.class);
                //noinspection deprecation
                startActivityForResult(intent, GET_CODE_PREF);
                return true;
            case R.id.action_exit:
                // Exit stops ChatikService before finishing, so the service ends too, not only
                // this screen.
                Intent serv = new Intent(this, ChatikService.class);
                stopService(serv);
                finish();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    private void createAdPriv() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        final EditText editNick = new EditText(this);
        editNick.setSingleLine(true);
        builder2.setView(editNick);
        builder2.setTitle(R.string.title_priv);
        adPriv = builder2.create();
        // The button label is the literal "OK", not a string resource.
        adPriv.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // wysyla do serwera
                String nick = editNick.getText().toString().trim();
                // The trimmed nick is sent as is, even when empty; a nonzero code is shown through
                // ErrMsg, and the dialog closes after the click either way.
                int err = ChatikService.onetInvite(nick);
                if (err != 0) {
                    errMsg.showError(err);
                }
            }
        }); //dialog
    }
}
