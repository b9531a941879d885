// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

import android.graphics.Bitmap;

public class MapImage {
	public MapImage(Bitmap bitmap) {}
}
