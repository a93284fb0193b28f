/*
 * Builds a two-part chat row: the message body as HTML in textView1, and a "[time] user" header in
 * textView2 that is shown only for lines with a real user name. The header carries the user name
 * as its tag and calls the optional nick listener when tapped. The class keeps its own copies of
 * size, colour, items and image getter, so its setters and getView act on those fields rather than
 * the ones in ChatArrayAdapter.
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
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.entries.LineItem;

import java.util.ArrayList;

public class ChatArrayAdapter2<T> extends ChatArrayAdapter<T> {
    private int layoutId;
    private Integer textSize = 14;
    private int textColor;
    /**
     * Background drawable resource for both text views. A value of -1, or any value not above
     * zero, means none is applied.
     */
    private int bkgLayout = -1;
    private ArrayList<T> items;
    private Html.ImageGetter imgGetter;
    private View.OnClickListener onClickNick;

    public ChatArrayAdapter2(Context context, int textViewResourceId, ArrayList<T> rozmowy, Html.ImageGetter imgGetter) {
        super(context, textViewResourceId, rozmowy, imgGetter);
        items = rozmowy;
        layoutId = textViewResourceId;
        this.imgGetter = imgGetter;
        textSize = ChatikService.prefTextSize;
        textColor = ChatikService.prefTextColor;
    }

    public ChatArrayAdapter2(Context context, int textViewResourceId, ArrayList<T> rozmowy, Html.ImageGetter imgGetter, View.OnClickListener onClickNick) {
        super(context, textViewResourceId, rozmowy, imgGetter);
        items = rozmowy;
        layoutId = textViewResourceId;
        this.imgGetter = imgGetter;
        textSize = ChatikService.prefTextSize;
        textColor = ChatikService.prefTextColor;
        this.onClickNick = onClickNick;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert vi != null;
            view = vi.inflate(layoutId, parent, false);
        }
        TextView tv1 = view.findViewById(R.id.textView1);
        TextView tv2 = view.findViewById(R.id.textView2);
        LineItem li = null;
        try {
            li = (LineItem) items.get(position);
        } catch (Exception e) { e.printStackTrace(); }
        if (li != null) {
            if(tv1 != null) {
                tv1.setMovementMethod(LinkMovementMethod.getInstance());
                // Only li.data is rendered as the body here; time and user go to the header.
                tv1.setText(Html.fromHtml(li.data, imgGetter, null));
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv1.setTextColor(textColor);
                if(bkgLayout > 0) {
                    tv1.setBackgroundResource(bkgLayout);
                }
            }
            if(tv2 != null) {
                tv2.setText( String.format("[%s] %s", li.time, li.user) );
                // The header is two sp smaller than the body, e.g. 12 sp for a 14 sp body.
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 2);
                tv2.setTextColor(textColor);
                // User values containing "-!-" or shorter than three characters hide the header.
                // For example, "bob" shows it and "ab" does not.
                if(!li.user.contains("-!-") && li.user.length()>=3) {
                    tv2.setVisibility(View.VISIBLE);
                    // One listener serves every row, so the tag lets onClickNick find which user
                    // was tapped.
                    tv2.setTag(li.user);
                    tv2.setOnClickListener(onClickNick);
                    if (bkgLayout > 0) {
                        tv2.setBackgroundResource(bkgLayout);
                    }
                } else {
                    // GONE rather than INVISIBLE, so the hidden header takes no space. Visibility
                    // is set on every bind, so a recycled row never keeps the previous line's
                    // header state.
                    tv2.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    public void setTextSize(Integer size) { textSize = size; }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setBackgroundResource(int resId) {
        bkgLayout = resId;
    }



}
