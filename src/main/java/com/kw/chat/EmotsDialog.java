/*
 * Dialog that shows five tabs of emoticon grids, each filled by an EmoticonsAdapter from its own
 * subfolder under the app's emoticon directory. Tapping an icon strips ".gif" from the view's tag,
 * sends the name to the caller's Handler as message what=1, and closes the dialog.
 */
package com.kw.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;

import com.kw.chat.adapter.EmoticonsAdapter;

public class EmotsDialog extends Dialog {
	Handler resultHandler;
	/**
	 * Shared by all five grids; each item view's tag must be a String file name, or the cast
	 * throws. Every ".gif" is removed, e.g. "smile.gif" gives "smile".
	 */
	private AdapterView.OnItemClickListener onClickGrid = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String nazwa = ((String) v.getTag()).replace(".gif", "");
			resultHandler.obtainMessage(1, nazwa).sendToTarget();
			EmotsDialog.this.dismiss();
		}
	};
	private String dstDir = "";

	public EmotsDialog(Context context, Handler handler, String appDir) {
		super(context);
		resultHandler = handler;
		// Example: appDir "base/" gives "base/em/emoticons/", and each grid then appends its own
		// folder.
		dstDir = appDir + ChatConst.DIR_EMOTS + "emoticons/";

		setContentView(R.layout.dialog_emots);

		// 32 dp converted to pixels and rounded; at density 2.0 this gives 64 px per item.
		int itemSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources()
		                                                                                             .getDisplayMetrics()));

		GridView gv;
		EmoticonsAdapter adp;
		gv = (GridView) findViewById(R.id.gvEmots1);
		gv.setBackgroundColor(0xffFEFEEA);
		adp = new EmoticonsAdapter(itemSize);
		adp.setPath(dstDir + "Buzki/");
		gv.setAdapter(adp);
		gv.setOnItemClickListener(onClickGrid);

		gv = (GridView) findViewById(R.id.gvEmots2);
		gv.setBackgroundColor(0xffFEFEEA);
		adp = new EmoticonsAdapter(itemSize);
		adp.setPath(dstDir + "Wasze/");
		gv.setAdapter(adp);
		gv.setOnItemClickListener(onClickGrid);

		gv = (GridView) findViewById(R.id.gvEmots3);
		gv.setBackgroundColor(0xffFEFEEA);
		adp = new EmoticonsAdapter(itemSize);
		adp.setPath(dstDir + "Znane/");
		gv.setAdapter(adp);
		gv.setOnItemClickListener(onClickGrid);

		gv = (GridView) findViewById(R.id.gvEmots4);
		gv.setBackgroundColor(0xffFEFEEA);
		adp = new EmoticonsAdapter(itemSize);
		adp.setPath(dstDir + "Gorts/");
		gv.setAdapter(adp);
		gv.setOnItemClickListener(onClickGrid);

		gv = (GridView) findViewById(R.id.gvEmots5);
		gv.setBackgroundColor(0xffFEFEEA);
		adp = new EmoticonsAdapter(itemSize);
		adp.setPath(dstDir + "Mozco/");
		gv.setAdapter(adp);
		gv.setOnItemClickListener(onClickGrid);

		// With a TabHost taken from findViewById, setup() must run before any addTab call.
		final TabHost tab = (TabHost) findViewById(R.id.tabHostEmots);

		tab.setup();

		// Tab tags are identifiers and can differ from the indicator text shown to the user;
		// setContent links each tab to one of the grids set up above.
		TabHost.TabSpec tspec1 = tab.newTabSpec("Buzki");
		tspec1.setIndicator("Bużki");
		tspec1.setContent(R.id.gvEmots1);
		tab.addTab(tspec1);

		TabHost.TabSpec tspec2 = tab.newTabSpec("Wasze");
		tspec2.setIndicator("Wasze");
		tspec2.setContent(R.id.gvEmots2);
		tab.addTab(tspec2);

		TabHost.TabSpec tspec3 = tab.newTabSpec("Znane");
		tspec3.setIndicator("Znane");
		tspec3.setContent(R.id.gvEmots3);
		tab.addTab(tspec3);

		TabHost.TabSpec tspec4 = tab.newTabSpec("Gorts");
		tspec4.setIndicator("Gorts");
		tspec4.setContent(R.id.gvEmots4);
		tab.addTab(tspec4);

		TabHost.TabSpec tspec5 = tab.newTabSpec("Mozco");
		tspec5.setIndicator("Mozco");
		tspec5.setContent(R.id.gvEmots5);
		tab.addTab(tspec5);
	}
}
