/*
 * Preference whose bound row hosts a PlusOneButton, initialized on every bind with the app's store
 * page address and request code 0; the row's layout must include plus_one_button.
 */
package com.kw.chat.view;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import com.google.android.gms.plus.PlusOneButton;
import com.kw.chat.R;

public class PlusOnePreference extends Preference {

	private static final int PLUS_ONE_REQUEST_CODE = 0;
	private static final String URL = "https://market.android.com/details?id=com.kw.chat";

	public PlusOnePreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		PlusOneButton mPlusOneButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);
		mPlusOneButton.initialize(URL, PLUS_ONE_REQUEST_CODE);
	}
}
