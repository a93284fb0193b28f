/*
 * Shows one server's channels in a RecyclerView, either every channel with a name autocomplete or
 * the auto-join list, as chosen by the show-mode argument. newInstance packs column count, mode
 * and server id into the arguments, onCreate reads them back, and onCreateView uses them to pick
 * the layout manager, adapter, theme colours and notices. The hosting activity must implement
 * OnListFragmentInteractionListener; it is captured in onAttach and handed to the adapter. Callers
 * mark a reload with refreshStart, which shows the spinner, and refreshView, which redraws both
 * adapters and hides it.
 */
package com.kw.chat.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.ServerChatik;
import com.kw.chat.adapter.AjoinRecyclerViewAdapter;
import com.kw.chat.adapter.ChannelRecyclerViewAdapter;
import com.kw.chat.adapter.IColorsAdapter;
import com.kw.chat.entries.ChannelDesc;
import com.kw.chat.utils.Prefs;

/**
 * Channel list fragment implementation
 *
 * 
 */
public class ChannelFragment extends Fragment {
	private static final String TAG = ChannelFragment.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Action codes sent with a ChannelDesc to the listener; ALL and AJOIN are the showMode values.
	 */
	public static final int ACTION_OPEN = 1;
	public static final int ACTION_AJOIN_DELETE = 2;
	public static final int ALL = 1;
	public static final int AJOIN = 2;
	
	private static final String ARG_COLUMN_COUNT = "column-count";
	
	private static final String ARG_SHOW_MODE = "show-mode";
	private static final String ARG_SERVER_ID = "server-id";
	/**
	 * Defaults used when no arguments are set; showMode 0 matches neither ALL nor AJOIN, so
	 * onCreateView builds the auto-join adapter but skips the auto-join notices.
	 */
	private int columnCount = 1;
	private int showMode = 0;
	private int serverId;
	
	private OnListFragmentInteractionListener mListener;
	private RecyclerView.Adapter adapter;
	private ArrayAdapter<String> adapterText2;
	private AutoCompleteTextView atextView; 
	private RecyclerView recyclerView;
	private TextView tvInfo;
	private ProgressBar progress;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ChannelFragment() {
	}

	/**
	 * Values go into the arguments bundle so that they are still there when the framework
	 * recreates the fragment with the empty constructor.
	 */
	public static ChannelFragment newInstance(int columnCount, int showMode, int serverId) {
		ChannelFragment fragment = new ChannelFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_COLUMN_COUNT, columnCount);
		args.putInt(ARG_SHOW_MODE, showMode);
		args.putInt(ARG_SERVER_ID, serverId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the field defaults stay, so serverId remains 0.
		if (getArguments() != null) {
			columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
			showMode = getArguments().getInt(ARG_SHOW_MODE);
			serverId = getArguments().getInt(ARG_SERVER_ID);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channel_list, container,	false);
		atextView = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextView1);
		tvInfo = (TextView) view.findViewById(R.id.tvChanInfo);
		progress = (ProgressBar) view.findViewById(R.id.progressChan);
		// Outer container whose background is set by the theme below.
		View lView = view.findViewById(R.id.lChan);
		
		// Set the adapter
		recyclerView = (RecyclerView) view.findViewById(R.id.listChan);
		Context context = view.getContext();
		// One column or fewer gives a vertical list; otherwise a grid, e.g. columnCount 3 puts
		// three channels per row.
		if (columnCount <= 1) {
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		} else {
			recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
		}
		// Set the adapter depending on showMode 1=All channels, 2=Ajoin
		if (showMode == ALL) {
			// mListener was set in onAttach, which the framework runs before onCreateView, so the
			// adapter receives the activity as its listener.
			adapter =  new ChannelRecyclerViewAdapter(getActivity(), 
					ChatikService.getServerById(serverId).channelsAll,
					mListener);
		} else {
			// The auto-join list lives on ServerChatik, so the server is cast; the autocomplete is
			// hidden because it is wired up only for all channels.
			adapter =  new AjoinRecyclerViewAdapter(getActivity(),
					((ServerChatik)ChatikService.getServerById(serverId)).channelsAjoin,
					mListener);
			atextView.setVisibility(View.GONE);
		}
		recyclerView.setAdapter(adapter);
		
