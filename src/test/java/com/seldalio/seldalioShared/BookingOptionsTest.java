/*
 * Drives the booking screen's options under Robolectric: pickup time through the date-time dialog
 * and the pickup time screen, vehicle type, driver notes and buddy. Each test ends by checking
 * DispatchServer's recorded book request, DefaultSettings or an activity result. Tests build on
 * QuoteBookTest's quoted and booking helpers and wrap every change that brings a new quote in
 * requote. The Contacts provider answers the buddy picker with one fixed row, and minutesAhead
 * turns a yyMMddHHmmss London time into whole minutes from now.
 */
package com.seldalio.seldalioShared;

import static com.seldalio.seldalioShared.QuoteBookTest.ORACLE;
import static com.seldalio.seldalioShared.QuoteBookTest.STATION;
import static com.seldalio.seldalioShared.QuoteBookTest.assertAlert;
import static com.seldalio.seldalioShared.QuoteBookTest.booking;
import static com.seldalio.seldalioShared.QuoteBookTest.quoted;
import static com.seldalio.seldalioShared.QuoteBookTest.requote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import standin.dispatch.DispatchServer;

// Pickup time, vehicle type, driver notes and buddy, from the booking screen
public class BookingOptionsTest extends AppTestBase {

	/**
	 * The button sets assertAlert expects: OK alone, or OK together with a call option.
	 */
	static final int OK = SeldalioSharedAlertDialogFragment.BUTTON_OK, OKCALL = SeldalioSharedAlertDialogFragment.BUTTON_OKCALL;

	@Test
	public void pickedTimeAndNowShowOnBookingAndGoIntoQuote() throws Exception {
		// An advance limit of 0 lets the ten-minute button through; without this, the next test
		// sees a 30 minute limit.
		DispatchServer.hello().addProperty("advanceTimeLimit", 0);
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		b.tvPickupTime.performClick();
		SeldalioSharedDateTimeDialog cancelled = (SeldalioSharedDateTimeDialog) ShadowDialog.getLatestDialog();
		cancelled.buttonCancel.performClick();
		assertFalse(cancelled.timerHandler.hasCallbacks(cancelled.timerRunnable));	// its running clock stops
		b.tvPickupTime.performClick();
		SeldalioSharedDateTimeDialog d = (SeldalioSharedDateTimeDialog) ShadowDialog.getLatestDialog();
		// requote waits for the new quote that the chosen time triggers.
		requote(b, () -> d.buttonTime10.performClick());
		assertFalse(d.isShowing());
		// Seconds are dropped and the division truncates, so ten minutes ahead reads 8 to 10, e.g.
		// 9 min 40 s left gives 9.
		long ahead = minutesAhead(b.job.pickuptime);
		assertTrue("ahead " + ahead, ahead >= 8 && ahead <= 10);	// the time is kept to the minute
		assertEquals(b.job.getFormattedPickupTime(b), b.tvPickupTime.getText().toString());
		assertEquals(b.job.pickuptime, DispatchServer.lastRequest("book").get("localTime").getAsString());
		// Now clears the time: the label goes back to Later and localTime is sent empty.
		requote(b, () -> b.tvPickupTimeNow.performClick());
		assertEquals("Later", b.tvPickupTime.getText().toString());
		assertEquals("", DispatchServer.lastRequest("book").get("localTime").getAsString());
	}

