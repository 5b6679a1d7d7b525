/*
 * Drives the terms screen that LoginActivity opens. openTerms starts LoginActivity with the
 * settings intent, takes the activity it launched and builds TermsActivity from that same intent.
 * Each test then uses the terms controls and checks the result code. It hands the result back to
 * the login activity with receiveResult, then checks what login does next: on accept it opens
 * settings with the connection extras, on cancel it finishes.
 */
package com.selretro.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TermsActivityTest extends AppTestSupport {

    private LoginActivity login;
    private Intent termsIntent;

    private TermsActivity openTerms() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, settingsIntent()).setup();
        login = controller.get();
        // The test relies on the first activity started by login being the terms screen. The
        // intent is kept so its result can be delivered back against the same request.
        termsIntent = nextStartedActivity();
        return Robolectric.buildActivity(TermsActivity.class, termsIntent).setup().get();
    }

    @Test
    public void acceptingTheTermsOpensSettings() {
        TermsActivity terms = openTerms();
        String text = ((TextView) terms.findViewById(R.id.txtTCs)).getText().toString();
        assertTrue(text, text.startsWith("FileSync terms and conditions"));
        // The accept button stays hidden until the checkbox is ticked.
        assertEquals(View.GONE, terms.findViewById(R.id.btnAccept).getVisibility());

        click(terms, R.id.chkAccept);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.btnAccept).getVisibility());
        click(terms, R.id.btnAccept);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());

        // Robolectric matches this result to the request that started termsIntent, so login reacts
        // as if the terms screen had returned OK.
        shadowOf(login).receiveResult(termsIntent, Activity.RESULT_OK, null);
        Intent settings = nextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), className(settings));
        assertEquals("the connection extras are handed on",
                String.valueOf(gateway.getPort()), settings.getStringExtra(FileSyncConstants.EXTRA_PORT));
    }

    @Test
    public void cancellingTheTermsEndsTheApp() {
        TermsActivity terms = openTerms();
        click(terms, R.id.btnCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());

        shadowOf(login).receiveResult(termsIntent, Activity.RESULT_CANCELED, null);
        // A cancelled terms result makes login finish, which ends the app.
        assertTrue(login.isFinishing());
    }
}
