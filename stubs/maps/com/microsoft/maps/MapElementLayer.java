// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

import java.util.ArrayList;
import java.util.List;

public class MapElementLayer {
	private final List<MapElement> elements = new ArrayList<>();

	public List<MapElement> getElements() { return elements; }
}
