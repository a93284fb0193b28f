/*
 * Shows the nick-registration info text as HTML with tappable links; its back button pops the
 * fragment back stack, so the screen that added this fragment shows again.
 */
package com.kw.chat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kw.chat.R;

/**
 * Informacja o rejestracji nicka (otwierana z LoginNickFragment), "Wróć" wraca do formularza.
 */
public class LoginInfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login_info, container, false);
		TextView tvText = (TextView) rootView.findViewById(R.id.tvLoginInfoText);
		tvText.setText(Html.fromHtml(getString(R.string.login_info_text)));
		// Html.fromHtml only styles the text; LinkMovementMethod is what makes its link spans
		// react to taps.
		tvText.setMovementMethod(LinkMovementMethod.getInstance());
		rootView.findViewById(R.id.btnLoginInfoBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		return rootView;
	}
}
