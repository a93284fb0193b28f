/*
 * Shows the items of an Android Menu in a list, one row per item with its title and icon. The base
 * ArrayAdapter is given no backing list, so getCount takes the size from the Menu and getView
 * fetches each item by position from it.
 */
package com.kw.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kw.chat.R;

public class MenuArrayAdapter<T> extends ArrayAdapter<T> {
    private Context context;
    private int layoutResourceId;
    private Menu items;
    private static final boolean D = false;
    private static final String TAG = "MenuArrayAdapter";

    /**
     * textViewResourceId is inflated as the whole row layout, not looked up as a text view id.
     */
    public  MenuArrayAdapter(Context context, int textViewResourceId, Menu objects){
        super(context,textViewResourceId);
        this.context = context;
        layoutResourceId = textViewResourceId;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Reuses the recycled row when one is given. A row layout lacking the text1 or icon view
        // simply skips that field.
        View row = convertView;
        if(row == null)
        {
            LayoutInflater  inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        MenuItem item = items.getItem(position);
        if(item!=null){
            TextView tv = row.findViewById(R.id.text1);
            ImageView img = row.findViewById(R.id.icon);
            if(tv!=null){
                tv.setText(item.getTitle());
            }
            if(img!=null){
                img.setImageDrawable(item.getIcon());
            }
        }
        return row;
    }

    @Override
    public int getCount(){
        // A null Menu yields zero rows, so getView is never asked for an item.
        return items == null ? 0 : items.size();
    }
}
