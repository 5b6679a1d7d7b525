/*
 * Records which client applications are licensed and until when, one row per application name,
 * linked to a LicenseDetail. The expiry is not stored as plain text: appDate holds Base64 text
 * that getExpiryDate decodes, decrypts with an Encryptor built from fixed key parts, and parses as
 * a dd/MM/yy date placed before the application name. isApplicationLicensed looks up the row named
 * after an Applications constant and reports true only when that date is after the current time.
 * createOrUpdate saves rows keyed by appName, replacing an existing entry of the same name.
 */
package com.selretro.filesync.entities;

import android.util.Base64;

import com.selretro.filesync.messaging.Encryptor;
import com.selretro.filesync.messaging.EncryptorException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "licensed_app")
public class LicensedApp {

    private final String LOG_TAG = getClass().getSimpleName();

    private static final String ID = "_id";

    private static final String LICENSE_DETAILS_ID =  "license_details_id";

    private static final String APP_NAME = "app_name";

    private static final String APP_DATE = "app_date";

    /**
     * The constant names, taken through toString, are the appName values that
     * isApplicationLicensed searches for.
     */
    public enum Applications { JOBSCLIENT, TIMESHEETCLIENT, ORDERCLIENT,
        VANSTOCKCLIENT, TRACKING_CLIENT, PROJECTCLIENT}

    /**
     * The two-digit year is resolved into the window from 80 years before to 20 years after the
     * formatter's creation.
     */
    private static SimpleDateFormat FORMATTER
            = new SimpleDateFormat("dd/MM/yy");

    @DatabaseField(generatedId = true, columnName = ID)
    public int id = 0;

    @DatabaseField(columnName = LICENSE_DETAILS_ID, canBeNull = false, foreign = true)
    public LicenseDetail licenseDetails;

    @DatabaseField(columnName = APP_NAME, canBeNull = false, index = true)
    public String appName;

    /**
     * Holds encrypted, Base64-encoded text rather than a readable date; getExpiryDate turns it
     * into a Date.
     */
    @DatabaseField(columnName = APP_DATE, canBeNull = false)
    public String appDate;


    /**
     * Attempt to either create the licensed_app or update the licensed_app with a new value
     */
    public LicensedApp createOrUpdate(DatabaseHelper helper) throws SQLException {
        Dao<LicensedApp,Integer> dao = helper.getCachedDao(LicensedApp.class);
        QueryBuilder<LicensedApp, Integer> qb = dao.queryBuilder();

        // First try to find the licensed app already in the database.
        Where<LicensedApp, Integer> where = qb.where();
        where.eq(APP_NAME, appName);
        List<LicensedApp> list = where.query();

        // Matching is by appName, so a renewed licence for the same application replaces the old
        // row's date instead of adding a row.
        if (list.size() == 0) {
            // Not in the database, so create.
            return dao.createIfNotExists(this);
        } else {
            // Exists, so update the existing entry.
            LicensedApp c = list.get(0);
            id = c.id;
            dao.update(this);
            return this;
        }

    }

    public static boolean isApplicationLicensed ( DatabaseHelper helper, Applications app) {
        try {
            boolean bRv = false;
            Dao<LicensedApp,Integer> dao = helper.getCachedDao(LicensedApp.class);

            QueryBuilder<LicensedApp, Integer> qb = dao.queryBuilder();

            Where<LicensedApp, Integer> where = qb.where();
            where.eq(APP_NAME, app.toString());

            List<LicensedApp> list = where.query();

            // Only the first row with the name is checked; no row, an unreadable date or a date
            // not after now all give false.
            if (list.size() > 0) {
                LicensedApp lic = list.get(0);
                Date licDate = lic.getExpiryDate();
                Date today = new Date();
                // A parsed date is midnight at the start of that day, so the licence lapses as
                // that day begins, not at its end.
                if (licDate != null && licDate.after(today)) {
                    bRv = true;
                }
            }
            return bRv;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Date getExpiryDate() {
        try {
            Encryptor enc = getEncryptor();
            // appDate's bytes are Base64-decoded, then decrypted; a decryption failure is rethrown
            // as an unchecked exception.
            byte[] unbasedCode = Base64.decode(appDate.getBytes(), Base64.DEFAULT);
            String decodedCompoundDateAppName = new String(enc.decrypt(unbasedCode));
            Date licDate = null;
            try {
                // The decrypted text is the date followed by the app name.
                int indexOfAppName = decodedCompoundDateAppName.indexOf(appName);
                String dateString = decodedCompoundDateAppName.substring(0, indexOfAppName);
                licDate = FORMATTER.parse(dateString);
            } catch (Exception pe) {
                // An unreadable date leaves licDate null.
            }
            return licDate;
        } catch (EncryptorException e) {
            throw new RuntimeException(e);
        }
    }

    private Encryptor getEncryptor() {

        // Only parts 3 and 6 are used; their joined text must give at least 8 bytes in the
        // platform default charset, or arraycopy throws IndexOutOfBoundsException.
        String[] k = new String[] {"KEY_PART_0", "KEY_PART_1", "KEY_PART_2", "KEY_PART_3",
                "KEY_PART_4", "KEY_PART_5", "KEY_PART_6", "KEY_PART_7"	};

        // The key is the first 8 bytes of two joined parts.
        StringBuffer b = new StringBuffer((k[3].length()) + (k[6].length()));
        b.append(k[3]);
        b.append(k[6]);

        byte[] actualKey = new byte[8];
        System.arraycopy( b.toString().getBytes(), 0, actualKey, 0, 8);

        // A new Encryptor is built on every expiry lookup.
        Encryptor encryptor = new Encryptor(actualKey);
        return encryptor;
    }

}
