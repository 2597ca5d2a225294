/*
 * Maps Event objects to rows of the EVENT table for greenDAO. Each column has a fixed index that
 * follows the order id, type, value, trigger time, upload time: the Properties ordinals, the
 * CREATE TABLE order, the bind positions (ordinal plus one) and the cursor offsets all use it, so
 * changing one means changing all. Dates are kept as INTEGER milliseconds since the epoch and
 * turned back into Date on read.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "EVENT".
*/
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EventType = new Property(1, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property EventValue = new Property(2, String.class, "eventValue", false, "EVENT_VALUE");
        public final static Property TriggeredAt = new Property(3, java.util.Date.class, "triggeredAt", false, "TRIGGERED_AT");
        public final static Property UploadedAt = new Property(4, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
    };


    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it can run on
        // a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id means a row inserted with no bound id gets a new key from SQLite,
        // which updateKeyAfterInsert copies back.
        db.execSQL("CREATE TABLE " + constraint + "'EVENT' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'EVENT_TYPE' TEXT," + // 1: eventType
                "'EVENT_VALUE' TEXT," + // 2: eventValue
                "'TRIGGERED_AT' INTEGER," + // 3: triggeredAt
                "'UPLOADED_AT' INTEGER);"); // 4: uploadedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EVENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // The statement is reused between rows, so old values are cleared first. A null field is
        // then simply not bound and goes in as NULL rather than as the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(2, eventType);
        }
 
        String eventValue = entity.getEventValue();
        if (eventValue != null) {
            stmt.bindString(3, eventValue);
        }
 
        java.util.Date triggeredAt = entity.getTriggeredAt();
        if (triggeredAt != null) {
            // Stored as epoch milliseconds: a Date 1,500 ms after the epoch is bound as 1500 and
            // read back as new Date(1500).
            stmt.bindLong(4, triggeredAt.getTime());
        }
 
        java.util.Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(5, uploadedAt.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so the key is at offset and
        // the upload time at offset + 4. A NULL key comes back as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        Event entity = new Event(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // eventType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // eventValue
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // triggeredAt
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // uploadedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Uses the same column mapping as the method above but fills an existing object in place,
        // overwriting every field, including those whose column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEventValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTriggeredAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setUploadedAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // Writes the SQLite row id into the entity so it carries its key after insert, and returns
        // the same value as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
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
