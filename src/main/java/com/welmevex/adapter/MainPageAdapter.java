/*
 * Supplies the main screen's pager with one fragment per tab position and builds a new fragment
 * each time the pager asks for one. Four tabs come from generated builders. The message tab is the
 * chat library's conversation list, configured through a URI built from the app's package name.
 */
package com.welmevex.adapter;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmevex.app.ParentsApp;
import com.welmevex.fragments.ContactFragment_;
import com.welmevex.fragments.GroupFragment_;
import com.welmevex.fragments.MainFragment_;
import com.welmevex.fragments.SettingFragment_;

import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.model.Conversation;

/**
 * The five tabs of the main screen, in the order of the tab bar: home, messages, contacts, class
 * feed, me.
 */
public class MainPageAdapter extends FragmentPagerAdapter {

    /**
     * Must match the cases in getItem, since a position without a case returns null.
     */
    private final int count = 5;
    /**
     * Used only for its package name, which becomes the host of the conversation list URI.
     */
    private ParentsApp app;

    public MainPageAdapter(FragmentManager fm, ParentsApp app) {
        super(fm);
        this.app = app;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0–4.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = MainFragment_.builder().build();
                break;
            case 1:
                // The chat list shows private, group, discussion and system chats, none gathered.
                ConversationListFragment listFragment = new ConversationListFragment();
                Uri uri = Uri.parse("rong://" + app.getApplicationInfo().packageName).buildUpon()
                        .appendPath("conversationlist")
                        .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
                        .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")
                        .appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")
                        .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")
                        .build();
                // Set right after creation, before the fragment is handed to the pager.
                listFragment.setUri(uri);
                fragment = listFragment;
                break;
            case 2:
                fragment = ContactFragment_.builder().build();
                break;
            case 3:
                fragment = GroupFragment_.builder().build();
                break;
            case 4:
                fragment = SettingFragment_.builder().build();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
