/*
 * Gives the device one lasting identifier string: the first construction derives it and stores it
 * in the global preferences, and later constructions read it back.
 */
package com.seldalio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.seldalio.conf.SeldalioDefs;

import java.util.UUID;

public class DeviceUuidFactory {

	private static final String PREFS_DEVICE_ID = "device_id";

	private final String uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A known ANDROID_ID yields a name-based UUID, the same on every derivation. Without
			// one, a random UUID is used, and only the stored preference keeps it.
			if (androidId != null && androidId.length() > 0)
				id = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
			else
				id = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
		}
		uuid = id;
	}

	public String getDeviceUuid() {
		return uuid;
	}
}
