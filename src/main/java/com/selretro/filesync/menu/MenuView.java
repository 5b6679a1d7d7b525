/*
 * A LinearLayout whose content is the menu_view layout, inflated into it when constructed.
 */
package com.selretro.filesync.menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.selretro.filesync.R;

/**
 * Generate a view for the menu.
 */
public class MenuView extends LinearLayout {

    private Context mContext;

    /**
     * Construct menu
     * 
     * @param context
     * @param system
     */
    public MenuView(Context context, boolean system) {
        super(context, null);
        mContext = context;
        // Passing this as root attaches the inflated views as children of this layout.
        View.inflate(mContext, R.layout.menu_view, this);
    }

}
