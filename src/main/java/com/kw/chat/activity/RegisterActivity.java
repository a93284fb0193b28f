/*
 * Runs the account registration screen: the button handler reads the e-mail and both password
 * fields, checks them in a fixed order and shows only the first failure in the error text view.
 * When every check passes, it hands the password and e-mail to ChatikService for NickServ
 * registration and a registration report, then hides the soft keyboard and closes the screen. Any
 * editor action in the three fields clears the error text. The action bar offers Up and close,
 * which both finish, and a plain-text share chooser. With a theme name containing "white", the bar
 * is recoloured with a flat blue rectangle.
 */
package com.kw.chat.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.utils.Prefs;

public class RegisterActivity extends Activity {

	public RegisterActivity() {
		super();
	}

	private EditText edPasswd1;
	private EditText edPasswd2;
	private EditText edMail;
	private TextView tvError;
	
	private Activity activity;
	
	 // ==========================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous click listener can reach this Activity's window when hiding the
		// keyboard.
		activity = this;
		Resources res = this.getResources();
		setContentView(R.layout.activity_register);
		setTitle(R.string.title_activity_register);
		ActionBar actionBar = getActionBar();
        if (actionBar != null){
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // bialy motyw - zmiana koloru belki 
        if (Prefs.getInstance().getTheme().contains("white")){
	   		 // zmiana kolorów background na belce
	   	     ShapeDrawable bkg = new ShapeDrawable(new RectShape());
	   	     bkg.getPaint().setColor(res.getColor(R.color.blue_1));
	   	     if (actionBar != null){
	   	    	 actionBar.setBackgroundDrawable(bkg);
	   	     }
        }
		// The views are looked up before the listeners below are attached, because both the click
		// handler and editorActionListener read these fields.
		edPasswd1 = (EditText) findViewById(R.id.edRegPasswd);
		edPasswd2 = (EditText) findViewById(R.id.edRegPasswd2);
		edMail = (EditText) findViewById(R.id.editEmail);
		tvError = (TextView) findViewById(R.id.tvError);

		Button btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			
    		// ---------------------------------------------------------------		
			public void onClick(View v) {
				// Stays true only if none of the three checks below sets an error.
				boolean isOk = true;
				String email = edMail.getText().toString();
				String pwd1 = edPasswd1.getText().toString();
				String pwd2 = edPasswd2.getText().toString();

				if (email.length() < 7 || !email.contains("@") ||
						!email.contains(".")) {
					tvError.setText(R.string.err_register_email);
					isOk = false;
				} else if (!pwd1.equals(pwd2)) {
					tvError.setText(R.string.err_register_password);
					isOk = false;
				} else if (pwd1.length() < 5 || pwd2.length() < 5 ||
						pwd1.contains(" ")) {
					tvError.setText(R.string.err_register_password_less);
					isOk = false;
				}

				// Both service calls run only once all checks pass, and they run before the
				// keyboard is hidden and the screen finishes.
				if (isOk) {
					// rejestracja nicka w NickServ
					ChatikService.nickServRegister(pwd1, email);
					ChatikService.reportRegister(email);

					// ukrywa virtual keyboard
					try{
	        			 activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        		} catch (Exception e){
	        			e.printStackTrace();
	        		}
					
					finish();
				}
			}
		});
		
		// The listener field is already set here, because field initializers run when the object
		// is built, before onCreate.
		edPasswd1.setOnEditorActionListener(editorActionListener);
		edPasswd2.setOnEditorActionListener(editorActionListener);
		edMail.setOnEditorActionListener(editorActionListener);
	}

	// ===================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}
	
	// --------------------------------------------------------------------
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every item handled here reports true; only unknown ids defer to the superclass result.
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_close:
				finish();
				break;
			case R.id.action_share_link:
				// Sends a plain-text subject and body from string resources through a system
				// chooser with its own title.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_share));
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				share.setType("text/plain");
				startActivity(Intent.createChooser(share, getString(R.string.share_chooser)));
				break;
			default:
				ret = super.onMenuItemSelected(featureId, item);
				break;
	        }
	        return ret;
	}

	// ====================================================================
	// Listener czyszczacy komunikat bledu
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			tvError.setText("");
			// Returning false leaves the editor action unconsumed, so the field's normal IME
			// behaviour still happens after the error is cleared.
			return false;
		}
	};

}
