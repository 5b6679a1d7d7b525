/*
 * Drives SettingsActivity against the local gateway. It covers a registration reached from the
 * terms flow, a rejected password, an update that fetches new gateway configuration, and
 * forgot-password before and after an administrator reset. Registration uses the Settings intent's
 * extras. Update and forgot open Settings without extras, so the fields come from what App holds.
 */
package com.selretro.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selretro.filesync.entities.Configuration;
import com.selretro.filesync.entities.LicenseDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestSupport {

    @Test
    public void registeringFromTheTermsFlowStoresTheLicenceAndOpensMain() {
        // With no database, LoginActivity first starts the terms screen; handing it RESULT_OK for
        // that start makes it open Settings with the connection extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, settingsIntent()).setup().get();
        shadowOf(login).receiveResult(nextStartedActivity(), Activity.RESULT_OK, null);
        Intent settingsIntent = nextStartedActivity();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // No licence is stored yet, so the update button is hidden.
        assertEquals("update needs a licence", View.GONE, settings.findViewById(R.id.btnUpdate).getVisibility());
        type(settings, R.id.txtPasswd, "secret");
        click(settings, R.id.btnRegister);
        assertEquals("Credentials Updated", ShadowToast.getTextOfLatestToast());
        // Success sets RESULT_OK for the caller, alongside the confirmation toast.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Passing Settings' RESULT_OK back to LoginActivity opens Main with the new licence logged
        // in.
        shadowOf(login).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
        LicenseDetail licence = LicenseDetail.getLicense(helper());
        assertEquals("sam", licence.user);
        assertTrue(licence.loggedIn);
        // The registered gateway and port are kept as configuration next to the values the gateway
        // sent.
        assertEquals("localhost", Configuration.findForProperty(helper(), "gateway").value);
        assertEquals(String.valueOf(gateway.getPort()), Configuration.findForProperty(helper(), "port").value);
        assertEquals("Selretro", Configuration.findForProperty(helper(), "company_name").value);
    }

    @Test
    public void aWrongPasswordStoresNoLicence() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent()).setup().get();
        type(settings, R.id.txtPasswd, "wrong");
        click(settings, R.id.btnRegister);

        assertEquals("User credentials supplied are not valid.", ShadowToast.getTextOfLatestToast());
        // A rejected registration leaves no licence in the database.
        assertNull(LicenseDetail.getLicense(helper()));
    }

    @Test
    public void updateStoresTheGatewaysNewConfiguration() {
        registerAndLogIn();
        // The gateway's value changes after registration, so the test shows whether update fetches
        // it again.
        gateway.configurations.put("company_name", "Selretro Ltd");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without extras, the user field falls back to App's current user.
        assertEquals("sam", settings.<android.widget.EditText>findViewById(R.id.txtUser).getText().toString());
        click(settings, R.id.btnUpdate);

        assertTrue(settings.isFinishing());
        assertEquals("Selretro Ltd", Configuration.findForProperty(helper(), "company_name").value);
    }

    @Test
    public void forgotPasswordCollectsTheResetPassword() {
        registerAndLogIn();
        // Kept to show that a refused reset leaves the stored password alone.
        String stored = LicenseDetail.getLicense(helper()).passwd;

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.btnForgot);
        assertEquals("Password has not been reset by system administartor. Unable to reset password.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(stored, LicenseDetail.getLicense(helper()).passwd);

        // Once the gateway has reset the password, the same button succeeds and closes Settings.
        gateway.resetPassword("sam", "renewed");
        click(settings, R.id.btnForgot);
        assertTrue(settings.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editText1, "sam");
        type(login, R.id.editText2, "secret");
        click(login, R.id.button1);
        // The reset password replaces the old one for login: the old password opens nothing and
        // the new one opens Main.
        assertNull("the old password no longer logs in", nextStartedActivity());
        type(login, R.id.editText2, "renewed");
        click(login, R.id.button1);
        assertEquals(MainActivity.class.getName(), className(nextStartedActivity()));
    }
}