		// setup colors
		Resources res = getActivity().getResources();
		// A theme name containing "white" gets light rows and dark text; any other theme gets dark
		// translucent rows, white text and a divider colour. Both adapters must implement
		// IColorsAdapter, or these casts throw.
		if(Prefs.getInstance(getActivity()).getTheme().contains("white")) {
			((IColorsAdapter)adapter).setColors( new int[] {
					res.getColor(R.color.list_transl_lt),
					res.getColor(R.color.list_transl_dk)} );
			((IColorsAdapter)adapter).setTextColor(res.getColor(R.color.black));
			recyclerView.setBackgroundColor(res.getColor(R.color.background_light_1));
			lView.setBackgroundColor(res.getColor(R.color.background_light_1));
			atextView.setTextColor(res.getColor(R.color.font_dark_blue));
		} else {
			((IColorsAdapter)adapter).setColors( new int[] {
					res.getColor(R.color.bg_gray_transp_dk),
					res.getColor(R.color.bg_gray_transp)} );
			((IColorsAdapter)adapter).setTextColor(Color.WHITE);
			((IColorsAdapter)adapter).setDividerColor(res.getColor(R.color.divider1));
			// Color.alpha returns 255, which read as an ARGB colour has zero alpha.
			recyclerView.setBackgroundColor(Color.alpha(Color.BLACK)); // transparent
			lView.setBackgroundColor(Color.BLACK);
			atextView.setTextColor(Color.WHITE);
		} 
		
		// Set autocomplete if all channels are shown
		if (showMode == ALL) {
			// Suggestions come from the server's channel names; picking one looks up its position
			// and scrolls the list there.
			adapterText2 = new ArrayAdapter<String>(getActivity(),
					  R.layout.simple_spinner_dropdown_item,
					  ChatikService.getServerById(serverId).channelsName);
	
			atextView.setSelected(false);
			atextView.setSingleLine(true);
			atextView.setAdapter(adapterText2);
			atextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					// The typed text is trimmed and prefixed, e.g. " music " becomes "#music"
					// before the lookup.
					int pos = ChatikService.getServerById(serverId).getPosByName(
							"#"+atextView.getText().toString().trim());
					recyclerView.getLayoutManager().scrollToPosition(pos);
					getActivity().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}
				
			});
		}
		
		// An empty full list shows the spinner; refreshView hides it again.
		if(adapter.getItemCount() == 0 && showMode == ALL) {
			progress.setVisibility(View.VISIBLE);
		}
		if(showMode == AJOIN){
			// Auto-join needs a registered nick: an unregistered user sees a notice instead of the
			// list, and a registered user with no entries sees the empty notice.
			if( !ChatikService.nickRegistered){
				recyclerView.setVisibility(View.GONE);
				tvInfo.setVisibility(View.VISIBLE);
				tvInfo.setText(R.string.label_chan_unregister);
			} else if (adapter.getItemCount() < 1){
				recyclerView.setVisibility(View.GONE);
				tvInfo.setVisibility(View.VISIBLE);
				tvInfo.setText(R.string.label_chan_empty);
			}
		}		
				
		// Keeps the soft keyboard hidden when the view opens, even though the autocomplete field
		// is on screen.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails at attach time when the host activity cannot receive item actions.
		if (context instanceof OnListFragmentInteractionListener) {
			mListener = (OnListFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnListFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment no longer holds the detached activity.
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnListFragmentInteractionListener {
		public void onListFragmentInteraction(ChannelDesc item, int action);
	}

	/**
	 * Call only after onCreateView, since progress is assigned there.
	 */
	public void refreshStart() {
		progress.setVisibility(View.VISIBLE);
	}
	
	public void refreshView() {
		if (progress == null) return; // odpowiedz przed onCreateView: widok wezmie liste sam
		// Undoes any notice set in onCreateView before redrawing, then sets the empty notice again
		// if the auto-join list is still empty.
		tvInfo.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
		if(adapter != null) adapter.notifyDataSetChanged();
		// adapterText2 exists only in ALL mode, hence the null check.
		if(adapterText2 != null) adapterText2.notifyDataSetChanged();
		progress.setVisibility(View.GONE);
		if(showMode == AJOIN && adapter.getItemCount() == 0){
			recyclerView.setVisibility(View.GONE);
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setText(R.string.label_chan_empty);
		}
	}

}
