/*
 * Drives the address lookup screen against the DispatchServer's search. Typing starts a search,
 * and results or messages appear. Choosing a street asks for a house number before the screen
 * returns the address as JSON.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.Gson;
import com.seldalio.common.Address;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.dispatch.DispatchServer;

public class AddLookupTest extends AppTestBase {

	/**
	 * Setting the text starts a lookup. The helper then waits until inProgress is false, and fails
	 * the test if the wait runs out.
	 */
	private static void search(SeldalioSharedAddLookupActivity lookup, String text) {
		lookup.editAddSearchText.setText(text);
		assertTrue(waitFor(() -> !lookup.inProgress));
	}

	@Test
	public void streetSearchAsksForTheHouseNumberAndReturnsTheAddress() {
		SeldalioSharedAddLookupActivity lookup = start(SeldalioSharedAddLookupActivity.class);
		lookup.editAddSearchText.setText("Fr");
		// Two characters start no search, so inProgress stays false.
		assertFalse(lookup.inProgress);
		search(lookup, "Fri");
		assertEquals(1, lookup.lvAddSearchResults.getCount());
		assertEquals("Friar Street, Reading, RG1 1DB", lookup.addList.get(0).toString());
		// Choosing the street opens a prompt. The house number typed there is put before the
		// street, as the expected address 5 Friar Street shows.
		Shadows.shadowOf(lookup.lvAddSearchResults).performItemClick(0);
		settle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		QuickSearchTest.edit(prompt).setText("5");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(lookup.isFinishing());
		// The screen finishes with result code 1 and the address as JSON in the SEL_ADDRESS extra.
		assertEquals(1, Shadows.shadowOf(lookup).getResultCode());
		Address a = new Gson().fromJson(Shadows.shadowOf(lookup).getResultIntent().getStringExtra("SEL_ADDRESS"), Address.class);
		assertEquals("5 Friar Street, Reading", a.address);
		assertEquals("RG1 1DB", a.postcode);
		assertEquals(51.457, a.latitude, 1e-6);
	}

	@Test
	public void noResultsAndTooManyResultsAreShown() {
		SeldalioSharedAddLookupActivity lookup = start(SeldalioSharedAddLookupActivity.class);
		search(lookup, "Zanzibar");
		assertEquals(lookup.getString(R.string.no_results_found), lookup.tvAddLookupError.getText().toString());
		assertEquals(View.VISIBLE, lookup.tvAddLookupError.getVisibility());
		assertEquals(0, lookup.lvAddSearchResults.getCount());
		// Reading gives too many matches and shows that message over an empty list. The narrower
		// Reading Station then hides the message and lists one result.
		search(lookup, "Reading");
		assertEquals(lookup.getString(R.string.too_many_results), lookup.tvAddLookupError.getText().toString());
		assertEquals(0, lookup.lvAddSearchResults.getCount());
		search(lookup, "Reading Station");
		assertEquals(View.GONE, lookup.tvAddLookupError.getVisibility());
		assertEquals(1, lookup.lvAddSearchResults.getCount());
		// With the server offline, the error line shows the offlineMessage from the hello reply,
		// and the list stays empty.
		DispatchServer.offline = true;
		search(lookup, "Reading Stations");
		assertEquals(DispatchServer.hello().get("offlineMessage").getAsString(), lookup.tvAddLookupError.getText().toString());
		assertEquals(0, lookup.lvAddSearchResults.getCount());
	}
}
