/*
 * Holds the licence record: login credentials, session token and logged-in flag, plus lazily
 * loaded collections of its Configuration settings and LicensedApp entries. The static helpers
 * getLicense, updateToken and logOut all work on the row whose id is 0, reading it and then
 * writing it back through update. setConfiguration copies the stored settings and credentials into
 * the App object, while getProperty, setProperty and getLicenseWarningDays search the confs
 * collection for a key. Methods that iterate confs expect the record to have been loaded from the
 * database, or given settings through addConfiguration, first.
 */
package com.selretro.filesync.entities;

import com.selretro.filesync.App;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

@DatabaseTable(tableName = "license_detail")
public class LicenseDetail {

    private static final String LOG_TAG = LicenseDetail.class.getSimpleName();

    private static final String ID = "_id";

    private static final String USER = "user";

    private static final String PASSWD = "passwd";

    private static final String TOKEN = "token";

    private static final String LOGGED_IN = "logged_in";

    /**
     * Unlike the other entities this id is assigned, not generated, so it must be set before
     * saving; getLicense always reads id 0.
     */
    @DatabaseField(id = true, columnName = ID)
    public int id = 0;

    @DatabaseField(columnName = USER, canBeNull = false)
    public String user;

    @DatabaseField(columnName = PASSWD, canBeNull = false)
    public String passwd;

    @DatabaseField(columnName = TOKEN, canBeNull = true)
    public String token;

    /**
     * Stored as a NOT NULL boolean column whose schema default, like the Java initialiser, is
     * false.
     */
    @DatabaseField(columnName = LOGGED_IN, defaultValue="false", canBeNull = false, dataType = DataType.BOOLEAN)
    public boolean loggedIn = false;

    /**
     * ORMLite fills these lazy collections with the child rows whose license_details_id matches,
     * querying only when they are iterated.
     */
    @ForeignCollectionField(eager = false)
    public Collection<Configuration> confs;

    @ForeignCollectionField(eager = false)
    private Collection<LicensedApp> apps;

    /**
     * Setting conf.licenseDetails is what links the child row to this record when it is saved;
     * adding to the list only changes the in-memory view.
     */
    public void addConfiguration(Configuration conf) {
        if (confs == null) {
            confs = new ArrayList<Configuration>();
        }
        conf.licenseDetails = this;
        confs.add(conf);
    }

    public void addLicensedApp(LicensedApp app) {
        if (apps == null) {
            apps = new ArrayList<LicensedApp>();
        }
        app.licenseDetails = this;
        apps.add(app);
    }

    /**
     * Never returns null; a record without a loaded collection gets a new empty list, kept in the
     * field so later adds share it.
     */
    public Collection<LicensedApp> getApps() {
        if (apps == null) {
            apps = new ArrayList<LicensedApp>();
        }
        return apps;
    }

    /**
     * Attempt to either create the license_detail or update the license_detail
     */
    public LicenseDetail createOrUpdate(DatabaseHelper helper) throws SQLException {
        Dao<LicenseDetail,Integer> dao = helper.getCachedDao(LicenseDetail.class);
        QueryBuilder<LicenseDetail, Integer> qb = dao.queryBuilder();

        // First try to find the license detail already in the database.
        Where<LicenseDetail, Integer> where = qb.where();
        where.eq(LicenseDetail.ID, id);
        List<LicenseDetail> list = where.query();

        // Lookup is by the assigned id, so saving a second object with the same id overwrites the
        // stored record instead of adding one.
        if (list.size() == 0) {
            // Not in the database, so create.
            return dao.createIfNotExists(this);
        } else {
            // Exists, so update the existing entry.
            LicenseDetail c = list.get(0);
            id = c.id;
            dao.update(this);
            return this;
        }
    }

    public static void deleteAllApps(DatabaseHelper helper, int id) throws SQLException {
        Dao<LicenseDetail,Integer> dao = helper.getCachedDao(LicenseDetail.class);
        // A record loaded through the DAO has a lazy apps collection, so iterating it fetches the
        // child rows; an unknown id makes the call do nothing.
        LicenseDetail ld = dao.queryForId(id);
        if (ld != null) {
            if (ld.apps != null) {
                // Delete all LicensedApp items in the collection.
                Dao<LicensedApp,Integer> daoApps = helper.getCachedDao(LicensedApp.class);
                for (LicensedApp la : ld.apps)  {
                    // Each app row is deleted with its own statement, and the licence record
                    // itself is kept.
                    daoApps.delete(la);
                }
            }
        }
    }

    public void update(DatabaseHelper helper) {
        try {
            Dao<LicenseDetail,Integer> dao = helper.getCachedDao(LicenseDetail.class);
            dao.update(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void updateToken(DatabaseHelper dbh, String token) {

        // Works on the id-0 record; if getLicense returns null, the field write below throws a
        // NullPointerException.
        LicenseDetail ld = LicenseDetail.getLicense(dbh);
        ld.token = token;
        ld.update(dbh);
    }

    public static void logOut(DatabaseHelper dbh) {
        LicenseDetail ld = LicenseDetail.getLicense(dbh);
        ld.loggedIn = false;
        ld.update(dbh);
    }

    public static LicenseDetail getLicense(DatabaseHelper dbh) {

        try {
            Dao<LicenseDetail, Integer> dao = dbh.getCachedDao(LicenseDetail.class);
            // queryForId returns null when no row has id 0.
            return dao.queryForId(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void setConfiguration(App app, DatabaseHelper helper) {
        try {
            Dao<Configuration,Integer> dao = helper.getCachedDao(Configuration.class);
            Properties p = new Properties();
            // Each setting is refreshed from the database before being copied, so values written
            // through other instances are picked up; a null confs throws a NullPointerException.
            for (Configuration c : confs) {
                dao.refresh(c);
                p.setProperty(c.key, c.value);
            }

            // Set the app properties with the configurations stored in the database.
            app.setProperties(p);
            // Credentials go straight into public App fields, separate from the properties set
            // above.
            app.mUser = user;
            app.mPasswd = passwd;
            app.mToken = token;

        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return days before expiration - when license warning is to be displayed
     */
    public int getLicenseWarningDays(DatabaseHelper dh) throws SQLException {
        // Returns 0 when no license_warning setting exists; a value of "14" gives 14, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        int rv = 0;
        Dao<Configuration,Integer> dao = dh.getCachedDao(Configuration.class);
        for (Configuration c : confs) {
            dao.refresh(c);
            if (c.key.equals("license_warning")) {
                rv = Integer.parseInt(c.value);
                break;
            }
        }
        return rv;
    }

    /**
     * Unlike the other lookups this one does not refresh, so it reads whatever values the
     * collection already holds; def is returned when no key matches.
     */
    public String getProperty(String property, String def) {
        String sRv = def;
        for (Configuration c : confs) {
            if (c.key.equals(property)) {
                sRv = c.value;
                break;
            }
        }
        return sRv;
    }

    public void setProperty(DatabaseHelper helper, String property, String value) {
        try {
            Dao<Configuration,Integer> dao = helper.getCachedDao(Configuration.class);
            // Only an existing setting is changed: when no key matches, nothing is written or
            // created.
            for (Configuration c : confs) {
                dao.refresh(c);
                if (c.key.equals(property)) {
                    c.value = value;
                    dao.update(c);
                    break;
                }
            }
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
