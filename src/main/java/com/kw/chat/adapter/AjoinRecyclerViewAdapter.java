/*
 * Binds a list of ChannelDesc entries to rows of item_list_ajoin, each showing a channel name and
 * a close icon. Tapping a row reports ACTION_OPEN to the fragment's listener, and tapping the
 * close icon reports ACTION_AJOIN_DELETE; both pass the ChannelDesc bound to that holder. Row
 * backgrounds alternate through the colors array by position. Text and divider colours are applied
 * once, when a holder is created, from fields set through the IColorsAdapter setters.
 */
package com.kw.chat.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kw.chat.R;
import com.kw.chat.entries.ChannelDesc;
import com.kw.chat.fragment.ChannelFragment;

import java.util.ArrayList;
import java.util.List;

public class AjoinRecyclerViewAdapter extends RecyclerView.Adapter<AjoinRecyclerViewAdapter.ViewHolder>
        implements IColorsAdapter {

    /**
     * -1 means keep the layout's own colour. Because -1 is also opaque white as an ARGB int,
     * setting white has the same effect.
     */
    private int textColor = -1;
    private int dividerColor = -1;
    /**
     * Row background palette, indexed by position modulo its length. It must not be empty, since
     * an empty array makes the modulo in onBindViewHolder divide by zero.
     */
    private int[] colors;

    /**
     * The caller's list is stored as is, so later changes to it reach the rows only once the
     * adapter is notified.
     */
    private List<ChannelDesc> values;
    private final ChannelFragment.OnListFragmentInteractionListener mListener;

    public AjoinRecyclerViewAdapter(Context ctx, ArrayList<ChannelDesc> items, ChannelFragment.OnListFragmentInteractionListener listener) {
        values = items;
        mListener = listener;
        colors = new int[] { ContextCompat.getColor(ctx, R.color.list_transl_lt),
                ContextCompat.getColor(ctx, R.color.list_transl_dk) };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_ajoin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored on the holder so the click listeners, which run later, report
        // whatever item the holder is bound to when the tap happens.
        holder.chanItem = values.get(position);
        holder.tvName.setText(values.get(position).name);
        // close
        holder.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onListFragmentInteraction(holder.chanItem, ChannelFragment.ACTION_AJOIN_DELETE);
            }
        });

        // join
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.chanItem, ChannelFragment.ACTION_OPEN);
                }
            }
        });

        // Backgrounds alternate. With the two default colours, position 0 gets the light one, 1
        // the dark one, and 4 the light one again.
        int colorPos = position % colors.length;
        holder.view.setBackgroundColor(colors[colorPos]);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public int[] getColors() {
        return colors;
    }

    @Override
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public ChannelDesc chanItem;
        final TextView tvName;
        final ImageView ivClose;
        final FrameLayout divider;

        /**
         * Colours are read here, so setTextColor and setDividerColor affect only holders the
         * RecyclerView creates afterwards, not rows already on screen.
         */
        ViewHolder(View view) {
            super(view);
            this.view = view;
            tvName = view.findViewById(R.id.tvAjoinName);
            ivClose = view.findViewById(R.id.ivAjoinClose);
            divider = view.findViewById(R.id.lAjoinDivider);

            if (textColor != -1) {
                tvName.setTextColor(textColor);
            }
            if (dividerColor != -1) {
                divider.setBackgroundColor(dividerColor);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvName.getText() + "'";
        }
    }
}
