/*
 * Covers LoginActivity's starts. On a first start it builds the database under a progress dialog
 * and then asks for the terms. With a logged-in licence it goes straight to Main. After a logout
 * it waits, and it accepts only the stored password.
 */
package com.selretro.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.selretro.filesync.entities.LicenseDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestSupport {

    @Test
    public void firstStartCreatesTheDatabaseThenAsksForTheTerms() {
        Robolectric.buildActivity(LoginActivity.class).setup();

        // The progress dialog is the latest one shown, and filesync.db exists by the time setup
        // returns.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Creating..", shadowOf(progress).getTitle().toString());
        assertTrue(app.getDatabasePath("filesync.db").exists());
        assertEquals(TermsActivity.class.getName(), className(nextStartedActivity()));
    }

    @Test
    public void storedLicenceLogsInWithTheRightPasswordOnly() {
        registerAndLogIn();
        // registerAndLogIn already popped its own start of Main, so the start checked next comes
        // from this fresh LoginActivity.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("logged in: straight to Main", MainActivity.class.getName(), className(nextStartedActivity()));

        LicenseDetail.logOut(helper());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Once logged out, the screen stays and starts nothing.
        assertNull(nextStartedActivity());

        type(login, R.id.editText1, "sam");
        type(login, R.id.editText2, "wrong");
        click(login, R.id.button1);
        // A wrong password shows the invalid toast and opens nothing.
        assertEquals("User name or password invalid", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());

        type(login, R.id.editText2, "secret");
        click(login, R.id.button1);
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        // The stored password opens Main and sets loggedIn again.
        assertTrue(LicenseDetail.getLicense(helper()).loggedIn);
    }
}
