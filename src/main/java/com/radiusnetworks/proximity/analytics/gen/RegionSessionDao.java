/*
 * Maps RegionSession to the REGION_SESSION SQLite table through the greenDAO AbstractDao hooks,
 * which the base class calls to insert, load, refresh and update rows. One column order, indexes 0
 * to 6, is shared by Properties, createTable, bindValues (1-based bind positions) and both
 * readEntity methods (cursor offset plus index), so all must change together. Dates are stored as
 * INTEGER epoch milliseconds, and null fields are left unbound so they become SQL NULL.
 * attachEntity hands each entity the DaoSession that its relation lookup and active methods depend
 * on.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "REGION_SESSION".
*/
public class RegionSessionDao extends AbstractDao<RegionSession, Long> {

    public static final String TABLENAME = "REGION_SESSION";

    /**
     * Properties of entity RegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name; the
         * ordinal must match the position used in bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, java.util.Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, java.util.Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property RegionMajor = new Property(4, Integer.class, "regionMajor", false, "REGION_MAJOR");
        public final static Property RegionMinor = new Property(5, Integer.class, "regionMinor", false, "REGION_MINOR");
        public final static Property RegionUUID = new Property(6, String.class, "regionUUID", false, "REGION_UUID");
    };

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then leaves entities
     * detached.
     */
    private DaoSession daoSession;


    public RegionSessionDao(DaoConfig config) {
        super(config);
    }
    
    public RegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing if the table already exists, so it can
        // run on every open.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'REGION_SESSION' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ENTERED_AT' INTEGER," + // 1: enteredAt
                "'EXITED_AT' INTEGER," + // 2: exitedAt
                "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
                "'REGION_MAJOR' INTEGER," + // 4: regionMajor
                "'REGION_MINOR' INTEGER," + // 5: regionMinor
                "'REGION_UUID' TEXT);"); // 6: regionUUID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REGION_SESSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RegionSession entity) {
        // The statement is reused across entities; because null fields are skipped rather than
        // bound, a missing clear would carry the previous entity's value into this row.
        stmt.clearBindings();
 
        // Bind positions are the column index plus one; an unbound id lets SQLite assign the key
        // on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date enteredAt = entity.getEnteredAt();
        if (enteredAt != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds it with new Date(long).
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
 
        Integer regionMajor = entity.getRegionMajor();
        if (regionMajor != null) {
            // Widened to long for binding and read back with getInt.
            stmt.bindLong(5, regionMajor);
        }
 
        Integer regionMinor = entity.getRegionMinor();
        if (regionMinor != null) {
            stmt.bindLong(6, regionMinor);
        }
 
        String regionUUID = entity.getRegionUUID();
        if (regionUUID != null) {
            stmt.bindString(7, regionUUID);
        }
    }

    @Override
    protected void attachEntity(RegionSession entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets this entity's columns start partway through a cursor row; the key is always
        // the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RegionSession readEntity(Cursor cursor, int offset) {
        // The isNull checks return null rather than 0 or an epoch-zero Date for missing values.
        RegionSession entity = new RegionSession(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // enteredAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // exitedAt
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // regionMajor
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // regionMinor
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // regionUUID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RegionSession entity, int offset) {
        // Overwrites every field of an existing instance, id included, with the row at the cursor.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setRegionMajor(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRegionMinor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setRegionUUID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RegionSession entity, long rowId) {
        // Gives the entity the key SQLite assigned, so a session built from a Region gains its id
        // right after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RegionSession entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Reports to AbstractDao that this entity type can be updated, matching
        // RegionSession.update.
        return true;
    }
    
}
