// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

public class MapUserLocation {
	public void setVisible(boolean visible) {}
	public void startTracking(GPSMapLocationProvider provider) {}
	public void stopTracking() {}
}
