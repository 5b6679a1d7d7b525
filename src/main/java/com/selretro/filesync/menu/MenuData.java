/*
 * Holds one row of the built menu, either a title heading or an option, with an optional click
 * action and a selection flag that the list adapter updates.
 */
package com.selretro.filesync.menu;

import android.view.View;

/**
 * Represents a single menu entry
 */
public class MenuData {

    // Title
    public CharSequence title;

    // Image to display for this menu item
    public Integer imgResId;

    // Command ID
    public Integer id;

    // Number of items
    public Integer count;

    // Is the item checkable
    public boolean checkable;

    // Is the menu item selected
    public boolean selected;

    private CharSequence mOption;

    private View.OnClickListener action;

    /**
     * Determines if this menu item is a title or a menu option
     * 
     * @return boolean
     */
    public boolean isTitle() {
        // A row is a heading exactly when title is set, whatever its option text.
        return (title != null);
    }

    /**
     * Return option text
     * 
     * @return CharSequence
     */
    public CharSequence getOption() {
        // Example: option Files with count 3 gives Files (3); without a count the text is returned
        // as stored, and a null option gives an empty string even when count is set.
        return (mOption == null ? "" : (count == null ? mOption : String.format(
                "%s (%d)",
                mOption,
                count)));
    }

    /**
     * Set option text
     * 
     * @param option
     */
    public void setOption(CharSequence option) {
        mOption = option;
    }

    public boolean hasAction() {
        return (action != null);
    }

    public View.OnClickListener getAction() {
        return action;
    }

    public void setAction(View.OnClickListener action) {
        this.action = action;
    }
}
