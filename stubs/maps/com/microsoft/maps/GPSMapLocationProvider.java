// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

import android.content.Context;

public class GPSMapLocationProvider {
	public static class Builder {
		public Builder(Context context) {}

		public GPSMapLocationProvider build() { return new GPSMapLocationProvider(); }
	}
}
