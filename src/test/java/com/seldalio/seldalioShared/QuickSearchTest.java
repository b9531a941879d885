package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapCameraChangeReason;
import com.microsoft.maps.MapView;
import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.dispatch.DispatchServer;

public class QuickSearchTest extends AppTestBase {

	static final List<ActivityController<SeldalioSharedQuickSearchActivity>> screens = new ArrayList<>();

	@After
	public void leaveScreens() {
		leave();
	}

	// stops the screens started here, and with them their free-vehicle polling (a timer thread)
	static void leave() {
		for (ActivityController<SeldalioSharedQuickSearchActivity> c : screens)
			c.pause().stop();
		screens.clear();
	}

	@Test
	public void pickupFromPhonePositionAndDropoffFromSearchReturnToBooking() throws Exception {
		SeldalioSharedActivity main = syncedWithShortcuts();
		main.mDrawerList.performItemClick(null, 0, 0);
		SeldalioSharedBookJobActivity booking = start(SeldalioSharedBookJobActivity.class, nextStarted(main));
		Intent started = nextStarted(booking);
		SeldalioSharedQuickSearchActivity qs = quickSearch(started);
		fix(51.4588, -0.9718, 10);
		assertTrue(waitFor(() -> text(qs.bQuickSearchAddSearch).equals("Reading Station, Station Hill, Reading, RG1 1LZ")));
		assertEquals("1.0", DispatchServer.lastRequest("location").get("version").getAsString());
		// Once a position is known, Nearby is the first group.
		assertEquals(0, group(qs, "Nearby"));

		qs.onClick(qs.bQuickSearchDropoffSearch);
		settle();
		type(qs, "Oracle");
		clickChild(qs, "Search results", 0);
		assertEquals("The Oracle, Bridge Street, Reading, RG1 2AG", text(qs.bQuickSearchDropoffSearch));
		qs.nextButton.performClick();
		assertTrue(qs.isFinishing());
		Intent result = Shadows.shadowOf(qs).getResultIntent();
		assertEquals(1, Shadows.shadowOf(qs).getResultCode());
		assertEquals("RG1 2AG", new Gson().fromJson(result.getStringExtra("SEL_ADDRESS2"), Address.class).postcode);

		// receiveResult hands this intent to the booking screen's onActivityResult with the same
		// code 1 the search screen set.
		Shadows.shadowOf(booking).receiveResult(started, 1, result);
		assertEquals("Reading Station, Station Hill, Reading, RG1 1LZ", text(booking.tvPickup));
		assertEquals("The Oracle, Bridge Street, Reading, RG1 2AG", text(booking.tvDropoff));
		assertEquals("RG1 1LZ", booking.job.pickup.postcode);
	}

