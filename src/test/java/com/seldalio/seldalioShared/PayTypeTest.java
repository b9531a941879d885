/*
 * Tests the payment-type screen and the account screens. One test checks an account from Settings
 * and saves it as the default. Another checks which rows the hello reply leaves visible and the
 * card note shown before the card type is returned. A third checks an account during booking and
 * puts it, with its references, on the current job. Screens are started one by one, and results
 * between them are passed back by hand with receiveResult. fillAccount fills the three account
 * fields and presses OK.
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
import android.widget.EditText;
import android.widget.TextView;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;

import org.junit.Test;
import org.robolectric.Shadows;

import standin.dispatch.DispatchServer;

public class PayTypeTest extends AppTestBase {

	@Test
	public void accountFromSettingsIsCheckedAndSavedAsDefault() throws Exception {
		synced();
		// LOAD_DEF_SET marks this as the Settings path, so the checked account is saved to
		// DefaultSettings.
		SeldalioSharedPayTypeActivity payType = start(SeldalioSharedPayTypeActivity.class, payTypeIntent(-1).putExtra("LOAD_DEF_SET", true));
		payType.findViewById(R.id.buttonPayTypeAccount).performClick();
		Intent accIntent = nextStarted(payType);
		SeldalioSharedPaymentAccount acc = start(SeldalioSharedPaymentAccount.class, accIntent);
		fillAccount(acc, "ACME01", "jsmith", "acme-pass");
		// A successful check finishes the account screen with RESULT_FIRST_USER, and that result
		// is passed back to the payment-type screen.
		assertTrue(waitFor(acc::isFinishing));
		assertEquals(Activity.RESULT_FIRST_USER, Shadows.shadowOf(acc).getResultCode());
		Shadows.shadowOf(payType).receiveResult(accIntent, Activity.RESULT_FIRST_USER, null);
		// Pressing back returns the chosen type in the PAY_TYPE extra.
		payType.onBackPressed();
		assertEquals(SeldalioDefs.PAYMENT_TYPE_ACCOUNT, Shadows.shadowOf(payType).getResultIntent().getIntExtra("PAY_TYPE", -1));
		// Reloaded so the assertions read what was stored, not what is held in memory.
		DefaultSettings.getInstance().load();
		Settings s = DefaultSettings.getInstance().getSettings();
		assertEquals(SeldalioDefs.PAYMENT_TYPE_ACCOUNT, s.def_payment_type);
		assertEquals("ACME01 jsmith acme-pass", s.acc_name + " " + s.acc_user_name + " " + s.acc_user_pwd);
		// The account's first reference label comes from the server check.
		assertEquals("Cost centre", SeldalioSharedApplication.getInstance().getReferences().get(0).reference);
	}

	@Test
	public void rowsFollowHelloAndCardInfoComesBeforeTheCard() throws Exception {
		// With account and voucher off in hello, those rows are hidden while cash and card stay
		// visible.
		DispatchServer.hello().addProperty("account", false);
		DispatchServer.hello().addProperty("voucher", false);
		synced();
		SeldalioSharedPayTypeActivity payType = start(SeldalioSharedPayTypeActivity.class, payTypeIntent(SeldalioDefs.PAYMENT_TYPE_CASH));
		assertEquals(View.GONE, payType.findViewById(R.id.relLayoutPayTypeAccount).getVisibility());
		assertEquals(View.GONE, payType.findViewById(R.id.relativeLayoutVoucher).getVisibility());
		assertEquals(View.VISIBLE, payType.findViewById(R.id.relLayoutPayTypeCash).getVisibility());
		assertEquals(View.VISIBLE, payType.findViewById(R.id.relLayoutPayTypeCard).getVisibility());
		payType.findViewById(R.id.buttonPayTypeCard).performClick();
		Intent cardIntent = nextStarted(payType);
		assertEquals(SeldalioSharedPaymentNon3dCard.class.getName(), cardIntent.getComponent().getClassName());
		Shadows.shadowOf(payType).receiveResult(cardIntent, Activity.RESULT_FIRST_USER, null);
		payType.onBackPressed();
		// Pressing back with card chosen first shows the surcharge note; the screen finishes only
		// after the negative button, returning the card type.
		assertEquals("Card payments carry a 50p surcharge.", alertText(payType));
		assertFalse(payType.isFinishing());
		press(payType, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(payType.isFinishing());
		assertEquals(SeldalioDefs.PAYMENT_TYPE_CARD, Shadows.shadowOf(payType).getResultIntent().getIntExtra("PAY_TYPE", -1));
	}

	@Test
	public void accountIsCheckedAndPutOnTheJobWithItsReferences() throws Exception {
		synced();
		SeldalioSharedApplication.getInstance().initCurrentJob();
		Job job = SeldalioSharedApplication.getInstance().currentJob();
		SeldalioSharedPaymentAccount acc = start(SeldalioSharedPaymentAccount.class);
		// An empty user name and password give errors on those fields and no alert.
		fillAccount(acc, "ACME01", "", "");
		EditText user = acc.findViewById(R.id.editTextAccUserName), pwd = acc.findViewById(R.id.editTextAccPassword);
		assertEquals(acc.getString(R.string.invalid_acc_user_name), String.valueOf(user.getError()));
		assertEquals(acc.getString(R.string.invalid_acc_pwd), String.valueOf(pwd.getError()));
		assertNull(alert(acc));
		fillAccount(acc, "ACME01", "jsmith", "wrong-pass");
		// A wrong password gives an alert; its positive button keeps the screen open for another
		// try.
		assertTrue(waitFor(() -> acc.getString(R.string.invalid_acc_details_try_again).equals(alertText(acc))));
		press(acc, DialogInterface.BUTTON_POSITIVE);
		assertFalse(acc.isFinishing());
		fillAccount(acc, "ACME01", "jsmith", "acme-pass");
		assertTrue(waitFor(acc::isFinishing));
		assertEquals("ACME01", job.user.account);
		// During booking the account goes only on the job, and the default account name stays
		// empty.
		assertEquals("", DefaultSettings.getInstance().getSettings().acc_name);
		SeldalioSharedAccRefActivity refs = start(SeldalioSharedAccRefActivity.class);
		assertEquals("Cost centre", ((TextView) refs.findViewById(R.id.textViewAccRef1)).getText().toString());
		EditText ref = refs.findViewById(R.id.editAccRef1);
		// Reference 1 is shown as mandatory through its hint, and the unused third row is hidden.
		assertEquals(refs.getString(R.string.mandatory), ref.getHint().toString());
		assertEquals(View.GONE, refs.findViewById(R.id.linLayoutAccRef3).getVisibility());
		ref.setText("CC-42");
		refs.onBackPressed();
		// Pressing back copies the typed reference onto the job's first reference.
		assertEquals("CC-42", job.references.get(0).refValue);
	}

	// ---- helpers ----

	private static void fillAccount(Activity acc, String account, String user, String password) {
		((EditText) acc.findViewById(R.id.editTextAccNumber)).setText(account);
		((EditText) acc.findViewById(R.id.editTextAccUserName)).setText(user);
		((EditText) acc.findViewById(R.id.editTextAccPassword)).setText(password);
		acc.findViewById(R.id.okButton).performClick();
	}
}
