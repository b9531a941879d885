/*
 * Robolectric tests of card entry and saved cards. With 3-D Secure off,
 * SeldalioSharedPaymentNon3dCard takes a full card, checks each field, and either puts the card on
 * the job or saves it in the settings. With card3d set in Hello, saved cards appear in
 * SeldalioSharedCardListDialog or SeldalioSharedCardListActivity to be chosen, made default or
 * removed. SeldalioSharedPaymentCard checks entry, fills the expiry from a date picker and starts
 * card.io to scan. The helpers seed two saved cards, find and click the card list, and fill or
 * check form fields by view id.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Calendar;

import io.card.payment.CardIOActivity;
import standin.dispatch.DispatchServer;

public class CardTest extends AppTestBase {

	/**
	 * December, three years ahead, with the year kept to two padded digits, so the expiry stays in
	 * the future; a year of 2098 gives 12/01.
	 */
	static final String EXPIRY = String.format("12/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);

	// 3-D Secure off: a card entered at the booking, kept on the job only, booked with it
	@Test
	public void cardEnteredAtBookingReachesTheBooking() throws Exception {
		synced();
		SeldalioSharedBookJobActivity book = bookingToOracle();
		Job job = book.job;
		// The job has no card yet, so the payment row opens the pay type screen, which opens the
		// non-3-D card entry.
		book.findViewById(R.id.textViewCard).performClick();
		Intent payTypeIntent = nextStarted(book);
		SeldalioSharedPayTypeActivity payType = start(SeldalioSharedPayTypeActivity.class, payTypeIntent);
		Intent cardIntent = nextStarted(payType);
		SeldalioSharedPaymentNon3dCard card = start(SeldalioSharedPaymentNon3dCard.class, cardIntent);
		// The values follow fillCard's field order: number, expiry, CVV, issue number, issue date,
		// billing address and postcode.
		fillCard(card, "4111 1111 1111 1111", EXPIRY, "123", "", "", "1 High Street", "RG1 1AA");
		assertEquals(card.getString(R.string.save_card_as_default), alertText(card));
		// Declining the default question keeps the card on the job only.
		press(card, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(card.isFinishing());
		assertEquals("4111 1111 1111 1111", job.card.pan);
		// The card screen's result is handed to the pay type screen by hand, as Robolectric does
		// not deliver results between activities.
		Shadows.shadowOf(payType).receiveResult(cardIntent, Activity.RESULT_FIRST_USER, null);
		payType.onBackPressed();
		press(payType, DialogInterface.BUTTON_NEGATIVE);
		// The pay type screen's result intent goes back to the booking screen with result code 1.
		Shadows.shadowOf(book).receiveResult(payTypeIntent, 1, Shadows.shadowOf(payType).getResultIntent());
		// The payment row shows the card masked down to its last four digits.
		assertEquals("xxxx xxxx xxxx 1111", ((TextView) book.findViewById(R.id.textViewPaytype)).getText().toString());
		// the payment row again: the job's card is valid, so the payment types show without the card screen
		book.findViewById(R.id.textViewPaytype).performClick();
		// The pay type screen started from the row opens no further screen.
		assertNull(Shadows.shadowOf(start(SeldalioSharedPayTypeActivity.class, nextStarted(book))).getNextStartedActivity());
		// Waits for a quote before booking.
		assertTrue(waitFor(() -> job.jwtQuote != null));
		book.findViewById(R.id.buttonBookJob).performClick();
		assertTrue(waitFor(() -> job.jobid > 0));
		// resolvestatus, looked up by the job's uuid, shows that the booking carried the card
		// masked to its last four digits.
		assertTrue(post("resolvestatus", "{\"uuid\":\"" + job.jobuuid + "\"}").contains("\"card\":\"************1111\""));
	}

	@Test
	public void cardFieldChecksAndSavingAsDefault() throws Exception {
		synced();
		// LOAD_DEF_SET opens card entry outside a booking.
		Intent intent = new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedPaymentNon3dCard.class).putExtra("LOAD_DEF_SET", true);
		SeldalioSharedPaymentNon3dCard card = start(SeldalioSharedPaymentNon3dCard.class, intent);
		// Every field breaks a rule, and each field shows its own error under the alert.
		fillCard(card, "4111 1111 1111 1112", "1/30", "12", "a1", "01/99", "1", "");
		assertEquals(card.getString(R.string.invalid_card_details_try_again), alertText(card));
		assertErrors(card, R.id.editTextCardNum, R.string.invalid_card_num, R.id.editTextCardExpDate, R.string.invalid_date_format,
				R.id.editTextCardCvv, R.string.invalid_card_cvv, R.id.editTextCardIssueNum, R.string.invalid_issue_num,
				R.id.editTextCardIssueDate, R.string.invalid_issue_date, R.id.editTextCardBillAdd, R.string.invalid_card_bill_add,
				R.id.editTextCardBillPostCode, R.string.invalid_card_bill_pc);
		// The positive button closes the alert and keeps the fields for the next try.
		press(card, DialogInterface.BUTTON_POSITIVE);
		// Only two problems are left: an expiry in the past and an issue date without a leading
		// zero.
		fillCard(card, "4111 1111 1111 1111", "01/20", "123", "", "1/20", "1 High Street", "RG1 1AA");
		assertErrors(card, R.id.editTextCardExpDate, R.string.invalid_exp_date, R.id.editTextCardIssueDate, R.string.invalid_date_format);
		press(card, DialogInterface.BUTTON_POSITIVE);
		// All fields are valid, so the screen finishes with RESULT_FIRST_USER and no alert.
		fillCard(card, "4111 1111 1111 1111", EXPIRY, "123", "2", "01/20", "1 High Street", "RG1 1AA");
		assertTrue(card.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, Shadows.shadowOf(card).getResultCode());
		// load reads the stored settings back, so the checks see what was written and not the copy
		// in memory.
		DefaultSettings.getInstance().load();
		Settings s = DefaultSettings.getInstance().getSettings();
		assertEquals(SeldalioDefs.PAYMENT_TYPE_CARD, s.def_payment_type);
		// kept without its security code
		assertEquals("4111 1111 1111 1111 " + EXPIRY + "  RG1 1AA", s.card.pan + " " + s.card.expiry + " " + s.card.cvv + " " + s.card.postcode);
	}

	// 3-D Secure on: the saved cards from the payment settings
	@Test
	public void savedCardsAreChosenMadeDefaultAndRemoved() throws Exception {
		// card3d is set before the sync, so the payment settings use saved 3-D cards.
		DispatchServer.hello().addProperty("card3d", true);
		synced();
		SeldalioSharedPayTypeActivity payType = start(SeldalioSharedPayTypeActivity.class, payTypeIntent(-1).putExtra("LOAD_DEF_SET", true));
		payType.findViewById(R.id.buttonPayTypeCard).performClick();
		// With no saved cards, the card button only says that a card is set up at the next
		// booking.
		assertEquals(payType.getString(R.string.setup_card_at_next_booking), alertText(payType));
		saveCards();
		payType = start(SeldalioSharedPayTypeActivity.class, payTypeIntent(-1).putExtra("LOAD_DEF_SET", true));
		payType.findViewById(R.id.buttonPayTypeCard).performClick();
		View list = cardList(payType);
		// Opened from the settings, the list offers no new card button.
		assertEquals(View.GONE, list.findViewById(R.id.buttonPaymentNewCard).getVisibility());
		clickCard(list, 0);	// the default card: card payment is chosen without asking
		assertEquals(SeldalioDefs.PAYMENT_TYPE_CARD, payType.selectedPayType);
		payType.findViewById(R.id.buttonPayTypeCard).performClick();
		// Rotation recreates the screen, and the list dialog does not come back.
		payType = rotated(payType);	// the list rebuilt without its listener closes
		assertNull(cardList(payType));
		payType.findViewById(R.id.buttonPayTypeCard).performClick();
		clickCard(cardList(payType), 1);
		// A card that is not the default asks whether to make it the default.
		assertEquals(payType.getString(R.string.set_as_def_payment_type), alertText(payType));
		press(payType, DialogInterface.BUTTON_POSITIVE);
		DefaultSettings.getInstance().load();
		assertEquals("4444", DefaultSettings.getInstance().getSettings().getDefaultCard().getLastFourDigits());
		payType.findViewById(R.id.buttonPayTypeCard).performClick();
		list = cardList(payType);
		ListView cards = list.findViewById(R.id.listPaymentCards);
		((ViewGroup) cards.getAdapter().getView(0, null, cards)).getChildAt(1).performClick();
		DefaultSettings.getInstance().load();
		assertEquals(1, DefaultSettings.getInstance().getSettings().cards.size());
		assertEquals("4444", DefaultSettings.getInstance().getSettings().cards.get(0).getLastFourDigits());
	}

	@Test
	public void bookingCardListChoosesACardOrANewOne() throws Exception {
		DispatchServer.hello().addProperty("card3d", true);
		// Card is the default payment type before the sync, so the booking starts on the default
		// card.
		DefaultSettings.getInstance().getSettings().def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
		saveCards();
		synced();
		SeldalioSharedBookJobActivity book = bookingToOracle();
		TextView payType = book.findViewById(R.id.textViewPaytype);
		assertEquals("xxxx xxxx xxxx 4242", payType.getText().toString());
		payType.performClick();
		cardList(book).findViewById(R.id.buttonPaymentNewCard).performClick();
		settle();
		// Choosing a new card clears the job's card until one is entered.
		assertEquals(book.getString(R.string.new_card), payType.getText().toString());
		assertNull(book.job.card);
		payType.performClick();
		clickCard(cardList(book), 1);
		assertEquals("xxxx xxxx xxxx 4444", payType.getText().toString());
		assertEquals("4444", book.job.card.getLastFourDigits());
	}

	@Test
	public void cardListScreenMakesDefaultOrAsksForANewCard() throws Exception {
		DispatchServer.hello().addProperty("card3d", true);
		saveCards();
		synced();
		// The first start adds PROMPT_MAKE_DEFAULT to a copy, so the second start has BOOK_MODE
		// only.
		Intent intent = new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedCardListActivity.class).putExtra("BOOK_MODE", true);
		SeldalioSharedCardListActivity screen = start(SeldalioSharedCardListActivity.class, new Intent(intent).putExtra("PROMPT_MAKE_DEFAULT", true));
		// The activity's content view holds the card list itself.
		clickCard(screen.findViewById(android.R.id.content), 1);
		assertEquals(screen.getString(R.string.set_as_def_payment_type), alertText(screen));
		press(screen, DialogInterface.BUTTON_POSITIVE);
		assertEquals("4444", DefaultSettings.getInstance().getSettings().getDefaultCard().getLastFourDigits());
		// The chosen card is returned in the SEL_CARD extra.
		assertEquals("4444", ((CreditCard) Shadows.shadowOf(screen).getResultIntent().getSerializableExtra("SEL_CARD")).getLastFourDigits());
		screen = start(SeldalioSharedCardListActivity.class, intent);
		screen.findViewById(R.id.buttonPaymentNewCard).performClick();
		// The new card button finishes with result code 1 and NEW_CARD set.
		assertEquals(1, Shadows.shadowOf(screen).getResultCode());
		assertTrue(Shadows.shadowOf(screen).getResultIntent().getBooleanExtra("NEW_CARD", false));
	}

	// Card entry checked through Stripe's Card; card.io is asked to scan
	@Test
	public void stripeCardFieldsAreCheckedAndScanIsAsked() throws Exception {
		DispatchServer.hello().addProperty("card3d", true);
		synced();
		SeldalioSharedPaymentCard card = start(SeldalioSharedPaymentCard.class,
				new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedPaymentCard.class).putExtra("LOAD_DEF_SET", true));
		// An empty form sets an error on every field.
		card.findViewById(R.id.okButton).performClick();
		assertEquals(card.getString(R.string.invalid_card_details_try_again), alertText(card));
		assertErrors(card, R.id.editTextCardNum, R.string.invalid_card_num, R.id.editTextCardExpiry, R.string.invalid_date_format,
				R.id.editTextCardCvv, R.string.invalid_card_cvv, R.id.editTextCardBillName, R.string.invalid_card_bill_name,
				R.id.editTextCardBillAddLine1, R.string.invalid_card_bill_add, R.id.editTextCardBillCity, R.string.invalid_card_bill_city,
				R.id.editTextCardBillPostCode, R.string.invalid_card_bill_pc);
		press(card, DialogInterface.BUTTON_POSITIVE);
		card.findViewById(R.id.editTextCardExpiry).performClick();
		settle();
		// Tapping the expiry field shows a date picker tagged datePicker; its positive button
		// accepts the preset date.
		DialogFragment picker = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("datePicker");
		((androidx.appcompat.app.AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Calendar now = Calendar.getInstance();
		EditText expiry = card.findViewById(R.id.editTextCardExpiry);
		// Calendar's months count from 0, hence +1; the picker fills in MM/YYYY for the current
		// month.
		assertEquals(String.format("%02d/%d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR)), expiry.getText().toString());
		// Values for every field but the expiry; the number ending 4241 and the two-digit CVV are
		// the only ones rejected.
		String[] values = {"4242 4242 4242 4241", "12", "Ann Smith", "1 High Street", "Reading", "RG1 1AA"};
		int[] ids = {R.id.editTextCardNum, R.id.editTextCardCvv, R.id.editTextCardBillName, R.id.editTextCardBillAddLine1, R.id.editTextCardBillCity, R.id.editTextCardBillPostCode};
		for (int i = 0; i < ids.length; i++)
			((EditText) card.findViewById(ids[i])).setText(values[i]);
		card.findViewById(R.id.okButton).performClick();
		assertErrors(card, R.id.editTextCardNum, R.string.invalid_card_num, R.id.editTextCardCvv, R.string.invalid_card_cvv);
		assertNull(expiry.getError());
		press(card, DialogInterface.BUTTON_POSITIVE);
		card.findViewById(R.id.scanCard).performClick();
		Intent scan = nextStarted(card);
		assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
		// The scan is started without asking card.io for an expiry.
		assertFalse(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true));
		// card.io's result: the scanned number comes into the card number field
		Shadows.shadowOf(card).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, new Intent()
				.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new io.card.payment.CreditCard("4000056655665556", 0, 0, null, null, null)));
		settle();
		// Spaces are stripped, so the check holds however the field groups the digits.
		assertEquals("4000056655665556", ((EditText) card.findViewById(R.id.editTextCardNum)).getText().toString().replace(" ", ""));
		// Stripe's servers are not reached: with no key from Hello, Stripe refuses and the card is not kept
		((EditText) card.findViewById(R.id.editTextCardNum)).setText("4242 4242 4242 4242");
		((EditText) card.findViewById(R.id.editTextCardCvv)).setText("123");
		card.findViewById(R.id.okButton).performClick();
		// stripe_token_generation_failed is a format string; with an empty argument it gives the
		// prefix of the failure text.
		assertTrue(alertText(card).startsWith(card.getString(R.string.stripe_token_generation_failed, "")));
		assertNull(DefaultSettings.getInstance().getSettings().getDefaultCard());
	}

	// ---- helpers ----

	// two 3-D Secure cards as the payment page leaves them (pan with its token), the first the default
	private static void saveCards() {
		Settings s = DefaultSettings.getInstance().getSettings();
		for (String last : new String[] {"4242", "4444"}) {
			CreditCard c = new CreditCard();
			c.pan = "************" + last + "\u00a6:pm_" + last;
			c.expiry = EXPIRY;
			c.isDefault = s.cards.isEmpty();
			s.cards.add(c);
		}
		// update stores the edited settings.
		DefaultSettings.getInstance().update();
	}

	private static View cardList(FragmentActivity a) {
		// settle first, so a dialog that was just shown is attached; returns null when there is no
		// card list dialog.
		settle();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof SeldalioSharedCardListDialog) return f.getView();
		return null;
	}

	private static void clickCard(View list, int position) {
		ListView cards = list.findViewById(R.id.listPaymentCards);
		// The click passes a freshly built row view, with the position also used as the item id.
		cards.performItemClick(cards.getAdapter().getView(position, null, cards), position, position);
		settle();
	}

	/**
	 * values must be in the same order as ids and at least as many; fewer throws an index error.
	 */
	private static void fillCard(Activity a, String... values) {
		int[] ids = {R.id.editTextCardNum, R.id.editTextCardExpDate, R.id.editTextCardCvv, R.id.editTextCardIssueNum,
				R.id.editTextCardIssueDate, R.id.editTextCardBillAdd, R.id.editTextCardBillPostCode};
		for (int i = 0; i < ids.length; i++)
			((EditText) a.findViewById(ids[i])).setText(values[i]);
		a.findViewById(R.id.okButton).performClick();
	}

	// pairs of view id and the string id of the error it shows
	private static void assertErrors(Activity a, int... idAndMessage) {
		for (int i = 0; i < idAndMessage.length; i += 2)
			assertEquals(a.getString(idAndMessage[i + 1]), String.valueOf(((TextView) a.findViewById(idAndMessage[i])).getError()));
	}
}
