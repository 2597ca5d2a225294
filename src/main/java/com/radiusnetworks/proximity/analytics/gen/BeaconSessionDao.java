/*
 * greenDAO mapping between BeaconSession and the BEACON_SESSION table. Properties lists each
 * column with an ordinal, and that ordinal is kept in three places: the column order in
 * createTable, the bind index (ordinal plus one) in bindValues, and the cursor offset (offset plus
 * ordinal) in both readEntity methods. Dates are stored as epoch milliseconds in INTEGER columns.
 * On insert, the id comes from SQLite and is written back through updateKeyAfterInsert.
 * _queryRegionSession_BeaconSessionList builds a cached query for all sessions of one region
 * session.
 */
package com.radiusnetworks.proximity.analytics.gen;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table "BEACON_SESSION".
*/
public class BeaconSessionDao extends AbstractDao<BeaconSession, Long> {

    public static final String TABLENAME = "BEACON_SESSION";

    /**
     * Properties of entity BeaconSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal (first argument) must match the column's position everywhere below; changing
         * one means changing createTable, bindValues and both readEntity methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FirstDetectedAt = new Property(1, java.util.Date.class, "firstDetectedAt", false, "FIRST_DETECTED_AT");
        public final static Property LastDetectedAt = new Property(2, java.util.Date.class, "lastDetectedAt", false, "LAST_DETECTED_AT");
        public final static Property UploadedAt = new Property(3, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property BeaconMajor = new Property(4, Integer.class, "beaconMajor", false, "BEACON_MAJOR");
        public final static Property BeaconMinor = new Property(5, Integer.class, "beaconMinor", false, "BEACON_MINOR");
        public final static Property BeaconUUID = new Property(6, String.class, "beaconUUID", false, "BEACON_UUID");
        public final static Property RegionSessionId = new Property(7, Long.class, "regionSessionId", false, "REGION_SESSION_ID");
    };

    /**
     * Built on first use and then reused under the DAO's monitor.
     */
    private Query<BeaconSession> regionSession_BeaconSessionListQuery;

    public BeaconSessionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This constructor ties the DAO to a DaoSession, which the to-many query from RegionSession
     * relies on.
     */
    public BeaconSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'BEACON_SESSION' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FIRST_DETECTED_AT' INTEGER," + // 1: firstDetectedAt
                "'LAST_DETECTED_AT' INTEGER," + // 2: lastDetectedAt
                "'UPLOADED_AT' INTEGER," + // 3: uploadedAt
                "'BEACON_MAJOR' INTEGER," + // 4: beaconMajor
                "'BEACON_MINOR' INTEGER," + // 5: beaconMinor
                "'BEACON_UUID' TEXT," + // 6: beaconUUID
                "'REGION_SESSION_ID' INTEGER);"); // 7: regionSessionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BEACON_SESSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconSession entity) {
        // Clearing first makes an absent field bind NULL instead of keeping the value from the
        // previous entity bound to this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the column unbound, so INTEGER PRIMARY KEY AUTOINCREMENT assigns
            // the next id.
            stmt.bindLong(1, id);
        }
 
        java.util.Date firstDetectedAt = entity.getFirstDetectedAt();
        if (firstDetectedAt != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date with new
            // Date(millis).
            stmt.bindLong(2, firstDetectedAt.getTime());
        }
 
        java.util.Date lastDetectedAt = entity.getLastDetectedAt();
        if (lastDetectedAt != null) {
            stmt.bindLong(3, lastDetectedAt.getTime());
        }
 
        java.util.Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }
 
        Integer beaconMajor = entity.getBeaconMajor();
        if (beaconMajor != null) {
            stmt.bindLong(5, beaconMajor);
        }
 
        Integer beaconMinor = entity.getBeaconMinor();
        if (beaconMinor != null) {
            stmt.bindLong(6, beaconMinor);
        }
 
        String beaconUUID = entity.getBeaconUUID();
        if (beaconUUID != null) {
            stmt.bindString(7, beaconUUID);
        }
 
        Long regionSessionId = entity.getRegionSessionId();
        if (regionSessionId != null) {
            stmt.bindLong(8, regionSessionId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is the index of the id column within the cursor row, so the key is read
        // without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BeaconSession readEntity(Cursor cursor, int offset) {
        // Every column is read in ordinal order at offset + ordinal, and a SQL NULL becomes a Java
        // null; for example, a row with no upload time gives uploadedAt == null.
        BeaconSession entity = new BeaconSession(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // firstDetectedAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // lastDetectedAt
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // beaconMajor
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // beaconMinor
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // beaconUUID
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // regionSessionId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BeaconSession entity, int offset) {
        // Refreshes an existing entity in place from the same columns, keeping the caller's
        // object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirstDetectedAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setLastDetectedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setBeaconMajor(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setBeaconMinor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setBeaconUUID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRegionSessionId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BeaconSession entity, long rowId) {
        // After an insert that returns row id 17, the entity's id becomes 17, so a later update
        // targets that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BeaconSession entity) {
        // A null entity has no key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows updates of stored rows, such as setting uploadedAt after an upload.
        return true;
    }
    
    /** Internal query to resolve the "beaconSessionList" to-many relationship of RegionSession. */
    public List<BeaconSession> _queryRegionSession_BeaconSessionList(Long regionSessionId) {
        // Built once; the lock keeps two threads from each creating and storing a query.
        synchronized (this) {
            if (regionSession_BeaconSessionListQuery == null) {
                QueryBuilder<BeaconSession> queryBuilder = queryBuilder();
                // The query is built once with a condition on REGION_SESSION_ID, and its value is
                // supplied per call below.
                queryBuilder.where(Properties.RegionSessionId.eq(null));
                regionSession_BeaconSessionListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so the parameter set here does not
        // change another thread's query.
        Query<BeaconSession> query = regionSession_BeaconSessionListQuery.forCurrentThread();
        // Parameter 0 is the REGION_SESSION_ID condition; the result is every stored session of
        // that region session.
        query.setParameter(0, regionSessionId);
        return query.list();
    }

}
