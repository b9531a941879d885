/*
 * Tests a booking's via stops end to end under Robolectric. The first via comes back from the
 * address search screen. The via dialog's list then adds, reorders by drag, edits and deletes
 * vias, and Cancel puts back the list the dialog opened with. The static helpers fake touches and
 * drag events on list rows and hand search results back to the booking activity; each step is
 * checked through the postcodes of job.vias.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.seldalio.common.Address;
import com.seldalio.common.Vias;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

public class ViaTest extends AppTestBase {

	@After
	public void leaveScreens() {
		QuickSearchTest.leave();
	}

	@Test
	public void viasAddedEditedReorderedDeletedAndCancelRestores() throws Exception {
		SeldalioSharedActivity main = syncedMainScreen();
		main.mDrawerList.performItemClick(null, 0, 0);
		SeldalioSharedBookJobActivity booking = start(SeldalioSharedBookJobActivity.class, nextStarted(main));
		// Takes the intent the booking screen starts as it opens, so later nextStarted calls
		// return the ones started by the via taps.
		nextStarted(booking);

		// the first via comes from the address search screen
		booking.tvBookJobVia.performClick();
		Intent search = nextStarted(booking);
		assertEquals(30, search.getIntExtra("REQ_CODE", -1));
		assertEquals(-1, search.getIntExtra("VIA_INDEX", 0));
		SeldalioSharedQuickSearchActivity qs = QuickSearchTest.quickSearch(search);
		QuickSearchTest.type(qs, "Oracle");
		QuickSearchTest.clickChild(qs, "Search results", 0);
		qs.nextButton.performClick();
		Shadows.shadowOf(booking).receiveResult(search, Shadows.shadowOf(qs).getResultCode(), Shadows.shadowOf(qs).getResultIntent());
		assertEquals("[RG1 2AG]", postcodes(booking.job.vias));

		// "+" row: another via
		SeldalioSharedViaDialog dialog = shownDialog();
		// With one via in the list, row 1 is the "+" row; returnVia with index -1 then appends the
		// address after the existing via.
		tap(dialog.lvVias, 1, 0);
		returnVia(booking, "7", "Castle Street, Reading", "RG1 7RD", -1);
		assertEquals("[RG1 2AG, RG1 7RD]", postcodes(booking.job.vias));

		// reorder: hold the second and drop it on the first
		dialog = shownDialog();
		// A 700 ms hold counts as a long press and starts the drag; dropping on row 0 moves the
		// second via to the front.
		tap(dialog.lvVias, 1, 700);
		dialog.lvVias.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
		row(dialog.lvVias, 0).dispatchDragEvent(drag(DragEvent.ACTION_DROP));
		assertEquals("[RG1 7RD, RG1 2AG]", postcodes(booking.job.vias));

		// edit the second
		tap(dialog.lvVias, 1, 0);
		row(dialog.lvVias, 1).findViewById(R.id.bViaRowEdit).performClick();
		assertEquals(1, returnVia(booking, "12", "Kings Road, Reading", "RG1 3AA", 1).getIntExtra("VIA_INDEX", -1));
		assertEquals("[RG1 7RD, RG1 3AA]", postcodes(booking.job.vias));

		// delete the second (swiped) and the first (tapped), then Cancel brings the list back
		dialog = shownDialog();
		// Moving by the list's width draws the finger from the row's centre to half a width past
		// the left edge: on a 480 px list, from x 240 to -240.
		touch(dialog.lvVias, 1, 0, dialog.lvVias.getWidth());	// a swipe off the list's edge
		row(dialog.lvVias, 1).findViewById(R.id.bViaRowDelete).performClick();
		assertEquals("[RG1 7RD]", postcodes(booking.job.vias));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		tap(dialog.lvVias, 0, 0);
		row(dialog.lvVias, 0).findViewById(R.id.bViaRowDelete).performClick();
		assertEquals("[]", postcodes(booking.job.vias));
		// Cancel restores the vias the dialog held when it was shown, that is both of them as they
		// were before the two deletions.
		dialog.buttonViaCancel.performClick();
		settle();
		assertFalse(dialog.isShowing());
		assertEquals("[RG1 7RD, RG1 3AA]", postcodes(booking.job.vias));
		assertEquals("2 via(s)", booking.tvBookJobVia.getText().toString());
	}

	static SeldalioSharedViaDialog shownDialog() {
		settle();
		SeldalioSharedViaDialog dialog = (SeldalioSharedViaDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return dialog;
	}

	// the address search screen the dialog started answers with a via address
	static Intent returnVia(SeldalioSharedBookJobActivity booking, String premise, String street, String postcode, int index) {
		settle();
		Intent search = nextStarted(booking);
		Address a = QuickSearchTest.address(premise, street, postcode, 51.45, -0.97);
		// Result code 1, the address as JSON under SEL_ADDRESS and VIA_INDEX form the reply the
		// booking screen reads. The search intent is returned so callers can check its extras.
		Shadows.shadowOf(booking).receiveResult(search, 1, new Intent().putExtra("SEL_ADDRESS", new Gson().toJson(a)).putExtra("VIA_INDEX", index));
		return search;
	}

	static DragEvent drag(int action) {
		// DragEvent has no public constructor, so one is made reflectively with only mAction set;
		// its other fields keep their default values.
		DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
		ReflectionHelpers.setField(event, "mAction", action);
		return event;
	}

	static View row(ListView list, int pos) {
		// ListView has children only for visible rows, so the adapter position is shifted by the
		// first visible one: position 3 with row 2 first visible is child 1.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	// a finger on a row of the list, held for a while (long press) or lifted at once (tap)
	static void tap(ListView list, int pos, long holdMillis) {
		touch(list, pos, holdMillis, 0);
	}

	// ... and drawn dx leftwards before it is lifted (a swipe)
	static void touch(ListView list, int pos, long holdMillis, float dx) {
		View row = row(list, pos);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling the looper for the hold lets the list's delayed long-press handling run before
		// the finger lifts; a hold of 0 gives a plain tap.
		ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
		if (dx != 0) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - dx, y, 0));
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - dx, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	static String postcodes(Vias vias) {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < vias.getCount(); i++)
			s.append(i == 0 ? "" : ", ").append(vias.getAddress(i).postcode);
		return s.append("]").toString();
	}
}
