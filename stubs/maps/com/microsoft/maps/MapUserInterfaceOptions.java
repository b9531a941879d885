// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

public class MapUserInterfaceOptions {
	public void setZoomButtonsVisible(boolean visible) {}
	public void setZoomGestureEnabled(boolean enabled) {}
	public void setRotateGestureEnabled(boolean enabled) {}
	public void setCompassButtonVisible(boolean visible) {}
	public void setTiltButtonVisible(boolean visible) {}
	public void setTiltGestureEnabled(boolean enabled) {}
}
