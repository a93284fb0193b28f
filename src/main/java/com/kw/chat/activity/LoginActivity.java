/*
 * Hosts the login screen. It registers itself as the service's current context, initializes
 * preferences and tints the action bar for white themes. It adds the nick-entry fragment only on
 * first creation. Back and restore handle the service's login progress dialog: back dismisses it,
 * and restore recreates and shows it while the service's counter is positive. The settings menu
 * item opens the settings screen.
 */
package com.kw.chat.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.fragment.LoginNickFragment;
import com.kw.chat.utils.Prefs;

public class LoginActivity extends FragmentActivity {
  private static final boolean D = false;
  private static final String TAG = LoginActivity.class.getSimpleName();


  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Publishes this activity to the service before anything else; onResume repeats it so the
    // service points back here after another activity has been on top.
    ChatikService.chatikContext = this;

    ActionBar actionBar = getActionBar();
    // Prefs must be initialized before the getInstance call below; a theme name containing "white"
    // gets the blue action bar.
    Prefs.initialize(getApplicationContext());
    String prefTheme = Prefs.getInstance().getTheme();
    if (prefTheme.contains("white")) {
      ShapeDrawable bkg = new ShapeDrawable(new RectShape());
      bkg.getPaint().setColor(getResources().getColor(R.color.blue_1));
      if (actionBar != null) {
        actionBar.setBackgroundDrawable(bkg);
      }
    }
    setContentView(R.layout.activity_login);
    // On recreation the fragment manager restores the existing fragment itself, so adding here
    // again would stack a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container, new LoginNickFragment()).commit();
    }
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  protected void onResume() {
    ChatikService.chatikContext = this;
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    // Any exception from dismissing is logged and swallowed so that back navigation still goes
    // ahead.
    try {
      if (ChatikService.progressLogin != null) {
        ChatikService.progressLogin.dismiss();
      }
    } catch (Exception e) {
      Log.e(TAG, "onBackPressed: ");
      e.printStackTrace();
    }
    super.onBackPressed();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // A positive counter means a login dialog should be on screen, so it is rebuilt for this
    // activity instance and shown again, with the counter value passed on.
    if (ChatikService.isProgressLogin > 0) {
      ChatikService.createProgressLogin(this, ChatikService.isProgressLogin);
      ChatikService.progressLogin.show();
    }
    super.onRestoreInstanceState(savedInstanceState);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.login, menu);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean ret;
    switch (item.getItemId()) {
      case R.id.action_settings:
        Intent intent = new Intent(this.getApplicationContext(), SettingActivity.class);
        // Request code 0; returning true marks the item as handled.
        startActivityForResult(intent, 0);
        ret = true;
        break;
      default:
        ret = super.onMenuItemSelected(featureId, item);
    }
    return ret;
  }
}