	@Test
	public void pickupFromNetworkPositionWhenGpsIsOff() throws Exception {
		syncedWithShortcuts();
		// With GPS off, only the network fix below can set the pickup.
		Shadows.shadowOf(SeldalioSharedApplication.getInstance().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SeldalioSharedQuickSearchActivity qs = quickSearch(pickupSearch());
		fix(LocationManager.NETWORK_PROVIDER, 51.4588, -0.9718, 10);
		assertTrue(waitFor(() -> text(qs.bQuickSearchAddSearch).equals("Reading Station, Station Hill, Reading, RG1 1LZ")));
	}

	@Test
	public void movingTheMapAndNearbyWithHouseNumberPrompt() throws Exception {
		syncedWithShortcuts();
		SeldalioSharedQuickSearchActivity qs = quickSearch(pickupSearch());
		mapView(qs).moveCamera(new Geopoint(51.4531, -0.9712), MapCameraChangeReason.USER_INTERACTION);
		// Moves the main looper clock 300 ms so work posted after the camera move gets to run.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(waitFor(() -> text(qs.bQuickSearchAddSearch).startsWith("The Oracle")));

		// Broad Street (nearby, no house number) asks for one; it is required and must hold a letter or digit
		clickChild(qs, "Nearby", 1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(prompt).contains(qs.getString(R.string.pickup) + ": " + qs.getString(R.string.enter_premise_number)));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty house number is refused and the prompt stays open.
		assertTrue(prompt.isShowing());
		edit(prompt).setText("-");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(qs.getString(R.string.invalid_address), ShadowToast.getTextOfLatestToast());
		edit(prompt).setText("5");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("5 Broad Street, Reading, RG1 2BH", text(qs.bQuickSearchAddSearch));
	}

	@Test
	public void favouritesRecentsShortcutsAndTakeMeHome() throws Exception {
		syncedWithShortcuts();
		FavAddress.getInstance().insert(address("", "The Oracle, Bridge Street, Reading", "RG1 2AG", 51.4531, -0.9712));
		Recents.getInstance().add(address("7", "Castle Street, Reading", "RG1 7RD", 51.4540, -0.9765));
		SeldalioSharedQuickSearchActivity qs = quickSearch(pickupSearch());
		// Nothing is nearby yet without a fix, so only stored and downloaded groups show.
		assertEquals("[Favourites, Recent, Airports, Stations]", headers(qs));

		fix(51.4588, -0.9718, 10);
		assertTrue(waitFor(() -> qs.bQuickSearchTakeMeHome.getVisibility() == View.VISIBLE));
		clickChild(qs, "Stations", 1);
		assertEquals("Twyford Station, Station Road, Twyford, RG10 9NA", text(qs.bQuickSearchAddSearch));
		qs.onClick(qs.bQuickSearchDropoffSearch);
		settle();
		clickChild(qs, "Favourites", 0);
		assertEquals("The Oracle, Bridge Street, Reading, RG1 2AG", text(qs.bQuickSearchDropoffSearch));

		qs.bQuickSearchTakeMeHome.performClick();
		// With no home address set, an alert appears and the screen does not close.
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains(qs.getString(R.string.home_add_not_set)));
		assertFalse(qs.isFinishing());
		Address home = address("12", "Kings Road, Reading", "RG1 3AA", 51.4548, -0.9622);
		home.isHome = true;
		FavAddress.getInstance().insert(home);
		qs.bQuickSearchTakeMeHome.performClick();
		Intent result = Shadows.shadowOf(qs).getResultIntent();
		// Take Me Home returns the chosen pickup with the home address as drop-off, replacing the
		// favourite chosen earlier.
		assertEquals("RG10 9NA", new Gson().fromJson(result.getStringExtra("SEL_ADDRESS"), Address.class).postcode);
		assertEquals("RG1 3AA", new Gson().fromJson(result.getStringExtra("SEL_ADDRESS2"), Address.class).postcode);
	}

	@Test
	public void searchMessages() throws Exception {
		syncedWithShortcuts();
		SeldalioSharedQuickSearchActivity qs = quickSearch(pickupSearch());
		qs.onClick(qs.bQuickSearchAddSearch);
		settle();
		type(qs, "Er");
		assertEquals(View.GONE, qs.tvQuickSearchAddError.getVisibility());
		// Two letters show no error and add no search results group.
		assertEquals("[Favourites, Airports, Stations]", headers(qs));
		type(qs, "leigh");
		assertTrue(waitFor(() -> text(qs.tvQuickSearchAddError).equals(qs.getString(R.string.too_many_results))));
		// Cleared first so the next query is only "zzzz".
		qs.editQuickSearchAddressLookupText.setText("");
		type(qs, "zzzz");
		assertTrue(waitFor(() -> text(qs.tvQuickSearchAddError).equals(qs.getString(R.string.no_results_found))));
		DispatchServer.offline = true;
		type(qs, "z");
		// The offline reply shows Hello's offlineMessage followed by a line break, then more text.
		assertTrue(waitFor(() -> text(qs.tvQuickSearchAddError).startsWith(DispatchServer.hello().get("offlineMessage").getAsString() + "\n")));
	}

