/*
 * Builds an AlertDialog that shows a menu resource as a clickable list, standing in for a context
 * menu. The menu is inflated into an instance created by reflection and shown through
 * MenuArrayAdapter. A click passes the chosen item to the fragment's onContextItemSelected, then
 * dismisses the dialog.
 */
package com.kw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kw.chat.R;

import java.lang.reflect.Constructor;

public class MenuContext {

    public static AlertDialog createContextMenuDialog(int menuRes, String title, final Fragment fragment ,Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        final Menu menu = newMenuInstance(activity);
        // If reflection failed the menu stays null, the adapter reports zero rows, and the dialog
        // shows only its title.
        if (menu != null) activity.getMenuInflater().inflate(menuRes, menu);
        final ListView lv = new ListView(activity);
        final MenuArrayAdapter<MenuItem> mAdapter = new MenuArrayAdapter<>(activity,R.layout.simple_list_item_icon,menu);
        lv.setAdapter(mAdapter);
        builder.setView(lv);
        final AlertDialog dialog = builder.create();

        // The listener is registered after create() because it needs the dialog reference to
        // dismiss it.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(  AdapterView<?> parent,  View v, int position, long id) {
                MenuItem item = null;
                if(menu!=null){
                    item = menu.getItem(position);

                }
                fragment.onContextItemSelected(item);
                dialog.dismiss();
            }
        }) ;
        return dialog;
    }

    /**
     * Resolves the string resource id, then delegates to the String overload.
     */
    public static AlertDialog createContextMenuDialog(int menuRes, int title, final Fragment fragment ,Activity activity){
        return createContextMenuDialog(menuRes,activity.getString(title),fragment,activity);

    }

    /**
     * Creates the platform's internal MenuBuilder through its Context constructor; returns null if
     * the class or constructor is unavailable.
     */
    private static Menu newMenuInstance(Context context) {
        Menu menu = null;
        try {
            Class<?> menuBuilderClass = Class
                    .forName("com.android.internal.view.menu.MenuBuilder");
            Constructor<?> constructor = menuBuilderClass
                    .getDeclaredConstructor(Context.class);
            menu = (Menu) constructor.newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menu;
    }
}
