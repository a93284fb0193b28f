/*
 * Sets up the login screen and keeps the chat service's static context pointing at this activity.
 * On first creation it gives the action bar a blue background for the white theme, adds
 * LoginNickFragment to the container and hides the keyboard. After a recreation it re-shows the
 * login progress dialog if a login is still running, and the Back key dismisses that dialog. The
 * options menu opens SettingActivity.
 */
package com.kw.chat.deprecated;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.R;
import com.kw.chat.activity.SettingActivity;
import com.kw.chat.fragment.LoginNickFragment;
import com.kw.chat.utils.Prefs;

public class OnetLoginActivity extends FragmentActivity {
	/**
	 * Static and replaced on every onCreate, so it is always bound to the newest instance of this
	 * activity.
	 */
	public static ErrMsg errMsg;
	private static final boolean D = false;
	private static final String TAG = OnetLoginActivity.class.getSimpleName();

	protected static final int GET_CODE_TEMPLOGIN = 5; //logowanie zresetowanym uoKeyem

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The service builds its progress dialogs against chatikContext. The same assignment in
		// onResume points it back here after another activity has taken it.
		ChatikService.chatikContext=this;
		errMsg = new ErrMsg(this);
		Resources res = getResources();
		SharedPreferences SP;
		SP = PreferenceManager.getDefaultSharedPreferences(this);

		ActionBar actionBar = getActionBar();
		// The check uses contains, so any theme value holding "white" matches. An unset preference
		// defaults to "white" and also gets the blue bar.
		if (SP.getString(Prefs.THEME, "white").contains("white")) {
			ShapeDrawable bkg = new ShapeDrawable(new RectShape());
			bkg.getPaint().setColor(res.getColor(R.color.blue_1));
			if (actionBar != null)
				actionBar.setBackgroundDrawable(bkg);
		}

		setContentView(R.layout.activity_login);

		// Only on first creation: after a recreation the fragment manager restores
		// LoginNickFragment itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new LoginNickFragment()).commit();

		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// na początku nie pokazuj klawiatury

	}

	@Override
	protected void onResume() {
		ChatikService.chatikContext=this;

		super.onResume();

	}

	@Override
	public void onBackPressed() {

		// Closes the login progress dialog first so it does not stay on screen after this activity
		// goes away.
		if (ChatikService.progressLogin != null)
			ChatikService.progressLogin.dismiss();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);    // Always call the superclass so it can save the view hierarchy state

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// A non-zero isProgressLogin (1 for a normal login, 9 for a temporary one, as OnetOld sets
		// them) means a login was still running. The dialog is rebuilt for the current context in
		// that same variant.
		if (ChatikService.isProgressLogin > 0) {
			ChatikService.createProgressLogin(ChatikService.chatikContext,
					ChatikService.isProgressLogin);
			ChatikService.progressLogin.show();
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {

			case R.id.action_settings: {
				Intent iSettings = new Intent(getApplicationContext(),
						SettingActivity.class);
				// Request code 0; this class does not handle the result.
				startActivityForResult(iSettings, 0);
				retval = true;
				break;
			}
			default:
				retval = super.onMenuItemSelected(featureId, item);
				break;
		}

		return retval;
	}
}
