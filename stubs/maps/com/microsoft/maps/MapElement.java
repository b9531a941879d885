// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

public class MapElement {
	private Object tag;

	public void setTag(Object tag) { this.tag = tag; }

	public Object getTag() { return tag; }

	public void setVisible(boolean visible) {}
}
