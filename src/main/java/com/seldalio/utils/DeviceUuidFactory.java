package com.seldalio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.seldalio.conf.SeldalioDefs;

import java.util.UUID;

public class DeviceUuidFactory {

	private static final String PREFS_DEVICE_ID = "device_id";
	// ANDROID_ID returned by many devices of one buggy Android release
	private static final String BAD_ANDROID_ID = "9774d56d682e549c";

	private final String uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SeldalioDefs.GLOBAL_PREF_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null && androidId.length() > 0 && !BAD_ANDROID_ID.equals(androidId))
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
