/*
 * An ArrayAdapter whose rows alternate background colors by position and split each item's text at
 * a newline into a top and a bottom TextView. getView reuses or inflates the row layout given to
 * the constructor, then fills it from the same list passed to the super constructor. setColors and
 * setTextColor change how rows drawn afterwards look.
 */
package com.kw.chat.deprecated;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.kw.chat.R;

import java.util.ArrayList;

// The ArrayAdapter does most of the work to make a ListView work, and this allows
// you to provide a custom mapping as to how your data appears in the list.

@Deprecated
public class ColorTwoLinesAdapter<T> extends ArrayAdapter<T> {
    private static final String TAG = "ColorTwoLinesAdapter";
    private static final boolean D = false;
    /**
     * Two translucent ARGB colors: row n uses colors[n % colors.length], so positions 0, 1, 2 get
     * the first, second and first again; any array given to setColors must be non-empty for the
     * modulo.
     */
    private int[] colors = new int[]{0x30FEFEEA, 0x300000FF};
    /**
     * -1 means keep the layout's own text color, so opaque white (0xFFFFFFFF, which is -1 as an
     * int) cannot be chosen here.
     */
    private int textColor = -1;

    private final int viewResourceId;
    /**
     * Same list reference handed to super, so items.get(position) reads the adapter's data as long
     * as the list object isn't replaced.
     */
    private ArrayList<T> items;

    public ColorTwoLinesAdapter(Context context, int viewResourceId, ArrayList<T> items) {
        super(context, viewResourceId, items);
        this.viewResourceId = viewResourceId;
        this.items = items;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                view = vi.inflate(viewResourceId, parent, false);
            }
        }
        if (view != null) {
            int colorPos = position % colors.length; // pozycja 0,1 linie
            view.setBackgroundColor(colors[colorPos]);
            // The cast requires items to be Strings at runtime whatever T is; any other type
            // throws ClassCastException here.
            String linia = (String) items.get(position);
            // Text without a newline leaves both TextViews untouched; only the background color is
            // set for that row.
            if (linia != null && linia.contains("\n")) {
                TextView tt = (TextView) view.findViewById(R.id.toptext);
                TextView tb = (TextView) view.findViewById(R.id.bottomtext);
                // Limit -1 keeps trailing empty parts, so "abc\n" gives ["abc", ""] and ll[1]
                // exists whenever a newline is present; text after a second newline is not shown.
                String[] ll = linia.split("\n", -1);
                if (tt != null) {
                    tt.setText(ll[0]);
                    if (textColor != -1) {
                        tt.setTextColor(textColor);
                    }
                }
                if (tb != null) {
                    tb.setText(ll[1]);
                    if (textColor != -1) {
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

    @SuppressWarnings("unused")
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    @SuppressWarnings("unused")
    public int getTextColor() {
        return textColor;
    }

    @SuppressWarnings("unused")
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
