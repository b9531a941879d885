/*
 * Screen listing the user's vouchers and taking a promo code. onCreate reads the optional
 * PAYMENT_MODE extra, binds the views and requests the voucher list. VoucherAsyncListener handles
 * each response: it reports connection or offline errors, marks the input with a code error,
 * replaces voucherList and calls initAdapter, which sorts by expiry and shows the list. Tapping a
 * voucher either returns it to the caller through the activity result (payment mode) or opens a
 * description dialog. Entering a code and pressing the button sends the same request with that
 * code added.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.VoucherListAdapter;
import com.seldalio.common.Voucher;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Vouchers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SeldalioSharedVoucher extends FragmentActivity implements
		View.OnClickListener, AsyncTaskCompleteListener {

	JsonReqRespHandler jsonVoucherReqHandler;
	List<Voucher> voucherList;
	VoucherListAdapter voucherListAdapter;
	EditText voucherInput;

	SeldalioSharedSaveCancelView viewSaveCancelVoucher;
	ListView mVoucherList;
	ItemClickListener itemClickListener;

	String errorStrings[];

	ImageButton fab;
	private Animation fab_pressed;
	
	Boolean paymentMode = false; 
	
	public void showVoucherDialog(Voucher voucher) {
		// show() must come before setVoucher, because the dialog binds its TextViews in onCreate,
		// which runs during show().
		voucherDescDialog dialog = new voucherDescDialog(this, R.style.SeldalioAppCompat_AlertDialog);
		dialog.show();
		dialog.setVoucher(voucher);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_select_layout);

		// PAYMENT_MODE decides whether tapping a voucher selects it and closes the screen or only
		// shows its details.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("PAYMENT_MODE"))
				paymentMode = getIntent().getExtras().getBoolean("PAYMENT_MODE");
		}
		
		viewSaveCancelVoucher = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelVoucher);
		viewSaveCancelVoucher.SetSubTitle(getString(R.string.voucher));
		viewSaveCancelVoucher.SetClickListener(this);

		voucherInput = (EditText) findViewById(R.id.voucherTextInput);

		voucherList = new ArrayList<Voucher>();
		mVoucherList = (ListView) findViewById(R.id.voucherViewList);
		mVoucherList.setVisibility(View.GONE);
		
		fab = (ImageButton) findViewById(R.id.fab_vouchers);
		fab.setOnClickListener(this);
		
		fab_pressed = AnimationUtils.loadAnimation(this, R.anim.abc_popup_enter);
		
		errorStrings = new String[] { getString(R.string.incorrect_voucher_code), 
									  getString(R.string.voucher_already_redeemed), 
									  getString(R.string.promotion_expired) };

		SyncVouchers();

	}
	
	/**
	 * Orders vouchers by expiry, oldest first, by parsing each voucher's formatted time with the
	 * "HH:mm, dd/MM/yyyy" pattern. A register voucher with a blank expiry is passed as "Register".
	 * If either value fails to parse, the pair counts as equal.
	 */
	public class expiryComparator implements Comparator<Voucher>{        
	    @Override
	    public int compare(Voucher v1, Voucher v2) {
	    	String expiry1 = v1.expiresOn;
    		String expiry2 = v2.expiresOn;
    		
    		//Register vouchers with a blank "expires on" field use the value "Register".
	    	if (v1.expiresOn.length() == 0 && v1.voucherType.equals("Register"))
	    		expiry1 = "Register";
	    	if (v2.expiresOn.length() == 0 && v2.voucherType.equals("Register"))
	    		expiry2 = "Register";	    	
	    	
	    	SimpleDateFormat df = new SimpleDateFormat("HH:mm, dd/MM/yyyy");
			Date d1, d2;
			try {
				d1 = df.parse(v1.getFormattedTime(getBaseContext(), expiry1));
				d2 = df.parse(v1.getFormattedTime(getBaseContext(), expiry2));
				return d1.compareTo(d2);
			} catch (Exception e) {
				LOG.e("BOOKER", "Comparator Error: " + e);
				return 0;
			}	    	       
	    }
	}
	
	private class VoucherAsyncListener implements AsyncTaskCompleteListener {

		@Override
		public void onTaskComplete(String result) {
			LOG.i("BOOKER", "Vouchers: " + result);
			
			// The raw result goes to the application before parsing, so it is updated even for
			// error or offline responses.
			SeldalioSharedApplication.getInstance().updateVoucherAvailable(result);
			
			Vouchers vouchers = new Vouchers();
			Object obj = vouchers.response(result);
			if (obj == null) {
				LOG.i("BOOKER", "VOUCHER_RESP_NULL");
			} else {
				
				if (vouchers.isErrorObj(obj)) {
					Toast.makeText(SeldalioSharedVoucher.this,
							R.string.error_in_connection, Toast.LENGTH_LONG)
							.show();
				} else if (vouchers.isOfflineObj(obj)){
					String offlineMsg = SeldalioSharedApplication.getInstance().getOfflineMessage();
					if (offlineMsg == null || offlineMsg.trim().length() == 0)
						offlineMsg = getString(R.string.system_offline);
					Toast.makeText(SeldalioSharedVoucher.this,
							offlineMsg, Toast.LENGTH_LONG)
							.show();
				} else {
					
					try{
						vouchers.resp = (Vouchers.voucherResponse) obj;
						
						// voucherError values 2 to 4 map to errorStrings indexes 0 to 2; e.g. 3
						// selects the already-redeemed message. Other values set no error.
						if (vouchers.resp.voucherError == 2 ||
							vouchers.resp.voucherError == 3 ||
							vouchers.resp.voucherError == 4) 
							voucherInput.setError(errorStrings[vouchers.resp.voucherError-2]);
							
						// A failure while casting or reading the response is swallowed, so
						// initAdapter still runs with whatever list was held before.
						voucherList = vouchers.resp.vouchers;
						
						LOG.i("BOOKER", "VOUCHERS SIZE: " + voucherList.size());

					}catch(Exception e){
					}
					initAdapter();
				}
			}
		}

	}

	/**
	 * Sorts voucherList in place, binds a new adapter and click listener, and shows the list only
	 * when it has entries; an empty result leaves the list hidden.
	 */
	public void initAdapter() {
		
		Collections.sort(voucherList, new expiryComparator());
		 
		voucherListAdapter = new VoucherListAdapter(this, voucherList);

		mVoucherList.setAdapter(voucherListAdapter);
		mVoucherList.setOnItemClickListener(new ItemClickListener());
		
		if (voucherList.size() > 0)
			mVoucherList.setVisibility(View.VISIBLE);
		
	}

	/**
	 * With no argument, it requests the user's vouchers; an optional first argument is sent as the
	 * promo code to redeem. The response goes to a new VoucherAsyncListener, not to this
	 * activity's onTaskComplete.
	 */
	public void SyncVouchers(String... args) {
		Vouchers vouchers = new Vouchers();

		if (args.length > 0) {
			vouchers.req.promoCode = args[0];
			LOG.i("Booker", "Voucher Code: " + vouchers.req.promoCode);
		}
		vouchers.req.userID = UserInfo.getInstance().getUser().userID;
		jsonVoucherReqHandler = new JsonReqRespHandler(new VoucherAsyncListener());

		jsonVoucherReqHandler.sendJSON(this, vouchers,
				getString(R.string.please_wait_message));

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageButtonBack) {
			validateAndFinish();
		} else if (v.getId() == R.id.fab_vouchers){
			// An empty code field does nothing; otherwise the keyboard is hidden, the button
			// animates and the code is sent.
			if (voucherInput.getText().toString().length() > 0) {
				//Hiding the on-screen keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(
									      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				//Animating the button onPress.
				fab.startAnimation(fab_pressed);
				SyncVouchers(voucherInput.getText().toString());
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		validateAndFinish();
	}
	
	/**
	 * With a voucher, the caller gets RESULT_FIRST_USER plus voucherID and voucherVal, the value
	 * sent as a string; with no argument, RESULT_CANCELED.
	 */
	public void validateAndFinish(Voucher... voucher){
		if (voucher.length > 0){
			Intent retIntent = new Intent();
			retIntent.putExtra("voucherID", voucher[0].voucherID);
			retIntent.putExtra("voucherVal", voucher[0].value + "");
			setResult(RESULT_FIRST_USER, retIntent);
			finish();
			return;
		}
		
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onTaskComplete(String result) {
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			Voucher voucher;
			voucher = voucherList.get(pos);
			
			// Only a voucher with a non-empty validFrom can be selected in payment mode; any other
			// tap shows the details dialog.
			if (paymentMode && !voucher.validFrom.equals("")){
				LOG.i("BOOKER", "voucherID clicked = " + voucher.voucherID);
				validateAndFinish(voucher);
			} else {
				LOG.i("BOOKER", "voucherID clicked = " + voucher.voucherID);
				showVoucherDialog(voucher);	
			}
		}
	}

}
