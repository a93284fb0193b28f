/*
 * Binds a list of ignored nicks to rows that show the nick and its date on alternating light and
 * dark backgrounds. getView reuses or inflates the row layout, picks a background from colors by
 * position, then fills both text views from the item. setColors and setTextColor change what rows
 * get on later getView calls.
 */
package com.kw.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.kw.chat.R;
import com.kw.chat.entries.NickIgnore;

import java.util.List;

public class IgnoreArrayAdapter<T> extends ArrayAdapter<T> {
    private final int viewResourceId;
    private final List<T> objects;
    /**
     * Backgrounds are cycled by row position, so this array must stay non-empty because getView
     * takes position modulo its length.
     */
    private int[] colors;
    /**
     * White acts as "unset": only another value is applied to the text views.
     */
    private int textColor = Color.WHITE;


    public IgnoreArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        viewResourceId = resource;
        this.objects = objects;
        colors = new int[]{ContextCompat.getColor(context, R.color.list_transl_lt), ContextCompat.getColor(context, R.color.list_transl_dk)};
    }

    public IgnoreArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        // With this constructor the same id serves as the whole row layout to inflate.
        viewResourceId = textViewResourceId;
        this.objects = objects;
        colors = new int[]{ContextCompat.getColor(context, R.color.list_transl_lt), ContextCompat.getColor(context, R.color.list_transl_dk)};
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                v = inflater.inflate(viewResourceId, parent, false);
            }
        }

        // With two colors, position 4 gives index 0 (light) and position 5 gives index 1 (dark).
        int colorPos = position % colors.length;
        if (v != null) {

            v.setBackgroundColor(colors[colorPos]);
            TextView tvNick = v.findViewById(R.id.tvNick);
            TextView tvDate = v.findViewById(R.id.tvDate);
            // Items are cast to NickIgnore whatever T is, so the list must hold NickIgnore
            // objects.
            NickIgnore ni = (NickIgnore) objects.get(position);
            if (ni.nickName != null) {
                tvNick.setText(ni.nickName);
            }
            if (ni.date != null) tvDate.setText(ni.date);
            if (textColor != Color.WHITE) {
                tvNick.setTextColor(textColor);
                tvDate.setTextColor(textColor);
            }


        }
        return v;
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
