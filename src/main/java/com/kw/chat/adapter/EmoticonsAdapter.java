/*
 * Lists the .gif files of one directory, sorted by name, and shows each as a square ImageView of
 * itemSize in a grid. The list stays empty until setPath is called, and setPath refreshes the
 * grid.
 */
package com.kw.chat.adapter;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Siatka emotek z jednego katalogu: ImageView na kazdy plik .gif, tag widoku = nazwa pliku ("smile.gif").
 */
public class EmoticonsAdapter extends BaseAdapter {
    private final int itemSize;
    private String path = "";
    private ArrayList<String> files = new ArrayList<>();

    public EmoticonsAdapter(int itemSize) {
        this.itemSize = itemSize;
    }

    // katalog moze jeszcze nie istniec (emotki nie pobrane) - wtedy pusta lista
    public void setPath(String dir) {
        path = dir;
        files = new ArrayList<>();
        // File.list returns null for a missing or unreadable directory, so files stays empty and
        // getCount is zero.
        String[] lista = new File(dir).list();
        if (lista != null) {
            for (String nazwa : lista) {
                if (nazwa.endsWith(".gif")) files.add(nazwa);
            }
        }
        // Sorting by name keeps the grid order the same between calls, whatever order the file
        // system returns.
        Collections.sort(files);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused; a new ImageView and its layout are set up only when
        // convertView is null.
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(parent.getContext());
            iv.setLayoutParams(new GridView.LayoutParams(itemSize, itemSize));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // The directory and file name are joined with no separator, so dir must end with one:
        // "/emo/" plus "smile.gif" gives "/emo/smile.gif".
        iv.setImageBitmap(BitmapFactory.decodeFile(path + files.get(position)));
        iv.setTag(files.get(position));
        return iv;
    }
}
