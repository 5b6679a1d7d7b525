/*
 * Shows the home menu in a list and turns each picked row into a sync, the settings screen or a
 * logout. onCreate fills the adapter from a menu resource and also starts SyncService at once, so
 * opening this screen always starts a sync. Row clicks and MenuSelector callbacks both end in
 * menuOptionSelected, which switches on the item id and ignores any id it does not know.
 */
package com.selretro.filesync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selretro.filesync.entities.DatabaseHelper;
import com.selretro.filesync.entities.LicenseDetail;
import com.selretro.filesync.menu.MenuBuilder;
import com.selretro.filesync.menu.MenuData;
import com.selretro.filesync.menu.MenuListAdapter;
import com.selretro.filesync.menu.MenuSelector;
import com.selretro.filesync.menu.MenuView;
import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;

/**
 * The home screen: a menu to sync now, change the settings or log out.
 */
public class MainActivity extends OrmLiteBaseListActivity<DatabaseHelper> implements MenuSelector {

    private MenuListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MenuView(this, false));

        mAdapter = new MenuListAdapter(this);
        mAdapter.setCurrentMenuList(MenuBuilder.inflate(this, R.menu.main));
        setListAdapter(mAdapter);

        // Every run of onCreate starts a sync, including a re-creation such as after rotation.
        startService(new Intent(this, SyncService.class));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        menuOptionSelected((MenuData) mAdapter.getItem(position));
    }

    @Override
    public int getPositionForView(View v) {
        // Maps a row's view back to its list position through the ListView, for the menu code that
        // only holds the view.
        return getListView().getPositionForView(v);
    }

    @Override
    public void menuOptionSelected(MenuData item) {
        switch (item.id) {
            case R.id.menu_sync:
                startService(new Intent(this, SyncService.class));
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_logout:
                // The licence is marked logged out before leaving, so the login screen opened next
                // waits for a password instead of going straight back to Main.
                LicenseDetail.logOut(getHelper());

                // the login screen is the root of a new task, as it expects
                Intent i = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK drops this activity and every other one in the task, so
                // back from the login screen cannot return to the menu.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                break;
        }
    }
}
