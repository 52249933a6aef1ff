/*
 * Reads the UUID text kept under one key of a private preferences file, or on first use makes a
 * random UUID and commits it there, then parses it once so getDeviceUuid returns the same value.
 */
package net.syverio.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made on first use and kept for the life of the installation.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        String id;
        // Locking on the class keeps two constructors from each finding no id and storing
        // different ones.
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
            }
        }
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
