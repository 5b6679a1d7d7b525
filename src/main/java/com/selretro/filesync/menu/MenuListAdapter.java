/*
 * Binds a flat list of MenuData rows to a list view, drawing title rows as headings and option
 * rows as plain text or a check box. The MenuSelector supplies the context for inflating rows,
 * maps a check box back to its list position, and is told each time an option is checked or
 * unchecked. Rows are recycled through a ViewHolder stored as the view tag, so every field of a
 * reused row is reset for its new item.
 */
package com.selretro.filesync.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.filesync.R;

import java.util.ArrayList;
import java.util.List;

/**
 * User Interface data binding to display a selectable menu
 */
public class MenuListAdapter extends BaseAdapter {

    private MenuSelector mMenuSelector;
    protected List<MenuData> theList;
    protected LayoutInflater mInflater;

    /**
     * Looks up the row from the button's position instead of holding an item, because recycled
     * check boxes serve different rows over time; the flag is stored before the selector is called
     * so it sees the new state.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Get the position for the selected option
                    int pos = mMenuSelector.getPositionForView(buttonView);
                    // A view that is not currently in the list yields INVALID_POSITION, and the
                    // change is then ignored.
                    if (pos != ListView.INVALID_POSITION) {
                        theList.get(pos).selected = isChecked;
                        notifyDataSetChanged();
                        mMenuSelector.menuOptionSelected(theList.get(pos));
                    }
                }
            };

    public MenuListAdapter(MenuSelector menuSelector) {
        super();
        mMenuSelector = menuSelector;

        theList = new ArrayList<MenuData>();
        mInflater = LayoutInflater.from(mMenuSelector.getApplicationContext());
    }

    /**
     * Set the current menu
     * 
     * @param results
     */
    public void setCurrentMenuList(List<MenuData> results) {
        // The adapter keeps the caller's list object itself, so later edits to that list show
        // after the next notifyDataSetChanged.
        theList = results;
        notifyDataSetChanged();
    }

    /**
     * Get the current menu list
     * 
     * @return List<MenuData>
     */
    public List<MenuData> getCurrentMenuList() {
        return theList;
    }

    public void clear() {
        theList = new ArrayList<MenuData>();
        notifyDataSetChanged();
    }

    public int getCount() {
        return theList.size();
    }

    public Object getItem(int position) {
        return theList.get(position);
    }

    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the list is replaced.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            // Inflating with a null parent leaves the row root without the parent's layout
            // parameters.
            convertView = mInflater.inflate(R.layout.menu_data_row, null);

            holder = new ViewHolder();
            holder.viewTitle = convertView.findViewById(R.id.rlTitle);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.viewOption = convertView.findViewById(R.id.rlOption);
            holder.imgOption = (ImageView) convertView.findViewById(R.id.imgOption);
            holder.txtOption = (TextView) convertView.findViewById(R.id.txtOption);
            holder.chkOption = (CheckBox) convertView.findViewById(R.id.chkOption);
            convertView.setTag(holder);
        } else {
            // Reuse the existing holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Ignore a position of -1
        if (position != -1) {
            MenuData item = theList.get(position);

            // Show/hide the title based on the object
            holder.viewOption.setVisibility(item.isTitle() ? View.GONE : View.VISIBLE);
            holder.viewTitle.setVisibility(item.isTitle() ? View.VISIBLE : View.GONE);

            // Set the text fields
            if (item.isTitle()) {
                holder.txtTitle.setText(item.title);
            } else {
                holder.imgOption.setImageResource(item.imgResId);
                parent.invalidateDrawable(holder.imgOption.getDrawable());
                if (item.checkable) {
                    holder.txtOption.setVisibility(View.GONE);
                    holder.chkOption.setVisibility(View.VISIBLE);
                    holder.chkOption.setText(item.getOption());
                    // The listener is removed before setChecked so restoring a recycled row's
                    // state does not report a change for this item, then reattached for user
                    // clicks.
                    holder.chkOption.setOnCheckedChangeListener(null);
                    holder.chkOption.setChecked(item.selected);
                    holder.chkOption.setOnCheckedChangeListener(checkedChangeListener);
                } else {
                    holder.chkOption.setVisibility(View.GONE);
                    holder.txtOption.setVisibility(View.VISIBLE);
                    holder.txtOption.setText(item.getOption());
                }
            }
        }

        return convertView;
    }

    // Allow items from the list to be selected
    @Override
    public boolean isEnabled(int position) {
        boolean selectable = false;

        if (position != -1) {
            MenuData item = theList.get(position);
            // Title rows are disabled so the list view does not treat them as clickable.
            selectable = !item.isTitle();
        }

        return selectable;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        View viewTitle;
        TextView txtTitle;
        View viewOption;
        ImageView imgOption;
        TextView txtOption;
        CheckBox chkOption;
    }
}
