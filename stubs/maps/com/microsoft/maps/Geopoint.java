// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

public class Geopoint {
	private final Geoposition position;

	public Geopoint(double latitude, double longitude) {
		position = new Geoposition(latitude, longitude);
	}

	public Geoposition getPosition() { return position; }
}