	@Test
	public void mapKeyUsesAddressSearchWithJwtAndRefreshesItOn403() throws Exception {
		// Set before syncing, so the Hello the app downloads already carries the key.
		DispatchServer.hello().addProperty("bingMapsKey", "standin-key");
		syncedWithShortcuts();
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		SeldalioSharedQuickSearchActivity qs = quickSearch(pickupSearch());
		fix(51.4588, -0.9718, 10);
		assertTrue(waitFor(() -> text(qs.bQuickSearchAddSearch).equals("Reading Station, Station Hill, Reading, RG1 1LZ")));
		// With bingMapsKey added to Hello before sync, the location request goes out as version
		// 2.0 and is followed by a locate request. Without a key it goes out as 1.0 (see the first
		// test).
		assertEquals("2.0", DispatchServer.lastRequest("location").get("version").getAsString());
		assertEquals("RG1 1LZ", DispatchServer.lastRequest("locate").get("postcode").getAsString());

		String jwt = app.jwt();
		// From here the current JWT is refused, so the match search below only succeeds after the
		// app gets a new one. That is why app.jwt() must differ afterwards.
		DispatchServer.staleJwt();
		qs.onClick(qs.bQuickSearchAddSearch);
		settle();
		qs.imageViewQuickSearchAddCancel.performClick();
		type(qs, "Friar");
		clickChild(qs, "Search results", 0);
		assertNotEquals(jwt, app.jwt());
		assertEquals("Friar", DispatchServer.lastRequest("match").get("match").getAsString());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		edit(prompt).setText("12");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> text(qs.bQuickSearchAddSearch).equals("12 Friar Street, Reading, RG1 1DB")));
	}

	// the app synced through the main screen, with the address shortcuts of Hello downloaded
	static SeldalioSharedActivity syncedWithShortcuts() throws Exception {
		SeldalioSharedActivity main = syncedMainScreen();
		// Two shortcut groups, which appear as Airports and Stations.
		assertTrue(waitFor(() -> SeldalioSharedApplication.getInstance().getAddressShortcuts().group.size() == 2));
		return main;
	}

	static Intent pickupSearch() {
		return new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedQuickSearchActivity.class).putExtra("REQ_CODE", 10)
				.putExtra("SELECTED_VEH_TYPE", "Any");
	}

	// the screen with the location permissions granted, its map attached (100 ms after start)
	static SeldalioSharedQuickSearchActivity quickSearch(Intent intent) {
		return quickSearchController(intent).get();
	}

	static ActivityController<SeldalioSharedQuickSearchActivity> quickSearchController(Intent intent) {
		Shadows.shadowOf(SeldalioSharedApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup() runs create, start, resume and makes the activity visible.
		ActivityController<SeldalioSharedQuickSearchActivity> controller = Robolectric.buildActivity(SeldalioSharedQuickSearchActivity.class, intent).setup();
		screens.add(controller);
		// Advancing 200 ms covers the 100 ms delay before the map is attached.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		settle();
		return controller;
	}

	static MapView mapView(SeldalioSharedQuickSearchActivity qs) {
		// The MapView is expected as the first child of the map_view frame. Any other child type
		// fails this cast.
		return (MapView) ((FrameLayout) qs.findViewById(R.id.map_view)).getChildAt(0);
	}

	// a position fix from the phone's GPS (or from the provider given)
	static void fix(double lat, double lon, float accuracy) {
		fix(LocationManager.GPS_PROVIDER, lat, lon, accuracy);
	}

	static void fix(String provider, double lat, double lon, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		Shadows.shadowOf(SeldalioSharedApplication.getInstance().getSystemService(LocationManager.class)).simulateLocation(l);
	}

	static Address address(String premise, String street, String postcode, double lat, double lon) {
		Address a = new Address();
		a.premise = premise;
		a.address = street;
		a.postcode = postcode;
		a.latitude = lat;
		a.longitude = lon;
		a.numbered = true;
		return a;
	}

	// typed one key at a time into the lookup field
	static void type(SeldalioSharedQuickSearchActivity qs, String text) {
		for (char c : text.toCharArray())
			qs.editQuickSearchAddressLookupText.append(String.valueOf(c));
	}

	static String text(TextView v) {
		return v.getText().toString();
	}

	static int group(SeldalioSharedQuickSearchActivity qs, String header) {
		for (int g = 0; g < qs.exAddList.size(); g++)
			if (qs.exAddList.get(g).headerText.equals(header))
				return g;
		return -1;
	}

	static String headers(SeldalioSharedQuickSearchActivity qs) {
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < qs.exAddList.size(); g++)
			s.append(g == 0 ? "[" : ", ").append(qs.exAddList.get(g).headerText);
		return s.append("]").toString();
	}

	// taps an address of a list group, once the group holds it
	static void clickChild(SeldalioSharedQuickSearchActivity qs, String header, int child) {
		// Search results and nearby addresses arrive asynchronously, so this waits until the group
		// exists and holds more than child entries.
		assertTrue(waitFor(() -> group(qs, header) >= 0 && qs.exAddList.get(group(qs, header)).addressList.size() > child));
		ExpandableListView list = qs.exlvQuickSearchAddSearch;
		// group() is looked up again each time because the list of groups can be rebuilt while
		// waiting.
		list.expandGroup(group(qs, header));
		// The group is expanded first, because a child of a collapsed group has no flat list
		// position to click.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group(qs, header), child)), 0);
		settle();
	}

	static String texts(Dialog dialog) {
		StringBuilder s = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), s, null);
		return s.toString();
	}

	static EditText edit(Dialog dialog) {
		EditText[] found = new EditText[1];
		collect(dialog.getWindow().getDecorView(), new StringBuilder(), found);
		return found[0];
	}

	static void collect(View v, StringBuilder s, EditText[] edit) {
		// Only the first EditText in depth-first order is kept. A null array means only texts are
		// collected.
		if (v instanceof EditText && edit != null && edit[0] == null)
			edit[0] = (EditText) v;
		if (v instanceof TextView)
			s.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), s, edit);
	}
}
