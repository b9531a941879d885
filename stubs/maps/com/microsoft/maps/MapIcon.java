// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

import android.graphics.PointF;

public class MapIcon extends MapElement {
	public void setLocation(Geopoint location) {}
	public void setImage(MapImage image) {}
	public void setNormalizedAnchorPoint(PointF anchor) {}
	public void setFlyout(MapFlyout flyout) {}
}
