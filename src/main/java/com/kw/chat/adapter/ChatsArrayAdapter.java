/*
 * Builds the list of open conversations from Rozmowa entries. Each row shows the conversation
 * name, a right-hand action icon, an info icon and a register button. The entry's status decides
 * which icon appears and which listener it gets: add, none, or delete. The listeners come from the
 * constructor and are shared by all rows, so each icon carries its row position as a tag for the
 * listener to find the entry. Backgrounds alternate through the colors palette, and the name
 * colour comes from textColor unless the status calls for a fixed resource colour.
 */
package com.kw.chat.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.R;
import com.kw.chat.entries.Rozmowa;

import java.util.ArrayList;

public class ChatsArrayAdapter<T> extends ArrayAdapter<T> {
    private static final boolean D = false; // only in debug mode
    private static final String TAG = ChatsArrayAdapter.class.getSimpleName();

    private int layoutId;
    /**
     * These literals are only a starting value; every constructor replaces them with the
     * list_transl_lt and list_transl_dk resource colours.
     */
    private int colors[] = { 0x30feffea, 0x300000ff };
    /**
     * -1 is opaque white in ARGB; it is the name colour used until setTextColor is called.
     */
    private int textColor = -1;
    private ArrayList<T> items;
    private View.OnClickListener onClickListener;
    private View.OnClickListener onClickPlusListener;
    private View.OnClickListener onClickRegisterListener;
    private View.OnClickListener onClickInfoListener;
    /**
     * Kept to look up the fixed status colours during getView.
     */
    private final Resources res;


    /**
     * The constructors differ only in which listeners they set. Any listener left out stays null,
     * so the matching icon or button does nothing when tapped.
     */
    public ChatsArrayAdapter(Context context, int textViewResourceId, ArrayList<T> rozmowy) {
        super(context, textViewResourceId, rozmowy);
        items = rozmowy;
        layoutId = textViewResourceId;
        res = context.getResources();
        colors = new int[] { ContextCompat.getColor(context, R.color.list_transl_lt),
                ContextCompat.getColor(context, R.color.list_transl_dk) };
    }
    public ChatsArrayAdapter(Context context, int textViewResourceId, ArrayList<T> rozmowy,
                             View.OnClickListener onClickImageListener) {
        super(context, textViewResourceId, rozmowy);
        items = rozmowy;
        layoutId = textViewResourceId;
        this.onClickListener = onClickImageListener;
        res = context.getResources();
        colors = new int[] { ContextCompat.getColor(context, R.color.list_transl_lt),
                ContextCompat.getColor(context, R.color.list_transl_dk) };
    }
    public ChatsArrayAdapter(Context context, int textViewResourceId, ArrayList<T> rozmowy,
                             View.OnClickListener onClickImageListener,
                             View.OnClickListener onClickPlusListener,
                             View.OnClickListener onClickRegisterListener) {
        super(context, textViewResourceId, rozmowy);
        items = rozmowy;
        layoutId = textViewResourceId;
        this.onClickListener = onClickImageListener;
        this.onClickPlusListener = onClickPlusListener;
        this.onClickRegisterListener = onClickRegisterListener;
        res = context.getResources();
        colors = new int[] { ContextCompat.getColor(context, R.color.list_transl_lt),
                ContextCompat.getColor(context, R.color.list_transl_dk) };
    }
    public ChatsArrayAdapter(Context context, int textViewResourceId, ArrayList<T> rozmowy,
                             View.OnClickListener onClickImageListener,
                             View.OnClickListener onClickPlusListener,
                             View.OnClickListener onClickRegisterListener,
                             View.OnClickListener onClickInfoListener) {
        super(context, textViewResourceId, rozmowy);
        items = rozmowy;
        layoutId = textViewResourceId;
        this.onClickListener = onClickImageListener;
        this.onClickPlusListener = onClickPlusListener;
        this.onClickRegisterListener = onClickRegisterListener;
        this.onClickInfoListener = onClickInfoListener;
        res = context.getResources();
        colors = new int[] { ContextCompat.getColor(context, R.color.list_transl_lt),
                ContextCompat.getColor(context, R.color.list_transl_dk) };
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(vi != null) {
                view = vi.inflate(layoutId, null);
            }
        }
        if (view != null) {
            TextView tv = view.findViewById(R.id.tvChatsName);
            ImageView ivClose = view.findViewById(R.id.ivChatsClose);
            ImageView ivInfo = view.findViewById(R.id.ivChatsInfo);
            TextView btnRegister = view.findViewById(R.id.btnChatsRegister);

            // Two colours alternate: position 2 takes colors[0] and position 3 takes colors[1].
            int colorPos = position % colors.length;
            view.setBackgroundColor(colors[colorPos]);

            // Every element must be a Rozmowa. The switch below unboxes status, so it must not be
            // null.
            Rozmowa item = (Rozmowa) items.get(position);
            Integer status = item.status;
            String nazwa = item.nazwa;

            // functions bindings
            btnRegister.setVisibility(View.GONE);
            btnRegister.setOnClickListener(null);
            // ICON_ADD shows an add icon wired to the plus listener. ICON_NONE shows a blank icon
            // with no listener. Any other status shows a delete icon wired to the main listener.
            switch(status) {
                case Rozmowa.RozmowaStatus.ICON_ADD:
                    ivClose.setImageResource(R.drawable.ic_input_add);
                    ivClose.setOnClickListener(onClickPlusListener);
                    ivInfo.setVisibility(View.INVISIBLE);
                    break;
                case Rozmowa.RozmowaStatus.ICON_NONE:
                    ivClose.setImageResource(R.drawable.btn_pusty);
                    ivClose.setOnClickListener(null);
                    tv.setTextColor(res.getColor(R.color.font_chat_icon_none));
                    // The register button appears only for names containing either of the two
                    // listed server names, and only while ChatikService.nickRegistered is false.
                    if((nazwa.contains("irc-one.example") || nazwa.contains("chat-two.example")) && !ChatikService.nickRegistered) {
                        btnRegister.setVisibility(View.VISIBLE);
                        btnRegister.setOnClickListener(onClickRegisterListener);
                    }
                    ivInfo.setVisibility(View.INVISIBLE);
                    break;
                default:
                    ivClose.setImageResource(R.drawable.ic_delete);
                    ivClose.setOnClickListener(onClickListener);
                    ivInfo.setOnClickListener(onClickInfoListener);
                    // Only names starting with "#" get a visible info icon, although the info
                    // listener is attached to every default row.
                    if (nazwa.startsWith("#")) {
                        ivInfo.setVisibility(View.VISIBLE);
                    } else {
                        ivInfo.setVisibility(View.INVISIBLE);
                    }
                    break;
            }

            if(nazwa != null) {
                if(tv != null) {
                    tv.setText(nazwa);
                    // textColor is applied first, then replaced for two statuses. For ICON_NONE,
                    // this second colour overrides the one set in the switch above.
                    tv.setTextColor(textColor);
                    if(status == Rozmowa.RozmowaStatus.NEW_TEXT_WITH_NICK) {
                        tv.setTextColor(res.getColor(R.color.font_dark_blue));
                    }
                    if(status == Rozmowa.RozmowaStatus.ICON_NONE) {
                        tv.setTextColor(res.getColor(R.color.font_chat_icon_none2));
                    }
                }
                // The tag is the list position, which the shared listeners use to find the tapped
                // entry. It is refreshed on every bind, so recycled views point at the right row.
                ivClose.setTag(position);
                ivInfo.setTag(position);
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
