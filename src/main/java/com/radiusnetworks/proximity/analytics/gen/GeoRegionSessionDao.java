/*
 * Maps GeoRegionSession objects to rows of GEO_REGION_SESSION for greenDAO, with the same pattern
 * as the event DAO but seven columns. The three times are INTEGER epoch milliseconds; latitude,
 * longitude and radius are REAL, bound with bindDouble and read with getDouble. The column order,
 * Properties ordinals, bind positions and cursor offsets must stay in step.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "GEO_REGION_SESSION".
*/
public class GeoRegionSessionDao extends AbstractDao<GeoRegionSession, Long> {

    public static final String TABLENAME = "GEO_REGION_SESSION";

    /**
     * Properties of entity GeoRegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 match the column order in createTable, and each bind position is the
         * ordinal plus one. Id is the only property flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, java.util.Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, java.util.Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property Latitude = new Property(4, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Radius = new Property(6, Double.class, "radius", false, "RADIUS");
    };


    public GeoRegionSessionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Used by DaoSession, which passes its own cloned config so this DAO works inside that
     * session's identity scope.
     */
    public GeoRegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists true gives CREATE TABLE IF NOT EXISTS; with false, a second create on the
        // same database fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GEO_REGION_SESSION' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ENTERED_AT' INTEGER," + // 1: enteredAt
                "'EXITED_AT' INTEGER," + // 2: exitedAt
                "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
                "'LATITUDE' REAL," + // 4: latitude
                "'LONGITUDE' REAL," + // 5: longitude
                "'RADIUS' REAL);"); // 6: radius
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL throw; with true the
        // statement does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GEO_REGION_SESSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GeoRegionSession entity) {
        // Cleared first because the prepared statement is reused; without this a null field would
        // keep the value bound for the previous row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date enteredAt = entity.getEnteredAt();
        if (enteredAt != null) {
            stmt.bindLong(2, enteredAt.getTime());
        }
 
        java.util.Date exitedAt = entity.getExitedAt();
        if (exitedAt != null) {
            stmt.bindLong(3, exitedAt.getTime());
        }
 
        java.util.Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }
 
        // A null coordinate or radius stays unbound and is stored as NULL, not 0.0, so it reads
        // back as null.
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(5, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
 
        Double radius = entity.getRadius();
        if (radius != null) {
            stmt.bindDouble(7, radius);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset shifts every read when the entity's columns do not start at 0 in the cursor; with
        // offset 3, for example, the key is column 3 and radius is column 9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GeoRegionSession readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull before reading, since getLong and getDouble turn NULL
        // into 0. A NULL ENTERED_AT therefore gives a null Date rather than one at the epoch.
        GeoRegionSession entity = new GeoRegionSession(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // enteredAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // exitedAt
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // latitude
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // longitude
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6) // radius
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GeoRegionSession entity, int offset) {
        // Refreshes an existing object from the row and overwrites all seven fields, so values set
        // in memory but not saved are lost.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setRadius(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GeoRegionSession entity, long rowId) {
        // After insert the SQLite row id becomes the entity's id, so a later update or delete
        // through this DAO finds the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GeoRegionSession entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
