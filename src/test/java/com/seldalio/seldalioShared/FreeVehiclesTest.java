package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.microsoft.maps.MapElementLayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.dispatch.DispatchServer;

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

		QuickSearchTest.fix(51.4588, -0.9718, 50);
		assertTrue(waitFor(() -> QuickSearchTest.text(qs.bQuickSearchAddSearch).startsWith("Reading Station")));
		// back on the screen after leaving it, polling starts again at the map's centre
		controller.pause().resume();
		assertTrue(waitFor(() -> vehicles(qs) == 2));
		assertEquals(51.4588, DispatchServer.lastRequest("showfree").get("latitude").getAsDouble(), 1e-6);
		assertEquals("1\nmin", QuickSearchTest.text(qs.tvQuickSearchFreeVehETA));
		assertEquals(View.VISIBLE, qs.tvQuickSearchFreeVehETA.getVisibility());

		// an estate from the list: only the vehicles of that type stay on the map
		qs.ibQuickSearchFreeVehFilter.performClick();
		qs.lvQuickSearchFreeVeh.performItemClick(null, 2, 2);
		assertEquals(1, vehicles(qs));
		qs.nextButton.performClick();
		Intent result = Shadows.shadowOf(qs).getResultIntent();
		assertEquals(2, result.getIntExtra("SEL_VT", -1));
		assertEquals("Estate", result.getStringExtra("SEL_FREE_VEH_TYPE"));
		Shadows.shadowOf(booking).receiveResult(started, 1, result);
		assertEquals("Estate", booking.tvVehType.getText().toString());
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
