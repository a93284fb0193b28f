package com.kw.chat.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Dwie strony ChannelsActivity (wszystkie kanaly, AJOIN); tytuly daje TabLayout.
 */
public class ChannelsPagerAdapter extends PagerAdapter {

    public ChannelsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments, null);
    }
}
