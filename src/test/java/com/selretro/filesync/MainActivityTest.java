/*
 * Exercises MainActivity after a registration and login: the menu inflated with its title row,
 * what each of the three options starts, and how a checkable row's box selects its option.
 * openMain pops the SyncService start that onCreate makes, so each test sees only the service
 * starts its own actions cause.
 */
package com.selretro.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;

import com.selretro.filesync.entities.LicenseDetail;
import com.selretro.filesync.menu.MenuData;
import com.selretro.filesync.menu.MenuListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestSupport {

    private MainActivity main;
    private ListView list;

    @Before
    public void openMain() {
        registerAndLogIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.getListView();
        assertEquals("opening Main starts the sync", SyncService.class.getName(), className(shadowOf(app).getNextStartedService()));
    }

    private String startedService() {
        return className(shadowOf(app).getNextStartedService());
    }

    @Test
    public void menuFromTheXmlUnderItsTitleRow() {
        List<MenuData> menu = ((MenuListAdapter) list.getAdapter()).getCurrentMenuList();
        // Four rows: the nested menu's title, which cannot be picked, followed by its three
        // options.
        assertEquals(4, menu.size());
        assertTrue("the item holding the nested menu is the title row", menu.get(0).isTitle());
        assertEquals("FileSync", menu.get(0).title);
        assertFalse(list.getAdapter().isEnabled(0));
        assertEquals(Arrays.asList("Sync now", "Settings", "Log out"), Arrays.asList(
                menu.get(1).getOption().toString(), menu.get(2).getOption().toString(), menu.get(3).getOption().toString()));
        assertEquals(R.drawable.ic_filesync, (int) menu.get(1).imgResId);
    }

    @Test
    public void eachOptionDoesWhatItSays() {
        // Positions 1 to 3 are the options, because row 0 is the title.
        shadowOf(list).performItemClick(1);
        assertEquals(SyncService.class.getName(), startedService());

        shadowOf(list).performItemClick(2);
        assertEquals(SettingsActivity.class.getName(), className(nextStartedActivity()));

        // Log out clears loggedIn, starts LoginActivity and finishes Main, all from one click.
        shadowOf(list).performItemClick(3);
        assertFalse(LicenseDetail.getLicense(helper()).loggedIn);
        assertEquals(LoginActivity.class.getName(), className(nextStartedActivity()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void tickingACheckableRowSelectsItsOption() {
        MenuData option = new MenuData();
        option.id = R.id.menu_sync;
        option.imgResId = R.drawable.ic_filesync;
        option.setOption("Sync now");
        option.checkable = true;
        ((MenuListAdapter) list.getAdapter()).setCurrentMenuList(Arrays.asList(option));
        // A single checkable row replaces the menu; idling lets the list lay it out so
        // getChildAt(0) returns that row's view.
        idle();

        CheckBox box = (CheckBox) list.getChildAt(0).findViewById(R.id.chkOption);
        // Ticking the box marks the option selected and runs the same action as picking the row,
        // which starts SyncService.
        box.performClick();
        assertTrue(option.selected);
        assertEquals(SyncService.class.getName(), startedService());
    }
}
