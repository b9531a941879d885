// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

public class GeoboundingBox {
	private final Geoposition northwestCorner;

	GeoboundingBox(Geoposition northwestCorner) {
		this.northwestCorner = northwestCorner;
	}

	public Geoposition getNorthwestCorner() { return northwestCorner; }
}
