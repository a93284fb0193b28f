/*
 * Binds nick entries to rows with a mode icon on the left, the name, and an avatar on the right
 * for recognized nicks. getView recycles or inflates the row, shades it by position, picks the
 * mode icon and, for recognized entries, loads the avatar through the shared ImageLoader. On
 * servers whose protocol is Server.CHATIK the avatar comes from that server's avatars map instead
 * of the row item. Background and text colour can be swapped through the setters.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.kw.chat.ChatikService;
import com.kw.chat.NickMode;
import com.kw.chat.R;
import com.kw.chat.Server;
import com.kw.chat.ServerChatik;
import com.kw.chat.entries.NickItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NicksArrayAdapter<T> extends ArrayAdapter<T> {

    private final static String TAG = NicksArrayAdapter.class.getSimpleName();
    private int viewResourceId;
    private ArrayList<T> items;
    /**
     * Alternating row backgrounds are indexed by position modulo length, so the array must not be
     * empty.
     */
    private int[] colors;
    /**
     * White means no override; any other value is applied to the nick text.
     */
    private int textColor = Color.WHITE;


    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    /**
     * Set on each recognized row's avatar image; it is null when the three-argument constructor is
     * used.
     */
    private View.OnClickListener infoClickListener;

    public NicksArrayAdapter(Context context, int textViewResourceId, ArrayList<T> objects) {
        this(context, textViewResourceId, objects, null);
    }

    /**
     * Sets the image loader, its options and the info click listener, which rows with status 3
     * use.
     */
    public NicksArrayAdapter(Context context, int textViewResourceId, ArrayList<T> items, View.OnClickListener infoClickListener) {
        super(context, textViewResourceId, items);
        this.viewResourceId = textViewResourceId;
        this.items = items;
        this.infoClickListener = infoClickListener;
        imageLoader = ImageLoader.getInstance();
        // The default avatar shows while loading, on failure and for an empty URI; images are kept
        // in memory and disk caches.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_avatar)
                .showImageOnFail(R.drawable.ic_avatar)
                .showImageOnLoading(R.drawable.ic_avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        colors = new int[]{ContextCompat.getColor(context, R.color.list_transl_lt), ContextCompat.getColor(context, R.color.list_transl_dk)};
    }

    @Override
    @NonNull
    public android.view.View getView(int position, android.view.View convertView, @NonNull android.view.ViewGroup parent) {


        android.view.View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                v = inflater.inflate(viewResourceId, parent, false);
            }
        }

        if (v != null) {
            TextView tv = v.findViewById(R.id.textView1);
            ImageView imgLeft = v.findViewById(R.id.imageViewLeft);
            ImageView imgRight = v.findViewById(R.id.imageViewRight);

            // For example, row 3 with two colors gets index 1, the dark shade.
            int colorPos = position % colors.length;
            v.setBackgroundColor(colors[colorPos]);

            // Items are cast to NickItem regardless of T; a null item leaves the row with only its
            // background set.
            NickItem ni = (NickItem) items.get(position);

            if (ni != null) {
                // Any mode not listed falls back to btn_pusty, so a recycled row does not keep the
                // previous icon.
                switch (ni.mode) {
                    case NickMode.OWNER:
                        imgLeft.setImageResource(R.drawable.btn_korona);
                        break;
                    case NickMode.OP:
                        imgLeft.setImageResource(R.drawable.btn_star_y);
                        break;
                    case NickMode.HALFOP:
                        imgLeft.setImageResource(R.drawable.btn_star_g);
                        break;
                    case NickMode.MOD:
                        imgLeft.setImageResource(R.drawable.btn_bang);
                        break;
                    case NickMode.VOICE:
                        imgLeft.setImageResource(R.drawable.btn_vip);
                        break;
                    default:
                        imgLeft.setImageResource(R.drawable.btn_pusty);
                }

                if (tv != null) {
                    tv.setText(ni.name);
                    if (textColor != Color.WHITE) {
                        tv.setTextColor(textColor);
                    }
                }

                if (ni.status != NickItem.STATUS_RECOGNIZED) {
                    imgRight.setVisibility(View.GONE);
                } else {
                    imgRight.setVisibility(View.VISIBLE);
                    // The nick name is stored as the tag so the shared click listener can tell
                    // which row was tapped.
                    imgRight.setTag(ni.name);
                    imgRight.setOnClickListener(infoClickListener);
                    NickItem niDb = ni;
                    // Reads the current server from the static ChatikService.servers list at
                    // serverIdx; on a Chatik server the lookup by name may return null, which
                    // leads to the default avatar.
                    if (ChatikService.servers.get(ChatikService.serverIdx).config.protocol == Server.CHATIK) {
                        niDb = ((ServerChatik) ChatikService.servers.get(ChatikService.serverIdx)).avatars.get(ni.name);
                    }
                    // URLs of five characters or fewer count as absent, so for example an empty
                    // string shows ic_avatar; the URL is trimmed before loading.
                    if (niDb != null && niDb.avatarUrl.length() > 5) {
                        imageLoader.displayImage(niDb.avatarUrl.trim(), imgRight, options);
                    } else {
                        imgRight.setImageResource(R.drawable.ic_avatar);
                    }
                }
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
