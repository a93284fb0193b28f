/*
 * Renders each chat line as HTML in a single text view per row, with clickable links and with
 * images resolved by the supplied Html.ImageGetter. Text size and colour start from
 * ChatikService.prefTextSize and prefTextColor at construction. The setters can change them
 * afterwards, and the change takes effect the next time a row is drawn.
 */
package com.kw.chat.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.entries.LineItem;

import java.util.ArrayList;

public class ChatArrayAdapter<T> extends ArrayAdapter<T> {
    private int layoutId;
    /**
     * Text size in sp. The constructor replaces the initial 14. It must not be null, since getView
     * unboxes it.
     */
    private Integer textSize = 14;
    private int textColor;
    private ArrayList<T> items;
    private Html.ImageGetter imgGetter;

    public ChatArrayAdapter(Context context, int textViewResourceId, ArrayList<T> rozmowy, Html.ImageGetter imgGetter) {
        super(context, textViewResourceId, rozmowy);
        items = rozmowy;
        layoutId = textViewResourceId;
        this.imgGetter = imgGetter;
        textSize = ChatikService.prefTextSize;
        textColor = ChatikService.prefTextColor;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(vi != null) {
                view = vi.inflate(layoutId, parent, false);
            }
        }
        // If no inflater is available and no view was recycled, the null view is returned
        // unchanged.
        if (view != null) {
            TextView tv = view.findViewById(R.id.textView1);
            LineItem li = null;
            // The cast needs each element to be a LineItem. A bad position or element type is
            // caught and logged, and the row is then returned without being filled.
            try {
                li = (LineItem) items.get(position);
            } catch (Exception e) { e.printStackTrace(); }
            if (li != null && tv != null) {
                // Without this movement method, links produced by Html.fromHtml would show but not
                // respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(Html.fromHtml(li.asString(), imgGetter, null));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv.setTextColor(textColor);
            }
        }
        return view;
    }

    public void setTextSize(Integer size) { textSize = size; }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setBackgroundResource(int backgroundResource) {
    }



}
