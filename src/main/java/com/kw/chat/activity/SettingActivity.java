/*
 * Builds the whole settings screen in code when the activity is created and shows it through the
 * PreferenceActivity API. The root holds a Google+ item, two toggles, four nested screens (layout,
 * text output, notifications with three categories, advanced), an adult-content toggle, a language
 * list and, from Lollipop on, an about section. Each entry's key is the name under which the
 * preference framework stores its value in the default shared preferences, so changing a key makes
 * an earlier saved value invisible to it. Three public View handlers open an e-mail chooser, a
 * Facebook page with a web fallback, and the app's store listing.
 */
package com.kw.chat.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.kw.chat.R;
import com.kw.chat.view.PlusOnePreference;

public class SettingActivity extends PreferenceActivity {

	/**
	 * Log tag, the simple class name, used by the two failure logs in createPreferenceHierarchy.
	 */
	private static final String TAG = SettingActivity.class.getSimpleName();
	
	 private TextView tvAbout;
	 private TextView tvMail;

	// --------------------------------------------------------------------------
	private View.OnClickListener onClickEmail = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.title_dialog_mail)));
		}
	};

	// ===============================================
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen comes wholly from the generated hierarchy; the deprecated setPreferenceScreen
		// is why the warning is suppressed.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	// =======================================================
	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {
	
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
			// Building the Google+ entry is guarded so that a failure is logged and skipped, and
			// the remaining entries are still added to root.
			try {
				PlusOnePreference prefG = new PlusOnePreference(this);
				prefG.setTitle("Google+");
				prefG.setLayoutResource(R.layout.item_pref_g);
				root.addPreference(prefG);
			}catch(Exception e){
				Log.e(TAG, "createPreferenceHierarchy: gplus nie dziala");
				e.printStackTrace();
			}
			
			// items for root
			CheckBoxPreference toggleModeR = new CheckBoxPreference(this);
			// Checkbox preferences store a boolean under their key; an unset key shows as
			// unchecked.
			toggleModeR.setKey("prefmoder");
			toggleModeR.setTitle(R.string.pref_moder_title);
			toggleModeR.setSummary(R.string.pref_moder_summary);
			root.addPreference(toggleModeR);
			
			CheckBoxPreference togglePriv = new CheckBoxPreference(this);
			togglePriv.setKey("prefpriv");
			togglePriv.setTitle(R.string.pref_priv_title);
			togglePriv.setSummary(R.string.pref_priv_summary);
			root.addPreference(togglePriv);

			// ------- Screen - ekran / layout -----------
			PreferenceScreen screenLayout = getPreferenceManager().createPreferenceScreen(this);
			// A PreferenceScreen added to root shows as one row that opens its own page listing
			// the preferences added to it below.
			screenLayout.setKey("screen_layout");
			screenLayout.setTitle(R.string.pref_layout_title);
			screenLayout.setSummary(R.string.pref_layout_summary);
			root.addPreference(screenLayout);
		
			ListPreference listPref = new ListPreference(this);
			// The entries are the labels shown in the dialog and the entry values are the strings
			// stored under the key; both arrays are read by position, so the same index in each
			// must describe the same choice.
			listPref.setEntries(R.array.pref_background_color_entries);
			listPref.setEntryValues(R.array.pref_background_color_entryvalues);
			listPref.setDialogTitle(R.string.pref_background_title);
			listPref.setKey("background_color");
			listPref.setTitle(R.string.pref_background);
			listPref.setSummary(R.string.pref_background_summary);
			screenLayout.addPreference(listPref);

			CheckBoxPreference togglePref = new CheckBoxPreference(this);
			togglePref.setKey("formatuj_msg");
			togglePref.setTitle(R.string.pref_format);
			togglePref.setSummary(R.string.pref_format_summary);
			screenLayout.addPreference(togglePref);

			EditTextPreference editTextFontSize = new EditTextPreference(this);
			editTextFontSize.setDialogTitle(R.string.pref_fontsize_title);
			editTextFontSize.setKey("font_size");
			editTextFontSize.setTitle(R.string.pref_fontsize);
			editTextFontSize.setSummary(R.string.pref_fontsize_summary);
			// The number input type only limits the keyboard to digits; EditTextPreference still
			// stores the value as a String under "font_size".
			editTextFontSize.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			screenLayout.addPreference(editTextFontSize);
			
			EditTextPreference editTextNickInfo = new EditTextPreference(this);
			editTextNickInfo.setDialogTitle(R.string.pref_nicklimit_title);
			editTextNickInfo.setKey("nickinfo_limit");
			editTextNickInfo.setTitle(R.string.pref_nicklimit);
			editTextNickInfo.setSummary(R.string.pref_nicklimit_summary);
			// Same digit-only input as the font size field; the stored value under
			// "nickinfo_limit" is still a String.
			editTextNickInfo.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			screenLayout.addPreference(editTextNickInfo);
			CheckBoxPreference toggleEmoticons = new CheckBoxPreference(this);
			toggleEmoticons.setKey("show_emoticons");
			toggleEmoticons.setTitle(R.string.pref_emoticons);
			toggleEmoticons.setSummary(R.string.pref_emoticons_summary);
			screenLayout.addPreference(toggleEmoticons);
			
			CheckBoxPreference toggleAvatars = new CheckBoxPreference(this);
			toggleAvatars.setKey("show_avatars");
			toggleAvatars.setTitle(R.string.pref_avatars);
			toggleAvatars.setSummary(R.string.pref_avatars_summary);
			screenLayout.addPreference(toggleAvatars);
			
			// =========== ustawienia wyjscia tekstu ==========
			PreferenceScreen screenTextout = getPreferenceManager().createPreferenceScreen(this);
			screenTextout.setKey("screen_textout");
			screenTextout.setTitle(R.string.pref_textout_title);
			screenTextout.setSummary(R.string.pref_textout_summary);
			root.addPreference(screenTextout);

			// Same entries/entryvalues pairing as the background list, stored under
			// "textout_color".
			ListPreference listColorout = new ListPreference(this);
			listColorout.setEntries(R.array.pref_textout_color_entries);
			listColorout.setEntryValues(R.array.pref_textout_color_entryvalues);
			listColorout.setDialogTitle(R.string.pref_textout_color_title);
			listColorout.setKey("textout_color");
			listColorout.setTitle(R.string.pref_textout_color);
			listColorout.setSummary(R.string.pref_textout_color_summary);
			screenTextout.addPreference(listColorout);

			CheckBoxPreference toggleBold = new CheckBoxPreference(this);
			// Bold and italic are two independent booleans, so both can be on at once.
			toggleBold.setKey("textout_bold");
			toggleBold.setTitle(R.string.pref_textout_bold);
			toggleBold.setSummary(R.string.pref_textout_bold_summary);
			screenTextout.addPreference(toggleBold);
			CheckBoxPreference toggleItalic = new CheckBoxPreference(this);
			toggleItalic.setKey("textout_italic");
			toggleItalic.setTitle(R.string.pref_textout_italic);
			toggleItalic.setSummary(R.string.pref_textout_italic_summary);
			screenTextout.addPreference(toggleItalic);
			// =======================================================
			
			// ------ Screen - status bar  ---------------
			PreferenceScreen screenPref = getPreferenceManager().createPreferenceScreen(this);
			// The notification page groups its settings under category headers added to this
			// screen.
			screenPref.setKey("screen_notification");
			screenPref.setTitle(R.string.pref_statusbar_title);
			screenPref.setSummary(R.string.pref_statusbar_summary);
			root.addPreference(screenPref);
		
			CheckBoxPreference toggleNotify = new CheckBoxPreference(this);
			toggleNotify.setKey("show_notification");
			toggleNotify.setTitle(R.string.pref_notify_title);
			toggleNotify.setSummary(R.string.pref_notify_summary);
			screenPref.addPreference(toggleNotify);
			
			// A category is a header inside screenPref; items added to the category appear beneath
			// it on the same page.
			PreferenceCategory prefCatNick = new PreferenceCategory(this);
			prefCatNick.setTitle(R.string.pref_catnick_title);
			screenPref.addPreference(prefCatNick);
	
			// The nick, friend and comment categories reuse the same vibration and sound title and
			// summary strings; only their keys differ, so each pair is saved separately.
			CheckBoxPreference toggleNickVibra = new CheckBoxPreference(this);
			toggleNickVibra.setKey("show_nick_vibra");
			toggleNickVibra.setTitle(R.string.pref_nvibra_title);
			toggleNickVibra.setSummary(R.string.pref_nvibra_summary);
			prefCatNick.addPreference(toggleNickVibra);

			CheckBoxPreference toggleNickSound = new CheckBoxPreference(this);
			toggleNickSound.setKey("show_nick_sound");
			toggleNickSound.setTitle(R.string.pref_nsound_title);
			toggleNickSound.setSummary(R.string.pref_nsound_summary);
			prefCatNick.addPreference(toggleNickSound);

			PreferenceCategory prefCatFriend = new PreferenceCategory(this);
			prefCatFriend.setTitle(R.string.pref_catfriend_title);
			screenPref.addPreference(prefCatFriend);

			CheckBoxPreference toggleFriendVibra = new CheckBoxPreference(this);
			toggleFriendVibra.setKey("show_friend_vibra");
			toggleFriendVibra.setTitle(R.string.pref_nvibra_title);
			toggleFriendVibra.setSummary(R.string.pref_nvibra_summary);
			prefCatFriend.addPreference(toggleFriendVibra);
			
			CheckBoxPreference toggleFriendSound = new CheckBoxPreference(this);
			toggleFriendSound.setKey("show_friend_sound");
			toggleFriendSound.setTitle(R.string.pref_nsound_title);
			toggleFriendSound.setSummary(R.string.pref_nsound_summary);
			prefCatFriend.addPreference(toggleFriendSound);
			
			PreferenceCategory prefCatKom = new PreferenceCategory(this);
			prefCatKom.setTitle(R.string.pref_catkom_title);
			screenPref.addPreference(prefCatKom);
	
			CheckBoxPreference toggleKomVibra = new CheckBoxPreference(this);
			toggleKomVibra.setKey("show_kom_vibra");
			toggleKomVibra.setTitle(R.string.pref_nvibra_title);
			toggleKomVibra.setSummary(R.string.pref_nvibra_summary);
			prefCatKom.addPreference(toggleKomVibra);
			
			CheckBoxPreference toggleKomSound = new CheckBoxPreference(this);
			toggleKomSound.setKey("show_kom_sound");
			toggleKomSound.setTitle(R.string.pref_nsound_title);
			toggleKomSound.setSummary(R.string.pref_nsound_summary);
			prefCatKom.addPreference(toggleKomSound);
			
			// Advanced 
			PreferenceScreen prefAdvanced = getPreferenceManager().createPreferenceScreen(this);
			prefAdvanced.setKey("pref_advanced");
			prefAdvanced.setTitle(R.string.pref_catadvanced_title);
			prefAdvanced.setSummary(R.string.pref_catadvanced_summary);
			root.addPreference(prefAdvanced);
			
			// Numeric-only input like the layout fields; the wake lock time is kept as a String
			// under "wake_lock_time".
			EditTextPreference editWakeLock = new EditTextPreference(this);
			editWakeLock.setDialogTitle(R.string.pref_wakelock_title);
			editWakeLock.setKey("wake_lock_time");
			editWakeLock.setTitle(R.string.pref_wakelock_title);
			editWakeLock.setSummary(R.string.pref_wakelock_summary);
			editWakeLock.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			prefAdvanced.addPreference(editWakeLock);
		
			CheckBoxPreference toggleKeyb = new CheckBoxPreference(this);
			toggleKeyb.setKey("pref_keyb");
			toggleKeyb.setTitle(R.string.pref_keyb_title);
			toggleKeyb.setSummary(R.string.pref_keyb_summary);
			prefAdvanced.addPreference(toggleKeyb);
		
			// ustawienie dla doroslych
			CheckBoxPreference toggleAdult = new CheckBoxPreference(this);
			// Added straight to root rather than to a sub-screen, so it shows on the main settings
			// page.
			toggleAdult.setKey("adult_set");
			toggleAdult.setTitle(R.string.pref_adult_title);
			toggleAdult.setSummary(R.string.pref_adult_summary);
			root.addPreference(toggleAdult);
			
			ListPreference langPref = new ListPreference(this);
			langPref.setEntries(R.array.pref_lang_entries);
			langPref.setEntryValues(R.array.pref_lang_entryvalues);
			langPref.setDialogTitle(R.string.pref_lang_title);
			// The selected language is stored as one of the pref_lang_entryvalues strings under
			// "pref_language".
			langPref.setKey("pref_language");
			langPref.setTitle(R.string.pref_lang);
			langPref.setSummary(R.string.pref_lang_summary);
			root.addPreference(langPref);
		
			// The about header and item are built only on API 21 (Lollipop) and above; on older
			// systems neither is added.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PreferenceCategory prefAboutH = new PreferenceCategory(this);
				prefAboutH.setTitle(R.string.title_about);
				root.addPreference(prefAboutH);
		
				// The about item uses its own layout and sets no key or title; a failure while
				// building it is logged and the header stays without it.
				Preference prefAbout = null;
				try {
					prefAbout = new Preference(this);
					prefAbout.setLayoutResource(R.layout.item_pref_about);
					root.addPreference(prefAbout);
				} catch (Exception e){
					Log.e(TAG, "createPreferenceHierarchy: about nie dziala");
					e.printStackTrace();
				}
			}
		// Returns the filled root; onCreate installs it as the visible preference screen.
		return root;
	}

	// -----------------------------------------------------
	@Override
	protected void onResume() {
		// Only calls the superclass; nothing here refreshes the preferences on resume.
		super.onResume();
	}

	// --------------------------------------------------------------------------
	public void onClickE(View v){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		startActivity(Intent.createChooser(emailIntent, getString(R.string.title_dialog_mail)));
	}

	// --------------------------------------------------------------------------
	public void onClickFb(View v){
		try {
			Intent ifb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
			startActivity(ifb);
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		         @Override
		         public void run() {
			         Intent followIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
			         startActivity(followIntent);
		         }
		    }, 2000);			
		} catch (Exception e) {
			String sharerUrl = getString(R.string.url_fb);
			Intent ifb = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
			startActivity(ifb);
		}
	}

	// --------------------------------------------------------------------------
	public void onClickGP(View v){
		final Uri uri = Uri.parse("market://details?id=" + getPackageName());
		final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(goToMarket);
	}
	
}