	@Test
	public void pastInsideAdvanceLimitAndOverAYearRefusedThirdOffersCall() throws Exception {
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		b.tvPickupTime.performClick();
		SeldalioSharedDateTimeDialog d = (SeldalioSharedDateTimeDialog) ShadowDialog.getLatestDialog();
		// The dialog opens at now plus the advance limit; integer division gives 29 once a few
		// seconds have passed.
		long ahead = (d.pickupDateTime.getTimeInMillis() - System.currentTimeMillis()) / 60000;
		assertTrue("ahead " + ahead, ahead >= 29 && ahead <= 30);	// the advance limit, once
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		// Yesterday's date with the dialog's own time is refused as past.
		c.add(Calendar.DAY_OF_MONTH, -1);
		d.datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.buttonOk.performClick();
		assertAlert(b, "The pickup time has passed.", OK);
		// Adding a day and ten minutes to yesterday gives ten minutes from now, inside the 30
		// minute limit, so both the date and the time are set.
		c.add(Calendar.MINUTE, 24 * 60 + 10);
		d.datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
		d.timePicker.setMinute(c.get(Calendar.MINUTE));
		d.buttonOk.performClick();
		assertAlert(b, "Bookings must be made at least 30 minutes in advance.", OK);
		// Two years on is refused with an alert that also offers a call, and the dialog stays
		// open.
		d.datePicker.updateDate(c.get(Calendar.YEAR) + 2, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.buttonOk.performClick();
		assertAlert(b, "The pickup time cannot be more than a year ahead.", OKCALL);
		assertTrue(d.isShowing());
	}

	@Test
	public void pickupTimeScreenStartedDirectlyRefusesPastAndReturnsTime() throws Exception {
		syncedMainScreen();
		SeldalioSharedPickupTimeActivity p = start(SeldalioSharedPickupTimeActivity.class,
				new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedPickupTimeActivity.class).putExtra("PICKUP_TIME", ""));
		// When started directly with an empty PICKUP_TIME, the screen hides its ASAP button.
		assertEquals(View.GONE, p.buttonAsap.getVisibility());
		Calendar c = (Calendar) p.pickupDateTime.clone();
		c.add(Calendar.DAY_OF_MONTH, -1);
		setDate(p, c);
		// One day before the screen's own time is refused as past.
		p.buttonSetTime.performClick();
		assertAlert(p, "The pickup time has passed.", OK);
		// Two days forward from there is tomorrow; the screen finishes with result code 2 and
		// returns the time in PICKUP_TIME.
		c.add(Calendar.DAY_OF_MONTH, 2);
		setDate(p, c);
		p.buttonSetTime.performClick();
		assertEquals(2, shadowOf(p).getResultCode());
		// The screen's own time starts about 30 minutes ahead, so tomorrow reads between 1468 and
		// 1470 minutes away.
		long ahead = minutesAhead(shadowOf(p).getResultIntent().getStringExtra("PICKUP_TIME"));
		assertTrue("ahead " + ahead, ahead >= 24 * 60 + 28 && ahead <= 24 * 60 + 30);	// the time is kept to the minute
		// for an edited booking the clock runs, and runs again after the screen was in the background
		SeldalioSharedPickupTimeActivity live = Robolectric.buildActivity(SeldalioSharedPickupTimeActivity.class, new Intent(SeldalioSharedApplication.getInstance(),
				SeldalioSharedPickupTimeActivity.class).putExtra("PICKUP_TIME", "").putExtra("EDIT_BOKKING", true)).setup().pause().stop().restart().start().resume().get();
		assertTrue(live.timerHandler.hasCallbacks(live.timerRunnable));
	}

	@Test
	public void vehicleTypeChoiceComesBackWithCapacitiesAndIsQuoted() throws Exception {
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		double any = b.job.price;
		b.veh_type_holder.performClick();
		// The type list travels in VEH_TYPES, with Any first.
		Intent i = nextStarted(b);
		assertEquals(Arrays.asList("Any", "Saloon", "Estate", "MPV", "Executive"), i.getStringArrayListExtra("VEH_TYPES"));
		SeldalioSharedVehTypeActivity v = start(SeldalioSharedVehTypeActivity.class, i);
		assertEquals(5, v.getListView().getAdapter().getCount());
		// Position 3 is MPV. The screen finishes, and its result is handed back to the booking
		// screen inside requote so that the new quote is awaited.
		shadowOf(v.getListView()).performItemClick(3);
		assertTrue(v.isFinishing());
		requote(b, () -> shadowOf(b).receiveResult(i, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent()));
		assertEquals("MPV", b.tvVehType.getText().toString());
		// The MPV capacities come back with the choice, and the new quote is dearer than the Any
		// price.
		assertEquals("6", ((TextView) b.findViewById(R.id.tvLuggageCapacity)).getText().toString());
		assertEquals("7", ((TextView) b.findViewById(R.id.tvPassengerCapacity)).getText().toString());
		assertEquals("MPV", DispatchServer.lastRequest("book").get("vehicleType").getAsString());
		assertTrue(b.job.price > any);
	}

	@Test
	public void vehicleTypeFromSettingsIsSavedAsDefault() throws Exception {
		SeldalioSharedActivity main = syncedMainScreen();
		// Drawer position 3 opens settings; 100 ms of looper time lets its fragment view exist
		// before it is searched.
		main.mDrawerList.performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		main.settings.getView().findViewById(R.id.buttonShowVehTypes).performClick();
		SeldalioSharedVehTypeActivity v = start(SeldalioSharedVehTypeActivity.class, nextStarted(main));
		// Position 4 is Executive. It is saved at once as def_vehicle_type and shows on a new
		// booking.
		shadowOf(v.getListView()).performItemClick(4);
		assertEquals("Executive", DefaultSettings.getInstance().getSettings().def_vehicle_type);
		assertEquals("Executive", booking(main, STATION, ORACLE).tvVehType.getText().toString());
	}

