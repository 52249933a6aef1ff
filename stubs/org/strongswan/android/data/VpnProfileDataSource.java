// Replacement for strongSwan's VpnProfileDataSource: the VPN profiles in a SQLite database.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.syverio.app.data.Enums.ServerType;

public class VpnProfileDataSource {
    private static final String TABLE = "vpnprofile";
    private static final String[] COLUMNS = {"_id", "_uuid", "name", "gateway", "vpn_type", "username",
            "password", "certificate", "image_url", "server_type", "ping_time"};

    private final Context mContext;
    private SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public VpnProfileDataSource(Context context) {
        mContext = context;
    }

    /**
     * Opens the database, creating it on first use. Throws SQLException when it cannot be opened.
     */
    public VpnProfileDataSource open() {
        if (mDatabase == null) {
            mHelper = new SQLiteOpenHelper(mContext.getApplicationContext(), "strongswan.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _uuid TEXT UNIQUE, "
                            + "name TEXT, gateway TEXT, vpn_type TEXT, username TEXT, password TEXT, certificate TEXT, "
                            + "image_url TEXT, server_type TEXT, ping_time INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // An upgrade drops the table with every stored profile, whereas strongSwan
                    // alters its table step by step and keeps the profiles.
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                    onCreate(db);
                }
            };
            mDatabase = mHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (mHelper != null) {
            mHelper.close();
            mHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Stores a new profile under its own id when it has one (above 0), otherwise under a new id,
     * which is set on the profile. Returns the profile, or null when it could not be stored.
     */
    public VpnProfile insertProfile(VpnProfile profile) {
        ContentValues values = toValues(profile);
        if (profile.getId() > 0) {
            values.put("_id", profile.getId());
        }
        long id = mDatabase.insert(TABLE, null, values);
        if (id == -1) {
            return null;
        }
        profile.setId(id);
        return profile;
    }

    public boolean updateVpnProfile(VpnProfile profile) {
        return mDatabase.update(TABLE, toValues(profile), "_uuid = ?", new String[]{profile.getUUID().toString()}) > 0;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return mDatabase.delete(TABLE, "_uuid = ?", new String[]{profile.getUUID().toString()}) > 0;
    }

    public VpnProfile getVpnProfile(long id) {
        return queryOne("_id = ?", String.valueOf(id));
    }

    public VpnProfile getVpnProfile(UUID uuid) {
        return uuid == null ? null : queryOne("_uuid = ?", uuid.toString());
    }

    /**
     * A string that is not a UUID finds no profile.
     */
    public VpnProfile getVpnProfile(String uuid) {
        try {
            return getVpnProfile(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public List<VpnProfile> getAllVpnProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        Cursor cursor = mDatabase.query(TABLE, COLUMNS, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                profiles.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return profiles;
    }

    private VpnProfile queryOne(String selection, String arg) {
        Cursor cursor = mDatabase.query(TABLE, COLUMNS, selection, new String[]{arg}, null, null, null);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put("_uuid", profile.getUUID().toString());
        values.put("name", profile.getName());
        values.put("gateway", profile.getGateway());
        values.put("vpn_type", profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put("username", profile.getUsername());
        values.put("password", profile.getPassword());
        values.put("certificate", profile.getCertificateAlias());
        values.put("image_url", profile.getImageUrl());
        values.put("server_type", profile.getServerType() == null ? null : profile.getServerType().getIdentifier());
        values.put("ping_time", profile.getPingTime());
        return values;
    }

    private static VpnProfile fromCursor(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        profile.setId(cursor.getLong(0));
        profile.setUUID(UUID.fromString(cursor.getString(1)));
        profile.setName(cursor.getString(2));
        profile.setGateway(cursor.getString(3));
        profile.setVpnType(cursor.isNull(4) ? null : VpnType.valueOf(cursor.getString(4)));
        profile.setUsername(cursor.getString(5));
        profile.setPassword(cursor.getString(6));
        profile.setCertificateAlias(cursor.getString(7));
        profile.setmImageUrl(cursor.getString(8));
        profile.setServerType(cursor.isNull(9) ? ServerType.Free : ServerType.fromIdentifier(cursor.getString(9)));
        profile.setPingTime(cursor.getInt(10));
        return profile;
    }
}
