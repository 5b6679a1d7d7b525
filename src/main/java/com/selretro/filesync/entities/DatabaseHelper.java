/*
 * Opens the app's SQLite database and creates tables for the licence, configuration and
 * licensed-application entities the first time it is created. Entity code reaches their DAOs
 * through getCachedDao.
 */
package com.selretro.filesync.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens filesync.db, holding the licence, its configurations and its licensed applications
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "filesync.db";

    /**
     * Version 1 with an empty onUpgrade: the tables are only ever created by onCreate on a new
     * database.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, LicenseDetail.class);
            TableUtils.createTable(connectionSource, Configuration.class);
            TableUtils.createTable(connectionSource, LicensedApp.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failed table creation is rethrown unchecked
            // and opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * The DAO for an entity, made once and kept by OrmLite's DaoManager
     */
    public <D extends Dao<T, ?>, T> D getCachedDao(Class<T> clazz) throws SQLException {
        // Only forwards to getDao, giving callers the generic DAO type they need.
        return getDao(clazz);
    }
}