	@Test
	public void driverNotesAndBuddyFromContactsReachTheBooking() throws Exception {
		// Registers Contacts under the contacts authority, so the picked data URI resolves to its
		// row.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		b.tvAdvSettings.performClick();
		settle();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(ad).getView()).getChildAt(1)).setText("Gate code 1234 ");
		// The notes go into the dialog view's second child with a trailing space, which is trimmed
		// before sending.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		b.tvBuddy.performClick();
		SeldalioSharedBuddyFragment f = (SeldalioSharedBuddyFragment) ShadowDialog.getLatestDialog();
		f.buddySearchButton.performClick();
		Intent pick = nextStarted(b);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is given directly as a data URI; Contacts answers any query, so the name
		// and number come from its fixed row.
		shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		assertEquals("Bob Jones", f.buddyName.getText().toString());
		f.buddyArriveSwitch.setChecked(true);
		f.buttonOk.performClick();
		settle();
		// Confirming books the job: the button stays disabled, and the last book request has book
		// true, the trimmed notes and the buddy's number with arrival text on.
		b.buttonReviewConfirm.performClick();
		nextStarted(b);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(b.buttonReviewConfirm.isEnabled());	// booked: stays disabled
		JsonObject req = DispatchServer.lastRequest("book");
		assertTrue(req.get("book").getAsBoolean());
		assertEquals("Gate code 1234", req.get("notes").getAsString());
		assertEquals("07700 900456", req.get("buddy").getAsString());
		assertTrue(req.get("buddyArriveText").getAsBoolean());
		assertFalse(req.get("buddyCompleteText").getAsBoolean());
	}

	@Test
	public void defaultBuddyIsSavedAndUsedForNewBookings() throws Exception {
		SeldalioSharedActivity main = syncedMainScreen();
		SeldalioSharedBuddyActivity a = start(SeldalioSharedBuddyActivity.class);
		// The number is stored as typed, without spaces; completion text is on and arrival text is
		// left off.
		a.editBuddyPhoneNumber.setText("07700900456");
		a.buddyCompleteSwitch.setChecked(true);
		a.buttonOk.performClick();
		Settings s = DefaultSettings.getInstance().getSettings();
		assertEquals("07700900456", s.buddy_phone);
		assertTrue(s.buddyCompleteText);
		// A later quote picks up the saved buddy number and text flags.
		quoted(booking(main, STATION, ORACLE));
		JsonObject req = DispatchServer.lastRequest("book");
		assertEquals("07700900456", req.get("buddy").getAsString());
		assertTrue(req.get("buddyCompleteText").getAsBoolean());
		assertFalse(req.get("buddyArriveText").getAsBoolean());
	}

	@Test
	public void advancedSettingsStartedDirectlyReturnsItsExtras() throws Exception {
		syncedMainScreen();
		SeldalioSharedAdvSettingsActivity a = start(SeldalioSharedAdvSettingsActivity.class,
				new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedAdvSettingsActivity.class).putExtra("INPUT_MODE", 0)
						.putExtra("DR_NOTE", "Ring twice").putExtra("RING_BK", true).putExtra("BUDDY_PHONE", "07700900456").putExtra("BUDDY_ARR_TEXT", true));
		// The toggle turns ring-back off and text-back on. Back returns result code 1 with every
		// extra, and the untouched ones are echoed from the input.
		a.toggleTextBack.performClick();
		a.toggleBuddyCompText.setChecked(true);
		a.onBackPressed();
		assertEquals(1, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("Ring twice", r.getStringExtra("DR_NOTE"));
		assertFalse(r.getBooleanExtra("RING_BK", true));
		assertTrue(r.getBooleanExtra("TEXT_BK", false));
		assertEquals("07700900456", r.getStringExtra("BUDDY_PHONE"));
		assertTrue(r.getBooleanExtra("BUDDY_ARR_TEXT", false));
		assertTrue(r.getBooleanExtra("BUDDY_COMP_TEXT", false));
	}

	static void setDate(SeldalioSharedPickupTimeActivity p, Calendar c) {
		// Changes only the date through the picker dialog; the time of day stays as the screen had
		// it.
		p.findViewById(R.id.buttonPickupTimeChooseDate).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	static long minutesAhead(String time) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		// Parsed in London time, like the booked times, and truncated to whole minutes; the result
		// is negative for a past time.
		f.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		return (f.parse(time).getTime() - System.currentTimeMillis()) / 60000;
	}

	// stands in for the phone's contacts: every number belongs to Bob Jones
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Builds one row for whatever columns are asked: display_name gets the fixed name and
			// every other column the fixed number; selection and args are ignored.
			MatrixCursor c = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < row.length; i++)
				row[i] = columns[i].equals("display_name") ? "Bob Jones" : "07700 900456";
			c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Writes are no-ops, since the picker only queries.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
