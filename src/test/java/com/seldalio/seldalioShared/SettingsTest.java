/*
 * Exercises the main activity's favourites and settings tabs and the profile screen, each opened
 * on its tab through SET_FRAG. Favourites are inserted into FavAddress before the screen opens,
 * and gestures are sent as raw MotionEvents and DragEvents. The main looper is then advanced by
 * fixed amounts so the list's gesture detector, dialogs and saves run. Sub-screens started for a
 * result are launched from the recorded intent, and their result is passed back with
 * receiveResult, as the system would. Profile tests use the Register verb and DispatchServer to
 * read what the server holds.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.maps.Geopoint;
import com.microsoft.maps.MapCameraChangeReason;
import com.seldalio.common.Address;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.verbs.Register;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.dispatch.DispatchServer;

// Favourites, settings and the user profile
public class SettingsTest extends AppTestBase {

	@After
	public void leaveScreens() {
		QuickSearchTest.leave();
	}

	@Test
	public void favouriteEditedToHomeReachesSettings() throws Exception {
		registeredUser();
		int castle = favourite("7", "Castle Street, Reading", "RG1 7RD", true);
		int oxford = favourite("45", "Oxford Road, Reading", "RG1 7LH", false);
		// Tab 2 is the favourites list.
		SeldalioSharedActivity main = main(2);
		SeldalioSharedFavAddressFragment favs = main.favAddress;
		assertTrue(main.settings.buttonSetHomeAddress.getText().toString().contains("Castle Street"));

		// The row is tapped first, as a user would, before its edit button is pressed.
		tap(favs.lvFavAddress, 0);
		// Row 0 holds the later favourite, which is the one the edit below changes.
		favs.lvFavAddress.getChildAt(0).findViewById(R.id.bFavEdit).performClick();
		idle();
		// the edit dialog: name, home switch, notes
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		// The custom view's first child is the form: child 1 is the name, child 2 the home row
		// with its switch as child 1, and child 4 the notes.
		ViewGroup form = (ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText("Work");
		((ViewGroup) form.getChildAt(2)).getChildAt(1).performClick();
		((EditText) form.getChildAt(4)).setText("Blue door");
		// Saving applies all three changes.
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Address a = FavAddress.getInstance().getFavAddress().get(oxford);
		assertEquals("Work", a.title);
		assertEquals("Blue door", a.notes);
		assertEquals(oxford, FavAddress.getInstance().getHomeAddressId());
		// Only one favourite can be home, so making the second one home clears the first.
		assertFalse(FavAddress.getInstance().getFavAddress().get(castle).isHome);
		assertTrue(main.settings.buttonSetHomeAddress.getText().toString().startsWith("Work"));
	}

	@Test
	public void favouriteDeletedOnlyAfterYes() throws Exception {
		registeredUser();
		int castle = favourite("7", "Castle Street, Reading", "RG1 7RD", true);
		SeldalioSharedActivity main = main(2);
		SeldalioSharedFavAddressFragment favs = main.favAddress;
		// The first pass answers No and must leave the favourite in place; the second answers Yes
		// and deletes it.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertEquals(castle, FavAddress.getInstance().getHomeAddressId());
			tap(favs.lvFavAddress, 0);
			favs.lvFavAddress.getChildAt(0).findViewById(R.id.bFavDelete).performClick();
			idle();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.r_u_sure_delete), shadowOf(ask).getMessage().toString());
			ask.getButton(button).performClick();
			idle();
		}
		assertEquals(0, FavAddress.getInstance().getFavAddressCount());
		// The favourite is removed from the database table as well as from memory.
		assertFalse(DatabaseHelper.getInstance().getValues(SeldalioDefs.TABLE_FAV_ADDRESS).containsKey(castle));
		assertEquals(0, favs.lvFavAddress.getChildCount());
		// Deleting the home favourite also empties the home button on the settings tab.
		assertEquals("", main.settings.buttonSetHomeAddress.getText().toString());
	}

	@Test
	public void favouritesReorderByDragAndDrop() throws Exception {
		registeredUser();
		int castle = favourite("7", "Castle Street, Reading", "RG1 7RD", false);
		int oxford = favourite("45", "Oxford Road, Reading", "RG1 7LH", false);
		SeldalioSharedActivity main = main(2);
		ListView list = main.favAddress.lvFavAddress;
		View row = list.getChildAt(0);
		// x and y are the centre of row 0.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// height - 1 is the bottom pixel of the list, below both rows.
		longPress(list, x, list.getHeight() - 1);	// below the last row: no favourite
		// -1 means the long press selected nothing.
		assertEquals(-1, main.favAddress.favAddAdapter.getSelectedItemPosition());
		longPress(list, x, y);
		assertEquals(0, main.favAddress.favAddAdapter.getSelectedItemPosition());
		// the drag goes over the list: every row hears it start, the one under the finger gets the drop
		list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		View target = list.getChildAt(1);
		// The drop lands on the centre of row 1.
		list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(target.getTop() + target.getHeight() / 2f).build());
		idle();
		// The drop swaps the contents of the two records and keeps their keys, so each id now
		// holds the other's address.
		assertEquals("Castle Street, Reading", FavAddress.getInstance().getFavAddress().get(oxford).address);
		assertEquals("Oxford Road, Reading", FavAddress.getInstance().getFavAddress().get(castle).address);
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvAddRow)).getText().toString().contains("Castle Street"));

		// in a list scrolled down, the long press picks the favourite under the finger
		for (int i = 1; i <= 8; i++)
			favourite(String.valueOf(i), "Kings Road, Reading", "RG1 3AA", false);
		// update(true) reloads the list after eight more inserts, ten favourites in all.
		main.favAddress.update(true);
		// Selecting position 4 scrolls the list so the first visible row is no longer position 0.
		list.setSelection(4);
		idle();
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		// 5 px into the second visible row: the selected position must be first + 1, counted in
		// adapter positions and not in visible children.
		longPress(list, x, list.getChildAt(1).getTop() + 5);
		assertEquals(first + 1, main.favAddress.favAddAdapter.getSelectedItemPosition());
	}

	@Test
	public void settingsSaveVehiclePaymentBuddyAndCallBack() throws Exception {
		registeredUser();
		SeldalioSharedActivity main = main(3);
		SeldalioSharedSettingsFragment settings = main.settings;
		assertEquals(main.getString(R.string.any_vehicle), settings.buttonShowVehTypes.getText().toString());

		settings.buttonShowVehTypes.performClick();
		IntentForResult vt = shadowOf(main).getNextStartedActivityForResult();
		// The vehicle type screen is asked to save its choice back to the settings.
		assertTrue(vt.intent.getBooleanExtra("SAVEBACK", false));
		SeldalioSharedVehTypeActivity types = start(SeldalioSharedVehTypeActivity.class, vt.intent);
		// Item 2 of the list is expected to be Estate.
		types.getListView().performItemClick(null, 2, 2);
		// The result is passed back to the main screen, as the system would.
		shadowOf(main).receiveResult(vt.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		assertEquals("Estate", settings.buttonShowVehTypes.getText().toString());
		assertEquals("Estate", DefaultSettings.getInstance().getSettings().def_vehicle_type);

		settings.buttonShowPayTypes.performClick();
		IntentForResult pay = shadowOf(main).getNextStartedActivityForResult();
		// The payment screen is asked to load the stored default settings.
		assertTrue(pay.intent.getBooleanExtra("LOAD_DEF_SET", false));
		SeldalioSharedPayTypeActivity payTypes = start(SeldalioSharedPayTypeActivity.class, pay.intent);
		payTypes.buttonCash.performClick();
		shadowOf(main).receiveResult(pay.intent, shadowOf(payTypes).getResultCode(), shadowOf(payTypes).getResultIntent());
		assertEquals(main.getString(R.string.cash), settings.buttonShowPayTypes.getText().toString());
		assertEquals(SeldalioDefs.PAYMENT_TYPE_CASH, DefaultSettings.getInstance().getSettings().def_payment_type);

		settings.buttonBuddy.performClick();
		IntentForResult buddy = shadowOf(main).getNextStartedActivityForResult();
		SeldalioSharedBuddyActivity buddyScreen = start(SeldalioSharedBuddyActivity.class, buddy.intent);
		buddyScreen.editBuddyPhoneNumber.setText("07700900456");
		buddyScreen.buttonOk.performClick();
		shadowOf(main).receiveResult(buddy.intent, shadowOf(buddyScreen).getResultCode(), shadowOf(buddyScreen).getResultIntent());
		assertEquals("07700900456", settings.buttonBuddy.getText().toString());

		// ring-back and text-back: never both
		settings.toggleRingBack.performClick();
		// Turning text-back on switches ring-back off.
		settings.toggleTextBack.performClick();
		assertFalse(settings.toggleRingBack.isChecked());
		settings.toggleRingBack.performClick();
		assertFalse(settings.toggleTextBack.isChecked());
		// The stored settings follow the last toggle: ring-back on, text-back off.
		assertTrue(DefaultSettings.getInstance().getSettings().ring_back);
		assertFalse(DefaultSettings.getInstance().getSettings().text_back);
	}

	@Test
	public void homeAddressSetInSettingsReplacesTheOldHome() throws Exception {
		registeredUser();
		int castle = favourite("7", "Castle Street, Reading", "RG1 7RD", true);
		SeldalioSharedActivity main = main(3);
		main.settings.buttonSetHomeAddress.performClick();
		IntentForResult qs = shadowOf(main).getNextStartedActivityForResult();
		// QuickSearch is started with request code 400 and in edit mode.
		assertEquals(400, qs.intent.getIntExtra("REQ_CODE", -1));
		assertTrue(qs.intent.getBooleanExtra("EDIT_MODE", false));

		SeldalioSharedQuickSearchActivity search = QuickSearchTest.quickSearch(qs.intent);
		// the user drags the map to the new home and picks it from Nearby
		QuickSearchTest.mapView(search).moveCamera(new Geopoint(51.4587, -0.9719), MapCameraChangeReason.USER_INTERACTION);
		idle();
		// Picks the first Nearby entry near the moved camera.
		QuickSearchTest.clickChild(search, "Nearby", 0);
		search.nextButton.performClick();
		shadowOf(main).receiveResult(qs.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle();

		FavAddress favs = FavAddress.getInstance();
		assertEquals("Reading Station, Station Hill, Reading", favs.getFavAddress().get(favs.getHomeAddressId()).address);
		assertFalse(favs.getFavAddress().get(castle).isHome);
		assertTrue(main.settings.buttonSetHomeAddress.getText().toString().contains("Reading Station"));
		// Two favourites remain, the new home and the old one, which is no longer home.
		assertEquals(2, main.favAddress.favAddAdapter.getCount());
	}

	@Test
	public void profileRefreshesFromServerAndSavesChanges() throws Exception {
		registeredUser();
		// Only the local copy of the name changes, so the profile must show the name the server
		// holds.
		UserInfo.getInstance().getUser().name = "Ann Smyth";
		SeldalioSharedActivity main = main(3);
		main.settings.buttonShowUserDetails.performClick();
		SeldalioSharedUserInfoActivity profile = start(SeldalioSharedUserInfoActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		// Register phase 4 brings the name the server holds
		assertTrue(waitFor(() -> profile.editLastName.getText().toString().equals("Smith")));
		profile.editLastName.setText("Jones");
		profile.okButton.performClick();
		// Saving the profile first asks for the password in a dialog.
		SeldalioSharedVerificationDialog check = (SeldalioSharedVerificationDialog) ShadowDialog.getLatestDialog();
		check.passwordField.setText(PASSWORD);
		check.buttonOk.performClick();
		Intent back = nextStarted(profile);
		assertEquals(SeldalioSharedActivity.class.getName(), back.getComponent().getClassName());
		// Returns to the main screen on the settings tab, 3.
		assertEquals(3, back.getIntExtra("SET_FRAG", -1));
		assertEquals("Ann Jones", UserInfo.getInstance().getUser().name);
		Register login = new Register();
		login.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
		// A login through the Register verb reads the name back from the server, which now holds
		// the change.
		assertEquals("Ann Jones", ((Register.RegisterResponse) login.response(post("Register", login.request()))).name);
	}

	@Test
	public void profileOfOneWordNameGoesBackUnchanged() throws Exception {
		registeredUser();
		// The server is given a one-word name directly, with no first and last part to split it
		// into.
		Register cher = new Register();
		cher.req.phase = SeldalioDefs.REG_PHASE_MODIFY_DETAILS;
		cher.req.name = "Cher";
		post("Register", cher.request());
		SeldalioSharedUserInfoActivity profile = start(SeldalioSharedUserInfoActivity.class);
		assertTrue(waitFor(() -> profile.editUserName.getText().toString().equals("Cher")));
		// Back with nothing changed returns straight to the settings tab.
		profile.onBackPressed();
		assertEquals(3, nextStarted(profile).getIntExtra("SET_FRAG", -1));
	}

	@Test
	public void profilePhoneChangeNeedsSmsAndOfflineRefreshGoesBack() throws Exception {
		registeredUser();
		SeldalioSharedUserInfoActivity profile = start(SeldalioSharedUserInfoActivity.class);
		assertTrue(waitFor(() -> profile.editLastName.getText().toString().equals("Smith")));
		profile.editPhone.setText("07700900999");
		profile.okButton.performClick();
		SeldalioSharedVerificationDialog check = (SeldalioSharedVerificationDialog) ShadowDialog.getLatestDialog();
		check.passwordField.setText(PASSWORD);
		check.buttonOk.performClick();
		// A changed phone needs an SMS; the alert shows the message followed by a space and the
		// new number.
		assertTrue(waitFor(() -> (profile.getString(R.string.sms_msg_has_been_sent_to) + " 07700900999").equals(alertText(profile))));
		// The negative button leads to the registration activity opened on verification.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent verify = nextStarted(profile);
		assertEquals(SeldalioSharedRegistrationActivity.class.getName(), verify.getComponent().getClassName());
		assertTrue(verify.getBooleanExtra("SHOW_VERIFY", false));

		DispatchServer.offline = true;
		SeldalioSharedUserInfoActivity offline = start(SeldalioSharedUserInfoActivity.class);
		// While offline the profile screen shows the hello reply's offlineMessage, and dismissing
		// it goes back to settings.
		assertTrue(waitFor(() -> DispatchServer.hello().get("offlineMessage").getAsString().equals(alertText(offline))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(3, nextStarted(offline).getIntExtra("SET_FRAG", -1));
	}

	private static int favourite(String premise, String street, String postcode, boolean home) {
		// Coordinates 0,0 are enough here, as no test uses a favourite's position.
		Address a = QuickSearchTest.address(premise, street, postcode, 0, 0);
		a.isHome = home;
		FavAddress.getInstance().insert(a);
		// Returns the first key in the map's iteration order, which the tests use as the id of the
		// favourite just inserted.
		return FavAddress.getInstance().getFavAddress().keySet().iterator().next();
	}

	private static SeldalioSharedActivity main(int tab) {
		// SET_FRAG chooses the tab the main screen opens on.
		Intent intent = new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedActivity.class).putExtra("SET_FRAG", tab);
		SeldalioSharedActivity main = start(SeldalioSharedActivity.class, intent);
		idle();
		return main;
	}

	private static void idle() {
		// Runs 400 ms of main-looper time, then settle for any work that the looper started.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		settle();
	}

	// a finger held on the list until its gesture detector takes it for a long press
	private static void longPress(ListView list, float x, float y) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger is held past the long-press and tap timeouts, plus a 50 ms margin, with no
		// ACTION_UP, so the detector sees a long press.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50, TimeUnit.MILLISECONDS);
	}

	// a finger tap on a row of the list, as the list's gesture detector sees it
	private static void tap(ListView list, int position) {
		View row = list.getChildAt(position);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// ACTION_UP follows 50 ms after ACTION_DOWN at the same point, well inside the long-press
		// timeout, so it counts as a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
