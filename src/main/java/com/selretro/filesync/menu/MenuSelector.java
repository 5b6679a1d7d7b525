package com.selretro.filesync.menu;

import android.content.Context;
import android.view.View;

/**
 * Can be selected from a menu
 */
public interface MenuSelector {

    /**
     * Get the application context
     * 
     * @return Context
     */
    public Context getApplicationContext();

    /**
     * Returns the position of a view
     * 
     * @param v
     * @return int
     */
    public int getPositionForView(View v);

    /**
     * Handle the selection of a menu option.
     * 
     * @param item
     */
    public void menuOptionSelected(MenuData item);
}
