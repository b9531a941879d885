// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

public class MapScene {
	final Geopoint location;
	final double zoomLevel;

	private MapScene(Geopoint location, double zoomLevel) {
		this.location = location;
		this.zoomLevel = zoomLevel;
	}

	public static MapScene createFromLocation(Geopoint location) {
		return new MapScene(location, Double.NaN);
	}

	public static MapScene createFromLocationAndZoomLevel(Geopoint location, double zoomLevel) {
		return new MapScene(location, zoomLevel);
	}
}
