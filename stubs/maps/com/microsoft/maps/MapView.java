// Stand-in for the Bing Maps SDK for Android (com.microsoft.maps): nothing drawn, no network.
package com.microsoft.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapUserInterfaceOptions userInterfaceOptions = new MapUserInterfaceOptions();
	private final MapUserLocation userLocation = new MapUserLocation();
	private final List<OnMapCameraChangedListener> cameraChangedListeners = new ArrayList<>();
	private final List<MapElementLayer> layers = new ArrayList<>();
	private Geopoint center = new Geopoint(0, 0);
	private double zoomLevel = 10;

	public MapView(Context context, MapRenderMode renderMode) {
		super(context);
	}

	/**
	 * These credential and lifecycle methods do nothing in this stub, whereas the real MapView
	 * loads and renders the map through them.
	 */
	public void setCredentialsKey(String key) {}
	public void onCreate(Bundle savedInstanceState) {}
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}
	public void onLowMemory() {}
	public void onSaveInstanceState(Bundle outState) {}

	public MapUserInterfaceOptions getUserInterfaceOptions() { return userInterfaceOptions; }

	public MapUserLocation getUserLocation() { return userLocation; }

	public List<MapElementLayer> getLayers() { return layers; }

	public void addOnMapCameraChangedListener(OnMapCameraChangedListener listener) {
		cameraChangedListeners.add(listener);
	}

	public Geopoint getCenter() { return center; }

	public double getZoomLevel() { return zoomLevel; }

	/**
	 * The scene is applied at once and the animation kind is ignored, where the real view can
	 * animate the change.
	 */
	public void setScene(MapScene scene, MapAnimationKind animationKind) {
		center = scene.location;
		if (!Double.isNaN(scene.zoomLevel))
			zoomLevel = scene.zoomLevel;
	}

	// half the visible span in degrees: one 256 px tile each side of the centre
	private double halfSpan() { return 360 / Math.pow(2, zoomLevel); }

	public GeoboundingBox getBounds() {
		Geoposition c = center.getPosition();
		return new GeoboundingBox(new Geoposition(c.getLatitude() + halfSpan(), c.getLongitude() - halfSpan()));
	}

	public boolean isLocationInView(Geopoint point) {
		Geoposition c = center.getPosition(), p = point.getPosition();
		return Math.abs(p.getLatitude() - c.getLatitude()) <= halfSpan() && Math.abs(p.getLongitude() - c.getLongitude()) <= halfSpan();
	}

	// stand-in only: moves the centre and tells the listeners why, as a drag by the user would
	public void moveCamera(Geopoint newCenter, MapCameraChangeReason reason) {
		center = newCenter;
		for (OnMapCameraChangedListener listener : new ArrayList<>(cameraChangedListeners))
			listener.onMapCameraChanged(new MapCameraChangedEventArgs(reason));
	}
}
