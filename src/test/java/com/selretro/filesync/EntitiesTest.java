/*
 * Checks the entity helpers against a licence stored by a real registration. It covers
 * configuration copied from the gateway, lookups with and without defaults, warning days, property
 * and token updates, and the absence of any licensed application.
 */
package com.selretro.filesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selretro.filesync.entities.Configuration;
import com.selretro.filesync.entities.DatabaseHelper;
import com.selretro.filesync.entities.LicenseDetail;
import com.selretro.filesync.entities.LicensedApp;

import org.junit.Test;

public class EntitiesTest extends AppTestSupport {

    @Test
    public void theStoredLicenceAnswersForItsConfigurations() throws Exception {
        registerAndLogIn();
        DatabaseHelper helper = helper();
        LicenseDetail licence = LicenseDetail.getLicense(helper);

        assertEquals("Selretro", Configuration.findForProperty(helper, "company_name").value);
        // A missing key gives null from findForProperty but gives the supplied default from
        // getProperty.
        assertNull(Configuration.findForProperty(helper, "missing"));
        assertEquals("Selretro", licence.getProperty("company_name", "Not Set"));
        assertEquals("Not Set", licence.getProperty("missing", "Not Set"));
        // The configuration string "14" comes back as the int 14.
        assertEquals(14, licence.getLicenseWarningDays(helper));

        // setProperty writes through to the configuration table, as the lookup that follows shows.
        licence.setProperty(helper, "company_name", "Renamed");
        assertEquals("Renamed", Configuration.findForProperty(helper, "company_name").value);

        LicenseDetail.updateToken(helper, "token-1");
        assertEquals("token-1", LicenseDetail.getLicense(helper).token);

        assertFalse("the gateway gave no licensed application",
                LicensedApp.isApplicationLicensed(helper, LicensedApp.Applications.JOBSCLIENT));
    }
}
