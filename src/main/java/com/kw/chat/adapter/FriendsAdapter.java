/*
 * Shows friends as two-line rows. Each entry is a String holding a name and a status separated by
 * a newline. The name goes in the top text and the status in the bottom text. Both turn gray when
 * the status contains "offline" and otherwise use textColor. Row backgrounds alternate through the
 * colors palette by position.
 */
package com.kw.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.kw.chat.R;

import java.util.ArrayList;

public class FriendsAdapter<T> extends ArrayAdapter<T> {
    private static final boolean D = false; // only in debug mode
    private static final String TAG = "FriendsAdapter";

    private final int viewResourceId;
    /**
     * Used as given, since the constructor does not replace them. Both have alpha 0x30, so they
     * are mostly transparent.
     */
    private int colors[] = { 0x30feffea, 0x300000ff };
    private int textColor = 0xFFFFFFFF;
    private ArrayList<T> items;

    public FriendsAdapter(Context context, int textViewResourceId, ArrayList<T> friends) {
        super(context, textViewResourceId, friends);
        this.viewResourceId = textViewResourceId;
        items = friends;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(vi != null) {
                view = vi.inflate(viewResourceId, parent, false);
            }
        }
        int colorPos = position % colors.length;
        if (view != null) {
            view.setBackgroundColor(colors[colorPos]);
            // each entry is "name\nstatus"
            String linia = (String) items.get(position);
            // Entries without a newline are skipped, leaving the row's text views untouched.
            if (linia != null && linia.indexOf("\n") > -1) {
                TextView tt = view.findViewById(R.id.toptext);
                TextView tb = view.findViewById(R.id.bottomtext);
                // Limit -1 keeps trailing empty fields, so "bob\n" yields ["bob", ""]. This means
                // ll[1] always exists once a newline was found.
                String ll[] = linia.split("\n", -1);
                if (tt != null) {
                    tt.setText(ll[0]);
                    // For example, "bob\noffline" shows "bob" and "offline" in gray, while
                    // "bob\nonline" uses textColor for both.
                    if(ll[1].contains("offline")) {
                        tt.setTextColor(Color.GRAY);
                    } else {
                        tt.setTextColor(textColor);
                    }
                }
                if (tb != null) {
                    tb.setText(ll[1]);
                    if(ll[1].contains("offline")) {
                        tb.setTextColor(Color.GRAY);
                    } else {
                        tb.setTextColor(textColor);
                    }
                }
            }
        }
        return view;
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
