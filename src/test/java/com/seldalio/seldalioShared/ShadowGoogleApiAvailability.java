package com.seldalio.seldalioShared;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The test device has Google Play services: the launcher checks for them before registration.
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, whatever the context, so the launcher's check passes.
		return ConnectionResult.SUCCESS;
	}
}
