/*
 * Tests promo-code vouchers against the dispatch server's vouchers verb. A voucher redeemed and
 * picked from the booking screen's voucher row ends up on the job and lowers the quote. A run of
 * codes checks each error message, the order of the redeemed list and the description dialog. The
 * second test edits the first two promoCodes entries of the shared server settings before syncing.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seldalio.common.Voucher;
import com.seldalio.job.Job;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.dispatch.DispatchServer;

public class VoucherTest extends AppTestBase {

	@Test
	public void promoCodeAddsAVoucherThatGoesOnTheJobAndTheQuote() throws Exception {
		synced();
		SeldalioSharedBookJobActivity book = booking();
		Job job = book.job;
		assertTrue(waitFor(() -> job.jwtQuote != null));
		TextView voucherRow = book.findViewById(R.id.textViewLoyaltyVoucher);
		assertEquals(book.getString(R.string.add_voucher), voucherRow.getText().toString());
		voucherRow.performClick();
		Intent intent = nextStarted(book);
		SeldalioSharedVoucher vouchers = start(SeldalioSharedVoucher.class, intent);
		ListView list = vouchers.findViewById(R.id.voucherViewList);
		assertEquals(View.GONE, list.getVisibility());
		redeem(vouchers, "WELCOME5");
		assertTrue(waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 1));
		// Picking a voucher on a screen opened from the booking row finishes that screen; its
		// result intent is then handed back by hand with code 1.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(vouchers.isFinishing());
		Shadows.shadowOf(book).receiveResult(intent, 1, Shadows.shadowOf(vouchers).getResultIntent());
		assertEquals("-£5.00", voucherRow.getText().toString());
		// voucherValue is filled in asynchronously, so it is polled; the quoted text must then
		// equal the job price less the 5 pound voucher.
		assertTrue(waitFor(() -> job.voucherValue == 5.0));
		assertEquals(job.getFormattedCurrencyValue(book, job.price - 5), ((TextView) book.findViewById(R.id.TextViewProQuotation)).getText().toString());
		assertEquals(Integer.valueOf(((Voucher) list.getAdapter().getItem(0)).voucherID), job.voucherID);
	}

	@Test
	public void promoCodeErrorsAndTheSortedList() throws Exception {
		JsonObject welcome = DispatchServer.settings.getAsJsonArray("promoCodes").get(0).getAsJsonObject();
		JsonObject tenOff = DispatchServer.settings.getAsJsonArray("promoCodes").get(1).getAsJsonObject();
		// Both expiry dates are set one or two years ahead in the server's yyMMddHHmmss form, so
		// these codes pass the server's string comparison against now.
		welcome.addProperty("expiresOn", inYears(2));
		tenOff.addProperty("expiresOn", inYears(1));
		synced();
		SeldalioSharedVoucher vouchers = start(SeldalioSharedVoucher.class);
		EditText input = vouchers.findViewById(R.id.voucherTextInput);
		String[] codes = {"NOPE", "SUMMER19", "WELCOME5", "TENOFF", "WELCOME5"};
		// These are the expected outcomes, matched to the codes by index. A 0 means the redeemed
		// list grows by one; any other value is the error text the input must show. The final
		// WELCOME5 repeats an earlier redemption.
		int[] errors = {R.string.incorrect_voucher_code, R.string.promotion_expired, 0, 0, R.string.voucher_already_redeemed};
		ListView redeemed = vouchers.findViewById(R.id.voucherViewList);
		for (int i = 0; i < codes.length; i++) {
			int count = redeemed.getCount(), error = errors[i];
			redeem(vouchers, codes[i]);
			assertTrue(codes[i], waitFor(() -> error == 0 ? redeemed.getCount() == count + 1 : vouchers.getString(error).equals(String.valueOf(input.getError()))));
		}
		SeldalioSharedVoucher again = start(SeldalioSharedVoucher.class);
		ListView list = again.findViewById(R.id.voucherViewList);
		// A fresh screen reloads the user's two vouchers. The one set to expire in one year, worth
		// 10% off, is expected first, ahead of the two-year one.
		assertTrue(waitFor(() -> list.getCount() == 2));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("10% off a journey", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("5 pounds off a journey", ((Voucher) list.getAdapter().getItem(1)).description);
		list.performItemClick(first, 0, 0);
		settle();
		voucherDescDialog desc = (voucherDescDialog) ShadowDialog.getLatestDialog();
		assertEquals("Promotion", ((TextView) desc.findViewById(R.id.tvVoucherTitle)).getText().toString());
		assertEquals("10% off a journey", ((TextView) desc.findViewById(R.id.tvVoucherDecription)).getText().toString());
		desc.findViewById(R.id.voucherOk).performClick();
		assertFalse(desc.isShowing());
		// On a screen opened without the booking screen, picking a voucher only shows its
		// description; OK closes the dialog and the screen stays open.
		assertFalse(again.isFinishing());
	}

	// ---- helpers ----

	private static SeldalioSharedBookJobActivity booking() {
		// Pickup and dropoff are given coordinates because the server prices a route only when
		// both latitudes are non-zero.
		SeldalioSharedApplication.getInstance().initCurrentJob();
		Job job = SeldalioSharedApplication.getInstance().currentJob();
		job.pickup = address("Reading Station, Station Hill, Reading", "RG1 1LZ", 51.4587, -0.9719);
		job.dropoff = address("University of Reading, Whiteknights, Reading", "RG6 6AH", 51.4414, -0.9418);
		return start(SeldalioSharedBookJobActivity.class);
	}

	private static void redeem(SeldalioSharedVoucher screen, String code) {
		((EditText) screen.findViewById(R.id.voucherTextInput)).setText(code);
		screen.findViewById(R.id.fab_vouchers).performClick();
	}

	private static String inYears(int years) {
		// The result is twelve digits with the year first, so the strings sort in time order like
		// the server's TIME values.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, years);
		return new SimpleDateFormat("yyMMddHHmmss").format(c.getTime());
	}
}
