package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapCameraChangeReason;
import com.microsoft.maps.MapElementLayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.TimerTask;

import standin.dispatch.DispatchServer;

/**
 * Free vehicles near the map centre on the quick search: the polls, the ETA, the type filter and
 * the type handed back to the booking.
 */
public class FreeVehiclesTest extends AppTestBase {

	@After
	public void leaveScreens() {
		QuickSearchTest.leave();
	}

	@Test
	public void freeVehiclesShownWithEtaAndChosenTypeReturnsToBooking() throws Exception {
		SeldalioSharedActivity main = syncedMainScreen();
		main.mDrawerList.performItemClick(null, 0, 0);
		SeldalioSharedBookJobActivity booking = start(SeldalioSharedBookJobActivity.class, nextStarted(main));
		Intent started = nextStarted(booking);
		ActivityController<SeldalioSharedQuickSearchActivity> controller = QuickSearchTest.quickSearchController(started);
		SeldalioSharedQuickSearchActivity qs = controller.get();
		// the first poll goes out at the map's first centre, where no vehicle is free
		assertTrue(waitFor(() -> QuickSearchTest.text(qs.tvQuickSearchFreeVehETA).equals(qs.getString(R.string.vehicle_unavailable))));
		// the carousel goes round: back from "Any" to the last type, then on to "Any" again
		qs.vehSelDown.performClick();
		// The carousel wraps, so down from "Any" gives "Executive", the last type.
		assertEquals("Executive", qs.selectedVehicleType);
		qs.vehSelUp.performClick();
		assertEquals("Any", qs.selectedVehicleType);

		// the GPS fix moves the map: the next poll goes to its centre
		QuickSearchTest.fix(51.4588, -0.9718, 50);
		assertTrue(waitFor(() -> QuickSearchTest.text(qs.bQuickSearchAddSearch).startsWith("Reading Station")));
		// The timer is not waited for; its task is run directly.
		tick(qs);
		assertTrue(waitFor(() -> vehicles(qs) == 2));
		// The poll goes to the fix's position, to within 1e-6 degrees.
		assertEquals(51.4588, DispatchServer.lastRequest("showfree").get("latitude").getAsDouble(), 1e-6);
		assertEquals("1\nmin", QuickSearchTest.text(qs.tvQuickSearchFreeVehETA));
		assertEquals(View.VISIBLE, qs.tvQuickSearchFreeVehETA.getVisibility());

		// an estate from the list: only the vehicles of that type stay on the map
		qs.ibQuickSearchFreeVehFilter.performClick();
		// Row 2 of the list is Estate, the same index that comes back as SEL_VT.
		qs.lvQuickSearchFreeVeh.performItemClick(null, 2, 2);
		assertEquals(1, vehicles(qs));

		// a drag to a saloon 2.8 km from the nearest estate: the next poll follows, with the estate's ETA and no marker left
		QuickSearchTest.mapView(qs).moveCamera(new Geopoint(51.4425, -0.9425), MapCameraChangeReason.USER_INTERACTION);
		tick(qs);
		assertTrue(waitFor(() -> QuickSearchTest.text(qs.tvQuickSearchFreeVehETA).equals("6\nmin")));
		assertEquals(51.4425, DispatchServer.lastRequest("showfree").get("latitude").getAsDouble(), 1e-6);
		assertEquals(0, vehicles(qs));
		qs.nextButton.performClick();
		Intent result = Shadows.shadowOf(qs).getResultIntent();
		// SEL_VT is the chosen row of the free-vehicle list.
		assertEquals(2, result.getIntExtra("SEL_VT", -1));
		assertEquals("Estate", result.getStringExtra("SEL_FREE_VEH_TYPE"));
		// Result code 1 hands the search's result to the booking screen.
		Shadows.shadowOf(booking).receiveResult(started, 1, result);
		assertEquals("Estate", booking.tvVehType.getText().toString());
	}

	// a tick of the free-vehicle timer, as the timer runs it every 15 s
	static void tick(SeldalioSharedQuickSearchActivity qs) {
		((TimerTask) qs.fv.timerTask).run();
	}

	// the vehicle icons on the map (the layer of the two address pins, tagged 0 and 1, left out)
	static int vehicles(SeldalioSharedQuickSearchActivity qs) {
		int n = 0;
		for (MapElementLayer layer : QuickSearchTest.mapView(qs).getLayers())
			if (layer.getElements().isEmpty() || !Integer.valueOf(0).equals(layer.getElements().get(0).getTag()))
				n += layer.getElements().size();
		return n;
	}
}
