// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

public class Geoposition {
	private final double latitude, longitude;

	public Geoposition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() { return latitude; }

	public double getLongitude() { return longitude; }
}
