/*
 * Shows the nick, password and temporary-nick form, pre-filled from Prefs with the values saved at
 * the last attempt, and links to LoginInfoFragment. While the view is built it registers itself
 * with the shared ChatikApi and sends a message request and a config request; the Login button
 * stays disabled until the config request succeeds or fails. A click saves the entries, starts
 * ChatikService if needed, ends any current session and starts a new login through the service.
 * The service reports the result to a static LoginListener, which either finishes the activity or
 * re-enables the button.
 */
package com.kw.chat.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.ErrMsg;
import com.kw.chat.R;
import com.kw.chat.utils.Prefs;
import com.kw.chatik.ChatikApi;
import com.kw.chatik.Requestlistener;
import com.kw.utils.Errors;
import com.kw.utils.IUtil;
import com.kw.utils.Net;

/**
 * Fragment z polami nick, haslo, temp,
 * z linkiem do rejestracji i logowaniem na czat
 *
 */
public class LoginNickFragment extends Fragment implements Requestlistener { 
    private static final boolean D = false;
    private static final String TAG = LoginNickFragment.class.getSimpleName();   
	private Context context;
	private FragmentActivity app;
	private Prefs prefs;
	private Button btnLogin;
	private ProgressBar progressBtnLogin;
	private TextView tvInfo;
	private CheckBox cbTemp;
	private EditText editLogin;
	private EditText editPasswd; 
	private ErrMsg errMsg;
	private ChatikApi api;
	/**
	 * Ids returned by ChatikApi for the two requests; onSuccess and onError compare against them
	 * to tell the replies apart.
	 */
	private int reqMot;
	private int reqConf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needs an attached activity; the base context is later used for the service Intent and
		// the network check.
		app = getActivity();
		context = app.getBaseContext();
		errMsg = new ErrMsg(app);
		api = ChatikApi.getInstance();
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login_nick, container, false);
		prefs = Prefs.getInstance(getContext());
		String lastLogin = prefs.getString(Prefs.PREF_LAST_LOGIN);
		String lastPasswd = prefs.getString(Prefs.PREF_LAST_IDX_PASSWD);
		// Defaults to true when nothing is stored, so the password field starts disabled.
		boolean nickTmp = prefs.getBoolean(Prefs.PREF_NICK_TEMP,true);
		tvInfo = (TextView) rootView.findViewById(R.id.tvInfo);		
		editLogin = (EditText) rootView.findViewById(R.id.edNick);
		editPasswd = (EditText) rootView.findViewById(R.id.edPasswd);
		cbTemp = (CheckBox) rootView.findViewById(R.id.checkBox1);
		TextView tvRegister = (TextView) rootView.findViewById(R.id.tvLoginInfo);
		tvInfo.setVisibility(View.INVISIBLE);		
		editLogin.setText(lastLogin);
		editPasswd.setText(lastPasswd);
		cbTemp.setChecked(nickTmp);
		// A password is only editable for a non-temporary nick; the checkbox listener below
		// applies the same rule on every change.
		if(nickTmp){
			editPasswd.setEnabled(false);
		}else{
			editPasswd.setEnabled(true);
		}		
		cbTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					editPasswd.setEnabled(false);
				}else{
					editPasswd.setEnabled(true);
				}			
			}
		});
		btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
		progressBtnLogin = (ProgressBar) rootView.findViewById(R.id.progressBtnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only one service instance is started; a running one is reused.
				if (!ChatikService.isRun) {
					app.startService(new Intent(context, ChatikService.class));
				}
				final String login = editLogin.getText().toString().trim();
				final String haslo = editPasswd.getText().toString().trim();
				final boolean nickTemp = cbTemp.isChecked();
				// Saved before the network check, so the form is pre-filled next time even when
				// this attempt fails offline.
				prefs.setLastLogin(login, haslo, nickTemp);				
				try{
					// Hiding the keyboard is wrapped in try, so a failure here is only printed and
					// does not stop the login.
					InputMethodManager imm = (InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
			    	if(imm != null) {
			    		 imm.hideSoftInputFromWindow(editLogin.getWindowToken(), 0);
			    	}
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				if (!Net.isOnline(context)) {
					errMsg.showError(Errors.ERR_NO_NETWORK);
				} else {
					// Any existing connection is dropped before a new login starts.
					ChatikService.disconnect();					
					// The listener is a static field, so it replaces any earlier one and must be
					// set before chatikLogin. Any err above -2 counts as success, e.g. -1 or 0
					// finishes the activity, while -2 or lower clears isProgressLogin, shows the
					// error and brings back the button.
					ChatikService.loginListener = new ChatikService.LoginListener() {
						
						@Override
						public void onLogin(int err) {
							if(err > -2){
								if (getActivity() != null)
									getActivity().finish();
							}else{
								ChatikService.isProgressLogin = 0;
								errMsg.showLoginError();
								setEnableBtnLogin(true);
							}
							
						}
					};
					ChatikService.chatikLogin(login, haslo, nickTemp);
					// The button stays disabled with the spinner shown until onLogin reports a
					// failure.
					setEnableBtnLogin(false);
				}
			}
		});
		tvRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment fragment = new LoginInfoFragment();
				// Added to the back stack, so Back returns to this form.
				ft.replace(R.id.container, fragment)
				 .addToBackStack("chatik")
				 .commit();
			}
		});
		String version = IUtil.getVersion(context);
	    String lang = IUtil.getLang();		
		// The listener is registered before both requests so their replies reach onSuccess or
		// onError.
		api.setListener(this);
		reqMot = api.getMot(version, lang);
		reqConf = api.getConfig(Prefs.getInstance().getCId());
		setEnableBtnLogin(false);
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
	}	


	@Override
	public void onSuccess(int id, String response) {
		if (id == reqMot) {
			if(response != null){
				String txt = api.respMot(response);
				// Text of two characters or fewer is ignored; longer text is shown as HTML.
				if(txt.length() > 2){
					tvInfo.setVisibility(View.VISIBLE);
					tvInfo.setText(Html.fromHtml(txt));
				}
			}	
		}else if(id == reqConf){
			// The button is enabled on any config reply, even a null one; only a non-null reply
			// replaces ChatikService.listConfig.
			setEnableBtnLogin(true);
			if(response != null){
				ChatikService.listConfig = api.respConfig(response);
			}
		}
	}


	@Override
	public void onError(int id, String message) {
		Log.e(TAG, "onError: id=" + id + " message=" + message);
		// A failed config request also enables the button so the form is not locked; message
		// errors are only logged.
		if(id == reqConf){
			setEnableBtnLogin(true);
		}
	}
	
	
	//wlacza lub blokuje przycisk Login, zastepuje go progressBarem
	private void setEnableBtnLogin(boolean isEnabled){
		// The null checks skip views that have not yet been looked up in onCreateView.
		if(isEnabled){
			if(btnLogin != null){
				btnLogin.setEnabled(true);
			}
			if(progressBtnLogin != null){
				progressBtnLogin.setVisibility(View.GONE);
			}
		}else{
			if(progressBtnLogin != null){
				progressBtnLogin.setVisibility(View.VISIBLE);
			}
			if(btnLogin != null){
				btnLogin.setEnabled(false);
			}
		}
	}

}
