/*
 * Maps one key/value setting row in the configuration table, each row tied to a LicenseDetail row
 * through a foreign key column. createOrUpdate writes an instance by matching on key alone, and
 * findForProperty reads the first row with a given key; both get their DAO from the helper's
 * cache. A failed lookup in findForProperty is logged and yields null, while createOrUpdate wraps
 * database errors in a RuntimeException.
 */
package com.selretro.filesync.entities;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "configuration")
public class Configuration {

    private static final String LOG_TAG = Configuration.class.getSimpleName();

    private static final String ID = "_id";

    private static final String LICENSE_DETAILS_ID = "license_details_id";

    private static final String KEY = "key";

    private static final String VALUE = "value";

    /**
     * The database generates this on insert; 0 marks an unsaved instance, and createOrUpdate
     * overwrites it with the matched row's id before updating.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    public int id = 0;

    /**
     * Only the parent's id is stored in this column; LicenseDetail.addConfiguration sets the link,
     * and the column is declared NOT NULL, so it must be set before saving.
     */
    @DatabaseField(columnName = LICENSE_DETAILS_ID, canBeNull = false, foreign = true)
    public LicenseDetail licenseDetails;

    @DatabaseField(columnName = KEY, canBeNull = false, index = true)
    public String key;

    @DatabaseField(columnName = VALUE, canBeNull = false)
    public String value;

    /**
     * Attempt to either create the configuration or update the configuration with a new value
     */
    public Configuration createOrUpdate(DatabaseHelper helper) {
        try {
            Dao<Configuration, Integer> dao = helper.getCachedDao(Configuration.class);
            QueryBuilder<Configuration, Integer> qb = dao.queryBuilder();

            // First try to find the configuration already in the database.
            Where<Configuration, Integer> where = qb.where();
            where.eq(Configuration.KEY, key);
            List<Configuration> list = where.query();

            // Matching is by key only, so when several rows share a key the first one returned is
            // overwritten; an empty result means insert.
            if (list.size() == 0) {
                // Not in the database, so create.
                return dao.createIfNotExists(this);
            } else {
                // Exists, so update the existing entry.
                Configuration c = list.get(0);
                // Copying the stored id makes update target the existing row, replacing its value
                // and license link with this instance's fields.
                id = c.id;
                dao.update(this);
                return this;
            }
        } catch (SQLException e) {
            // Callers get an unchecked exception here, unlike findForProperty, which logs and
            // returns null.
            throw new RuntimeException(e);
        }
    }

    public static Configuration findForProperty(DatabaseHelper helper,String prop) {
        Configuration confResult = null;
        try {
            Dao<Configuration, Integer> dao = helper.getCachedDao(Configuration.class);
            QueryBuilder<Configuration, Integer> qb = dao.queryBuilder();

            Where<Configuration, Integer> where = qb.where();
            where.eq(Configuration.KEY, prop);
            List<Configuration> list = where.query();

            // Null is returned both when no row has the key and when the query fails, so callers
            // cannot tell the two apart.
            if (list.size() != 0) {
                confResult =  list.get(0);
            }
        } catch(SQLException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return confResult;
    }
}
