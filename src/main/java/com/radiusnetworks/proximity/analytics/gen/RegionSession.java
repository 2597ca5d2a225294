/*
 * Records one visit to a beacon region: when it was entered, exited and uploaded, plus the
 * region's UUID, major and minor identifiers. An instance is either built from an AltBeacon Region
 * at entry time or loaded by RegionSessionDao, which attaches a DaoSession through
 * __setDaoSession. The lazy beacon-session list and the delete, update and refresh methods need
 * that attachment and throw DaoException without it. toJSON writes the identifiers, formatted
 * timestamps and a freshly queried list of child BeaconSession objects. Equality and hashing use
 * only the three region identifiers, so sessions for the same region compare equal whatever their
 * times or id.
 */
package com.radiusnetworks.proximity.analytics.gen;

import com.radiusnetworks.api.Timestamps;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "REGION_SESSION".
 */
public class RegionSession {

    /**
     * Null until the row is inserted; RegionSessionDao.updateKeyAfterInsert then fills it with the
     * SQLite row id.
     */
    private Long id;
    private java.util.Date enteredAt;
    private java.util.Date exitedAt;
    /**
     * Persisted by the DAO but not written by toJSON, toString or equals.
     */
    private java.util.Date uploadedAt;
    private Integer regionMajor;
    private Integer regionMinor;
    private String regionUUID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RegionSessionDao myDao;

    /**
     * Cached children; null means not yet loaded or cleared by resetBeaconSessionList, and the
     * next get queries again.
     */
    private List<BeaconSession> beaconSessionList;

    public RegionSession() {
    }

    public RegionSession(Long id) {
        this.id = id;
    }

    public RegionSession(Long id, java.util.Date enteredAt, java.util.Date exitedAt, java.util.Date uploadedAt, Integer regionMajor, Integer regionMinor, String regionUUID) {
        this.id = id;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.regionMajor = regionMajor;
        this.regionMinor = regionMinor;
        this.regionUUID = regionUUID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the active methods below throw DaoException.
        myDao = daoSession != null ? daoSession.getRegionSessionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getEnteredAt() {
        return enteredAt;
    }

    public void setEnteredAt(java.util.Date enteredAt) {
        this.enteredAt = enteredAt;
    }

    public java.util.Date getExitedAt() {
        return exitedAt;
    }

    public void setExitedAt(java.util.Date exitedAt) {
        this.exitedAt = exitedAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Integer getRegionMajor() {
        return regionMajor;
    }

    public void setRegionMajor(Integer regionMajor) {
        this.regionMajor = regionMajor;
    }

    public Integer getRegionMinor() {
        return regionMinor;
    }

    public void setRegionMinor(Integer regionMinor) {
        this.regionMinor = regionMinor;
    }

    public String getRegionUUID() {
        return regionUUID;
    }

    public void setRegionUUID(String regionUUID) {
        this.regionUUID = regionUUID;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<BeaconSession> getBeaconSessionList() {
        // The query runs outside the lock; if two threads race, the first to assign inside the
        // synchronized block wins and the other result is discarded.
        if (beaconSessionList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BeaconSessionDao targetDao = daoSession.getBeaconSessionDao();
            // Loads the BeaconSession rows linked to this session's id.
            List<BeaconSession> beaconSessionListNew = targetDao._queryRegionSession_BeaconSessionList(id);
            synchronized (this) {
                if(beaconSessionList == null) {
                    beaconSessionList = beaconSessionListNew;
                }
            }
        }
        return beaconSessionList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetBeaconSessionList() {
        beaconSessionList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Starts a new, unsaved visit: enteredAt is the current time, id stays null, and no DaoSession
     * is attached until the DAO inserts or loads it.
     */
    public RegionSession(Region region) {
        enteredAt = new Date();
        exitedAt = null;
        uploadedAt = null;
        // Each identifier is null-guarded, so a region with no id1, id2 or id3 stores null for
        // that field instead of failing.
        this.regionUUID = region.getId1() == null ? null : region.getId1().toString();
        this.regionMajor = region.getId2() == null ? null : region.getId2().toInt();
        this.regionMinor = region.getId3() == null ? null : region.getId3().toInt();
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("region_uuid", getRegionUUID());
        json.put("region_major", getRegionMajor());
        json.put("region_minor", getRegionMinor());
        // exitedAt is still null for a session built from a Region until setExitedAt is called.
        json.put("entered_at", formatDate(getEnteredAt()));
        json.put("exited_at", formatDate(getExitedAt()));
        JSONArray array = new JSONArray();
        // Clearing the cache forces a fresh query, so children inserted since the last load are
        // included; a detached entity throws DaoException here.
        resetBeaconSessionList();
        for (BeaconSession beaconSession : getBeaconSessionList()) {
            array.put(beaconSession.toJSON());
        }
        json.put("beacon_sessions", array);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Ignores id and timestamps: two visits to UUID X, major 1, minor 2 compare equal even
        // with different ids and times.
        if (o instanceof RegionSession) {
            RegionSession otherObject = (RegionSession)o;
            return Objects.equals(otherObject.regionUUID, this.regionUUID)
                    && Objects.equals(otherObject.regionMajor, this.regionMajor)
                    && Objects.equals(otherObject.regionMinor, this.regionMinor);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal sessions always share a hash code.
        return Objects.hash(regionUUID, regionMajor, regionMinor);
    }

    /**
     * An overload, not an override: it is chosen only when the argument's static type is Region,
     * and a null argument fails the instanceof check and returns false.
     */
    public boolean equals(Region region) {
        if (region instanceof Region) {
            // the region's identifiers read as a session's
            return equals(new RegionSession(region));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Null fields print as "null"; id and uploadedAt are left out.
        return "regionUUID" + ": " + (regionUUID == null ? "null" : regionUUID.toString()) + " "
                + "regionMajor" + ": " + (regionMajor == null ? "null" : regionMajor.toString()) + " "
                + "regionMinor" + ": " + (regionMinor == null ? "null" : regionMinor.toString()) + " "
                + "enteredAt" + ": " + (enteredAt == null ? "null" : enteredAt.toString()) + " "
                + "exitedAt" + ": " + (exitedAt == null ? "null" : exitedAt.toString());
    }

    /**
     * Delegates to Timestamps.valueOf for the string sent in toJSON.
     */
    public String formatDate(Date date) {
        return Timestamps.valueOf(date);
    }


}
