/*
 * Lets the user assemble a booking held in the application's current Job (pickup, dropoff, vias,
 * pickup time, vehicle type, payment method, driver notes, buddy texts and voucher), get a price
 * for it from the server and then submit it. Each setter writes straight into the shared job field
 * and calls showQuoteButton, which fires an automatic quote request once the job has enough data;
 * quote replies come back through onTaskComplete and booking replies through BookJobAsyncListener.
 * Child activities and dialogs report back through onActivityResult, keyed by the REQ_ request
 * codes, or through dismiss listeners. A session failure on either request runs validateLogin, and
 * after a successful login quoteOrBookeAfterLogin repeats whichever request quoteMode says was
 * interrupted. A successful booking is stored in JobBookings, can pass through a card 3D Secure
 * dialog and a status check, and ends on the main activity's previous-bookings fragment.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements several listener interfaces so that one object receives view clicks, the generic
 * async replies used for quotes, alert and edit dialog results, server sync notices and
 * EasyPermissions callbacks.
 */
public class SeldalioSharedBookJobActivity extends FragmentActivity implements OnClickListener,
                AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, SeldalioSharedEditDialog.EditDialogDoneListener, SeldalioSharedApplication.SyncServerListener, EasyPermissions.PermissionCallbacks {
            
    TextView tvPickupTime;
    TextView tvPickup;
    TextView tvDropoff;
    TextView tvPayType;
    TextView tvCash;
    TextView tvCard;
    TextView tvAccount;
    TextView tvAccRefs;
    TextView tvBookJobVia;
    TextView tvVehType;
    TextView tvPickupTimeNow;
    TextView tvAdvSettings;
    TextView tvBuddy;
    TextView tvLoyaltyVoucher;
    Animation highlight_anim;
    
    Button buttonReviewConfirm;
    Button buttonQuote;
    LinearLayout mDrawerContainer;
    TextView DrawerTitle;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer menu labels, set in initControls; the position of the tapped label becomes the
     * SET_FRAG value used when the user confirms leaving.
     */
    private String[] titles;
    MenuListAdapter mMenuAdapter;
    LinearLayout veh_type_holder;
        
    TextView tvProQuotation;
    TextView tvQuoteText; 
        
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each value
     * picks which branch reads the returned extras.
     */
    final int REQ_PICKUP_TIME       =   0;
    final int REQ_PICKUP               =   1;
    final int REQ_DROPOFF           =   2;
    final int REQ_PAY_TYPES         =   3;
    final int REQ_VEH_TYPE          =   4;
    final int REQ_ACC_REFS          =   5;
    final int REQ_ADV_SET           =   6;
    final int REQ_BOOK_JOB          =   7;
    final int REQ_VOUCHER          =    8;
    /**
     * Result of a contact pick; onActivityResult copies the chosen contact's name and number into
     * the open buddy dialog's fields.
     */
    final int REQ_CONTACT_PHONE            = 33;
    private static final int  RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK_JOB = 501;
    
    /**
     * Alpha values setReviewConfirmBtnState applies so that a disabled confirm button is visibly
     * faded.
     */
    final float ALPHA_ENABLED_STATE   =    1.0f;
    final float ALPHA_DISABLED_STATE  =    0.25f;
    /**
     * Voucher amount parsed from the voucher screen's result; reset to zero when the user removes
     * the voucher.
     */
    double voucher_value = 0;
    
    /**
     * Drawer position chosen before the leave warning; onAlertDialogDone passes it to gotoHome
     * only after the user answers YES.
     */
    public int goToHomeFrag = 0;
    /**
     * Request codes for the quick search screen, used for pickup, dropoff and via selection; they
     * are separate from REQ_PICKUP and REQ_DROPOFF so onActivityResult can parse the quick search
     * extras.
     */
    public final int REQ_QUICK_BOOK_PICKUP =    10;
    public final int REQ_QUICK_BOOK_DROPOFF =    20;
    public final int REQ_QUICK_BOOK_VIA        = 30;
    final int REQ_CARD_DEF_PT            = 4;
    /**
     * Header view with the back button; its icon switches between home and exit as the drawer
     * opens and closes.
     */
    SeldalioSharedSaveCancelView viewSaveCancelBookJob;
    ImageButton fbButton, twitterButton;
    
    /**
     * Buddy dialog currently on screen, kept as a field so the contact-pick result in
     * onActivityResult can fill its fields.
     */
    SeldalioSharedBuddyFragment bDia;
    
    /**
     * Buddy display name kept between dialog openings so reopening the dialog shows the last name
     * entered.
     */
    String buddyName = "";
    
    /**
     * Request code of the last payment, vehicle or voucher launch; showPaymentTypeView reads it
     * rather than taking a parameter.
     */
    int requestCode;
    /**
     * Set by validateCurrentJob when account or card details fail, passed as INVOKE_VALIDATION to
     * the payment screen, and cleared when a payment type is returned.
     */
    boolean invokeValidation;
    /**
     * Records whether the interrupted request was a quote (true) or a booking (false), so
     * quoteOrBookeAfterLogin repeats the right one after login.
     */
    boolean quoteMode           =    false;
    /**
     * Index into the application's vehicle passenger and luggage lists; -1 means no index is
     * known, so setVehicleType leaves the job's capacities as they are.
     */
    int selectedVehType         =    -1;
    
    
    /**
     * Drawer item taps do not navigate at once: the position is stored and the leave warning
     * decides whether to go.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            goToHomeFrag = position;
            warnAndFinish();            
        }
    }
    
    /**
     * The application's current job, shared with other screens; every setter mutates it and both
     * quote and booking requests are built from it.
     */
    Job job;
    Toast toastPayable = null;
    @Override
    public void OnEditDialogDone(int button, String notes, String notesTag, int fieldId, int groupId) {
    	LOG.i("BOOKER", "EDDL NOTES = " + notesTag);
    	if (notesTag.equals("bookJobDriverNotes") == true)
    	{
    		driverNotes = notes.trim();
    		LOG.i("BOOKER", "EDDL NOTES = " + driverNotes);
    		setJobDriverNotes();
    		setAdvSettings();
    	}
    }
    
    @Override
    public void ServerSynched(boolean state)
    {
    	LOG.i("BOOKER", "SERVER SYNC = " + state + ", validating login");
    	validateLogin(); 
    }
    
    @Override
	public void onActivityResult(int reqCode, int resultCode, Intent intent)
	{
		try
		{
			// Reads the display name and number columns from the picked contact; only the first
			// row is used and a missing dialog or empty cursor leaves the fields untouched.
			if (reqCode == REQ_CONTACT_PHONE) {
				if (resultCode == RESULT_OK) {
					if (null != bDia) {
						Uri contactData = intent.getData();
						Cursor cursor = getContentResolver().query(contactData,
								new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
								null, null, null);
						if (null != cursor && cursor.moveToFirst()) {
							String name = cursor.getString(0);
							String number = cursor.getString(1);
							bDia.buddyName.setText(name);
							bDia.phoneNumberField.setText(number);
						}
					}
				}
			}
		} catch(Exception e) {}
		try
		{
			// A child that was cancelled but carries a SET_FRAG other than -1 asks to jump to that
			// fragment; gotoHome starts the main activity and finishes this one.
			if ((resultCode == RESULT_CANCELED) && (intent != null) && (intent.getIntExtra("SET_FRAG", -1)!= -1)) {        //Going back to Home & setting the Active Fragment
                gotoHome(intent.getIntExtra("SET_FRAG", -1));
            }
		} catch(Exception e) {}
		
		// The remaining branches all write into job, so without one there is nothing to update and
		// the user is sent to previous bookings.
		if (job == null)
		{
			LOG.i("BOOKER", "JOB NULL");
			gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			return;
		}
		
        try{
            if (resultCode == RESULT_CANCELED) {
                if (intent != null) {
                    // Back or Home on a child screen opened from the home page: with no fragment
                    // requested, go to previous bookings and stop processing.
                    boolean homePressHome = intent.getBooleanExtra("SHOW_HOME_FOR_BACK", false);    
                    if (homePressHome)                                                              //Checking if Back or Home button is pressed
                    {
                        if ((intent.getIntExtra("SET_FRAG", -1) < 0 ))                              //Checking if going to home or not
                        {
                            gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
                            return;
                        }       
                    }
                    // A cancelled child can still report a free vehicle type;
                    // checkAndSetVehicleType applies it and refreshes the quote only if it
                    // differs.
                    String vehType = intent.getStringExtra("SEL_FREE_VEH_TYPE");
                    if ((vehType != null) && (vehType.length() > 0))
                    {
                        checkAndSetVehicleType(vehType);
                    }
                }
            }
            // A non-empty PICKUP_TIME is required; RESULT_FIRST_USER stores an empty time, while
            // result code 2 stores the returned time.
            if (reqCode == REQ_PICKUP_TIME) {
                String pickupTime = intent.getStringExtra("PICKUP_TIME");
                if ((pickupTime != null) && (pickupTime.length() > 0))
                {
                    if (resultCode == RESULT_FIRST_USER) setPickupTime("");
                    else if (resultCode == 2) setPickupTime(pickupTime);
                }
			} else if (reqCode == REQ_PICKUP) {
                // SEL_ADDRESS is JSON, so setPickupDropoff parses it; a returned SEL_VT index
                // updates selectedVehType and setVehicleType is re-run with the current type to
                // reload capacities for that index.
                if (resultCode == RESULT_FIRST_USER) {
                    String pickupAddr = intent.getStringExtra("SEL_ADDRESS");
                    setPickupDropoff(pickupAddr, true, true);
                    int selVType = intent.getIntExtra("SEL_VT", -1);
                    if (selVType != -1) {
                        selectedVehType = selVType;
                        setVehicleType(job.vehicleType);
                    }
                }
            } else if (reqCode == REQ_DROPOFF) {
                if (resultCode == RESULT_FIRST_USER) {
                    String dropoffAddr = intent.getStringExtra("SEL_ADDRESS");
                    setPickupDropoff(dropoffAddr, true, false);
                    int selVType = intent.getIntExtra("SEL_VT", -1);
                    if (selVType != -1) {
                        selectedVehType = selVType;
                        setVehicleType(job.vehicleType);
                    }
                }
            } else if (reqCode == REQ_PAY_TYPES) {
                if (resultCode == RESULT_FIRST_USER) {
                    invokeValidation = false;
                    setPaymentType(intent.getIntExtra("PAY_TYPE", -1));
                }
            } else if (reqCode == REQ_VEH_TYPE) {
                // Applied whatever the result code; the comparison must run before setVehicleType
                // overwrites job.vehicleType, otherwise a change would never flag a new quote.
                String vehType = intent.getStringExtra("SEL_VT");    
                boolean requireQuote = false;
                if (vehType.compareToIgnoreCase(job.vehicleType) != 0) {
                    requireQuote = true;
                }
                setVehicleType(vehType);
                int vehTypePos = intent.getIntExtra("VT_POSITION", -1);
                // VT_POSITION indexes the application's luggage and passenger lists; the labels
                // and the job's capacities are filled from the same position.
                if (vehTypePos >= 0) {
                    ((TextView)findViewById(R.id.tvLuggageCapacity)).setText(""+SeldalioSharedApplication.getInstance().getVehicleLuggage().get(vehTypePos));                        
                    ((TextView)findViewById(R.id.tvPassengerCapacity)).setText(""+SeldalioSharedApplication.getInstance().getVehiclePassengers().get(vehTypePos));                            
                    job.passengerCapacity = SeldalioSharedApplication.getInstance().getVehiclePassengers().get(vehTypePos);
                    job.luggageCapacity = SeldalioSharedApplication.getInstance().getVehicleLuggage().get(vehTypePos);
                }
                if (requireQuote)
                {
                    showQuoteButton();
                }
            } else if (reqCode == REQ_ADV_SET) {
                // Each setting below that differs from the job sets requireQuote, so a single new
                // quote covers all changes made in the settings screen.
                if (resultCode == RESULT_FIRST_USER) {
                    boolean requireQuote = false;

                    //Driver Notes
                    driverNotes = intent.getStringExtra("DR_NOTE");
                    // Notes are copied to the job first so setAdvSettings highlights the notes row
                    // from the new value.
                    setJobDriverNotes();
                    setAdvSettings();

                    //Buddy
                    final String buddyString = intent.getStringExtra("BUDDY_PHONE");
                    // The buddy is accepted only when contacting a buddy is enabled, at least one
                    // buddy text option is enabled, and the screen returned a number.
                    if ((SeldalioSharedApplication.getInstance().canContactBuddy())
                    && (SeldalioSharedApplication.getInstance().buddyArriveText() || SeldalioSharedApplication.getInstance().buddyCompleteText()) // at least one is true
                    && (buddyString != null)) {
                        // A new buddy, or a number that differs ignoring case, changes the request
                        // and needs a fresh quote.
                        if ((job.buddy == null) || (buddyString.equalsIgnoreCase(job.buddy) == false)) {
                            requireQuote = true;
                        }
                        job.buddy = buddyString;
                        if ((job.buddy.length() > 0) && (job.buddyArriveText || job.buddyCompleteText)) {
                            ((TransitionDrawable)tvBuddy.getBackground()).startTransition(0);
                            tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
                        } else {
                            ((TransitionDrawable)tvBuddy.getBackground()).resetTransition();
                            tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
                        }
                        // Each buddy text flag is stored only when the application supports that
                        // option, so unsupported flags keep their current job value.
                        final boolean buddyArriveText = intent.getBooleanExtra("BUDDY_ARR_TEXT", false);
                        if (SeldalioSharedApplication.getInstance().buddyArriveText()) {
                            if (buddyArriveText != job.buddyArriveText) {
                                requireQuote = true;
                            }
                            job.buddyArriveText = buddyArriveText;
                        }
                        final boolean buddyCompleteText = intent.getBooleanExtra("BUDDY_COMP_TEXT", false);
                        if (SeldalioSharedApplication.getInstance().buddyCompleteText()) {
                            if (buddyCompleteText != job.buddyCompleteText) {
                                requireQuote = true;
                            }
                            job.buddyCompleteText = buddyCompleteText;
                        }
                    }
                    //Ringback
                    if (SeldalioSharedApplication.getInstance().isRingBackSupported()) {
                        boolean ringBack = intent.getBooleanExtra("RING_BK", false);
                        if (ringBack != job.ringback) {
                            requireQuote = true;
                        }
                        job.ringback = ringBack;
                    }
                    //Textback
                    if (SeldalioSharedApplication.getInstance().isTextBackSupported()) {
                        boolean textBack = intent.getBooleanExtra("TEXT_BK", false);
                        if (textBack != job.textback) {
                            requireQuote = true;
                        }
                        job.textback = textBack;
                    }
                    // Called again so the buddy highlight reflects the flags just stored.
                    setAdvSettings();
                    if (requireQuote) {
                        showQuoteButton();
                    }
                }
            } else if (reqCode == REQ_VOUCHER) {
                if (resultCode == RESULT_FIRST_USER) {
                    // A voucherID of 0 means no voucher was picked; voucherVal arrives as text and
                    // is shown with two decimals, so 5 becomes -5.00 after the currency symbol.
                    int voucherID = intent.getExtras().getInt("voucherID", 0);
                    voucher_value = Double.parseDouble(intent.getExtras().getString("voucherVal"));
                    String voucherVal = String.format("%.2f",voucher_value);
                    if (voucherID != 0)
                    {
                        tvLoyaltyVoucher.setText("-" + getString(R.string.currency_sym) + voucherVal);
                        job.voucherID = voucherID;
                        job.voucherVal= voucher_value;
                        tvLoyaltyVoucher.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
                        tvLoyaltyVoucher.setBackground(getResources().getDrawable(R.drawable.element_border_highlighted));
                    }
                    else
                    {
                        // With no voucher chosen the row either disappears, when vouchers are not
                        // accepted, or goes back to its use or add prompt, and the job's voucher
                        // fields are cleared.
                        if (SeldalioSharedApplication.getInstance().voucherAccepted() == false)
                        {
                            LOG.i("BOOKER", "VOUCHERS DISABLED");
                            tvLoyaltyVoucher.setVisibility(View.GONE);
                        }
                        else
                        {
                            boolean voucherAvailable = SeldalioSharedApplication.getInstance().isVoucherAvailable();
                            tvLoyaltyVoucher.setText(voucherAvailable? getString(R.string.use_voucher) : getString(R.string.add_voucher));
                        }
                        job.voucherID = null;
                        job.voucherVal = 0.0;
                        tvLoyaltyVoucher.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
                        tvLoyaltyVoucher.setBackground(getResources().getDrawable(R.drawable.element_border));
                    }   
					// The quote is refreshed in both cases so the price includes or drops the
					// voucher.
					requestQuote();
                }   
            } else if (reqCode == REQ_ACC_REFS) {
				//Not required
            } else if ((reqCode == REQ_QUICK_BOOK_PICKUP) || (reqCode == REQ_QUICK_BOOK_DROPOFF)) {
                // Both quick search codes deliver the pickup in SEL_ADDRESS and an optional second
                // address in SEL_ADDRESS2; the pickup is applied before the vehicle type so the
                // quote check sees the new address.
                if (resultCode == RESULT_FIRST_USER) {
                    String addressJson = intent.getStringExtra("SEL_ADDRESS");
                    boolean homeClicked = intent.getBooleanExtra("HOME_CLICKED", false);
                    setPickupDropoff(addressJson, true, true);
                    String vehType = intent.getStringExtra("SEL_FREE_VEH_TYPE");
                    checkAndSetVehicleType(vehType);
                    int selVType = intent.getIntExtra("SEL_VT", -1);
                    if (selVType != -1) {
                        selectedVehType = selVType;
                        setVehicleType(job.vehicleType);
                    }
                    if (homeClicked)
                    {
                        // An id of -1 means no home address is saved; the stored address is turned
                        // back into JSON because setPickupDropoff with isJson true expects JSON.
                        int addressId = FavAddress.getInstance().getHomeAddressId();
                        if (addressId != -1) {
                            Address homeAddress = FavAddress.getInstance().getFavAddress().get(addressId);
                            if (homeAddress != null) {
                                String homeAddressString = new Gson().toJson(homeAddress);
                                setPickupDropoff(homeAddressString, true, false);
                            }
                        }
                    }
                    else if (SeldalioSharedApplication.getInstance().isDestinationRequired() && autoDropffView) {
                    }
                    // Applied after the home address, so when SEL_ADDRESS2 parses to an address it
                    // is the dropoff that remains on the job.
                    setPickupDropoff(intent.getStringExtra("SEL_ADDRESS2"), true, false);
                }          
            } else if (reqCode == REQ_QUICK_BOOK_VIA) {
                if (resultCode == RESULT_FIRST_USER) {
                    String addressJson = intent.getStringExtra("SEL_ADDRESS");
                    int via_index = intent.getIntExtra("VIA_INDEX", -1);
                    Address addressObject = new Gson().fromJson(addressJson, Address.class);
                    // Puts the premise in front of the street text unless the address already
                    // starts with it, so premise 12 and address High St become 12 High St.
                    if ((addressObject != null) && (addressObject.premise != null) && (addressObject.premise.length() > 0)) {
                        if (addressObject.toString().startsWith(addressObject.premise + " ") == false) {
                            addressObject.address = addressObject.premise + " " + addressObject.address;
                        }
                    }
                    String vehType = intent.getStringExtra("SEL_FREE_VEH_TYPE");
                    checkAndSetVehicleType(vehType);
                    if (addressObject != null) {
                        // A VIA_INDEX of 0 or more replaces that via; -1 appends a new one.
                        if (via_index >= 0) {
                            job.vias.setVia(via_index, addressObject);
                        } else if (via_index == -1) {
                            job.vias.addVia(addressObject);
                        }
                    }
                    // Passing true makes manageVia show the via dialog again rather than reopening
                    // the search, whether the user picked or cancelled.
                    manageVia(true);
                } else if (resultCode == RESULT_CANCELED) {
                    manageVia(true);
                }
            } else if (reqCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
                LOG.d("BOOKER", "returned from settings dialog");
            }
            
        }catch(Exception e){
            LOG.e("Booker", "Book Job Activity "+e.getMessage());
            gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
        }
        super.onActivityResult(reqCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,
                this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> permissions) {
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + permissions.size());
        if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> permissions) {
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + permissions.size());
    }


	/**
	 * Null or empty types are ignored; the comparison ignores case, so Saloon and saloon count as
	 * the same type and do not trigger a new quote.
	 */
	private void checkAndSetVehicleType(String vehType) {
		if ((vehType != null) && (vehType.length() > 0)) {
			if (vehType.compareToIgnoreCase(job.vehicleType) != 0) {
				showQuoteButton();
			}
			setVehicleType(vehType);
		}
	}


    @Override
    public void onAlertDialogDone(int id, int buttonType, int result)
    {
		if ((result == SeldalioSharedAlertDialogFragment.ALERT_YES) && (buttonType == SeldalioSharedAlertDialogFragment.BUTTON_YESNO)) {
			Analytics.trackEvent(getString(R.string.aca_booking_wf_cancel));
			gotoHome(goToHomeFrag);
		} else if (result == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
            contactTaxiCompany();
        }

    }

    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK_JOB)
    private void contactTaxiCompany() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                    RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK_JOB, perms);
        }
    }


	@Override
	public void onBackPressed()
	{
		if(mDrawerLayout.isDrawerOpen(mDrawerContainer)){
			mDrawerLayout.closeDrawer(mDrawerContainer);
			viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
		} else {
			warnAndFinish();
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// The header back button toggles the drawer and swaps its icon to match the new state.
		if (id == R.id.imageButtonBack) {
			if(mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
				mDrawerLayout.closeDrawer(mDrawerContainer);
				viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
			} else {
				mDrawerLayout.openDrawer(mDrawerContainer);
				viewSaveCancelBookJob.DisplayBackWithExitIcon();
			}
		} else if (id == R.id.textViewPickupTime) {
			// Choosing a specific time clears the now flag before the picker opens.
			isNow = false;
			showPickupTimeView();
		} else if (id == R.id.textViewNow) {
			setTimeToNow();
		} else if (id == R.id.textViewPickup) {
			showQuickBookingPickupDropoff(REQ_QUICK_BOOK_PICKUP, true);
		} else if (id == R.id.textViewDropoff) {
			showQuickBookingPickupDropoff(REQ_QUICK_BOOK_DROPOFF, true);
		} else if (id == R.id.textViewPaytype) {
			requestCode = REQ_PAY_TYPES;
			// Created up front for the non-card branch; the non-3D card branch builds its own with
			// the QUICK_SET flag.
			Intent payTypesActivity;
			payTypesActivity = new Intent(this, SeldalioSharedPayTypeActivity.class);
			if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD)
			{
				// With 3D Secure cards, a null tag means saved cards exist and the card list is
				// shown; a non-null tag is set by setPaymentType when there are no saved cards,
				// and the row then only explains that the card is entered at booking.
				if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {
					if (tvPayType.getTag() == null) {
						showCardListDialog();
					} else if (tvPayType.getText().toString().equalsIgnoreCase(getString(R.string.new_card))) {
						Toast.makeText(this, R.string.tap_book_enter_card_details, Toast.LENGTH_SHORT).show();
					}
				} else {
					payTypesActivity = new Intent(this, SeldalioSharedPayTypeActivity.class);
					payTypesActivity.putExtra("PAY_TYPE", Integer.valueOf(job.paymentType));
					payTypesActivity.putExtra("SAVEBACK", false);
					payTypesActivity.putExtra("QUICK_SET", true);
					payTypesActivity.putExtra("INVOKE_VALIDATION", invokeValidation);
					startActivityForResult(payTypesActivity, requestCode);
				}
			} else {
				payTypesActivity.putExtra("PAY_TYPE", job.paymentType);
				payTypesActivity.putExtra("SAVEBACK", false);
				payTypesActivity.putExtra("INVOKE_VALIDATION", invokeValidation);
				startActivityForResult(payTypesActivity, requestCode);
			}
		} else if (id == R.id.textViewCash) {
			setPaymentType(SeldalioDefs.PAYMENT_TYPE_CASH);
			setReviewConfirmBtnState(canEnableBookButton());
		} else if (id == R.id.textViewCard) {
			// Selecting card without 3D Secure and without a valid card opens the payment screen
			// at once, since booking would fail validation otherwise.
			setPaymentType(SeldalioDefs.PAYMENT_TYPE_CARD);
			setReviewConfirmBtnState(canEnableBookButton());
			boolean isCard3dSupported = SeldalioSharedApplication.getInstance().isCard3dSupported();
			if (!isCard3dSupported)	{
				if ((job.card == null) || (!job.card.isValid())) {
					requestCode = REQ_PAY_TYPES;
					Intent payTypesActivity = new Intent(this, SeldalioSharedPayTypeActivity.class);
					payTypesActivity.putExtra("PAY_TYPE", Integer.valueOf(job.paymentType));
					payTypesActivity.putExtra("SAVEBACK", false);
					payTypesActivity.putExtra("QUICK_SET", true);
					payTypesActivity.putExtra("INVOKE_VALIDATION", invokeValidation);
					startActivityForResult(payTypesActivity, requestCode);
				}
			}
		} else if (id == R.id.textViewAccount) {
			setPaymentType(SeldalioDefs.PAYMENT_TYPE_ACCOUNT);
			// Account payment with incomplete account details opens the payment screen so the user
			// can set them up.
			if (!job.user.isValid()) {
				requestCode = REQ_PAY_TYPES;
				showPaymentTypeView(job.paymentType);
			}
		} else if (id == R.id.veh_type_holder) {
			requestCode = REQ_VEH_TYPE;
			// Passes the current type and the full list of types from the application so the
			// picker can mark the current one.
			Intent vehActivity = new Intent(this, SeldalioSharedVehTypeActivity.class);
			vehActivity.putExtra("SEL_VT", job.vehicleType);
			vehActivity.putStringArrayListExtra("VEH_TYPES", SeldalioSharedApplication.getInstance().getVehicleTypes());
			vehActivity.putExtra("SAVEBACK", false);
			startActivityForResult(vehActivity, requestCode);
		} else if (id == R.id.textViewLoyaltyVoucher) {
			// Tapping the voucher row while a voucher is applied removes it and re-quotes;
			// otherwise it opens the voucher screen in payment mode.
			if (job.voucherID != null) {
				if (SeldalioSharedApplication.getInstance().voucherAccepted() == false) {
					LOG.i("BOOKER", "VOUCHERS DISABLED");
					tvLoyaltyVoucher.setVisibility(View.GONE);
				} else {
					boolean voucherAvailable = SeldalioSharedApplication.getInstance()
							.isVoucherAvailable();
					tvLoyaltyVoucher.setText(voucherAvailable? getString(R.string.use_voucher) : getString(R.string.add_voucher)); 
				}
				job.voucherID = null;
				job.voucherVal = 0.0;
				voucher_value = 0.0;
				tvLoyaltyVoucher.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				tvLoyaltyVoucher.setBackground(getResources().getDrawable(R.drawable.element_border));
				requestQuote();
			} else {
				requestCode = REQ_VOUCHER;
				Intent voucherActivity = new Intent(this, SeldalioSharedVoucher.class);
				voucherActivity.putExtra("PAYMENT_MODE", true);
				startActivityForResult(voucherActivity, requestCode);
			}
		} else if (id == R.id.textViewAdvSettings) {
			// The tag bookJobDriverNotes must match the check in OnEditDialogDone, which is where
			// the edited notes come back.
			SeldalioSharedEditDialog eDil = new SeldalioSharedEditDialog(this, getString(R.string.driver_notes),  null, 0, job.notes, "bookJobDriverNotes");
			eDil.setClickListener(this);
			eDil.setHintText("");
			eDil.showNotesFields(false);
			eDil.showSetHome(false);
			eDil.setNegativeButton(true);
			eDil.setNotes("bookJobDriverNotes");
			eDil.show();
		} else if (id == R.id.textViewBuddy) {
			// The dialog is seeded from the job and the remembered buddy name; its result is read
			// only in the dismiss listener below.
			bDia = new SeldalioSharedBuddyFragment(this, R.style.SeldalioAppCompat_AlertDialog, getSupportFragmentManager());
			bDia.setCanceledOnTouchOutside(true);
			bDia.buddyArriveText = job.buddyArriveText;
			bDia.buddyCompleteText = job.buddyCompleteText;
			bDia.phoneNumberString = job.buddy;
			bDia.buddyNameString = buddyName;
			bDia.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Changes are applied only when the user confirmed and buddy contact is
					// enabled; the highlight uses the dialog's flags.
					if (bDia.confirmed)	{
						if(SeldalioSharedApplication.getInstance().canContactBuddy())	{
							job.buddy = bDia.phoneNumberField.getText().toString();
							final boolean buddyArriveText = bDia.buddyArriveText;
							final boolean buddyCompleteText = bDia.buddyCompleteText;

							if ((job.buddy.length() > 0) && (buddyArriveText || buddyCompleteText))	{
								((TransitionDrawable) tvBuddy.getBackground()).startTransition(0);
								tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
							} else {
								((TransitionDrawable) tvBuddy.getBackground()).resetTransition();
								tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
							}
							// Each text flag is copied only when the application supports that
							// option.
							if (SeldalioSharedApplication.getInstance().buddyArriveText()) {
								if (buddyArriveText != job.buddyArriveText) {
									job.buddyArriveText = buddyArriveText;
								}
							}
							if (SeldalioSharedApplication.getInstance().buddyCompleteText()) {
								if (buddyCompleteText != job.buddyCompleteText) {
									job.buddyCompleteText = buddyCompleteText;
								}
							}
							buddyName = bDia.buddyName.getText().toString();
						}

						// Refreshes the row highlights; the runnable is run directly at this
						// point, so the confirm button state is updated immediately.
						setAdvSettings();
						final Handler timerHandler = new Handler();
						Runnable timerRunnable = new Runnable() {
							@Override
							public void run() {
								setReviewConfirmBtnState(canEnableBookButton());
							}
						};
						timerRunnable.run();
					}
				}
			});
			bDia.show();
		} else if ((id == R.id.textViewQuoteText) || (id == R.id.TextViewProQuotation)) {
			// Both price labels open the surcharge note; setQuotation makes them clickable only
			// when the job has a surcharge.
			showSurchargeInfo();
		} else if (id == R.id.textViewAccRefs) {
			Intent accRefsActivity = new Intent(this, SeldalioSharedAccRefActivity.class);
			// The result of this request is not used; REQ_ACC_REFS is handled with no action.
			startActivityForResult(accRefsActivity, REQ_ACC_REFS);
		} else if (id == R.id.buttonBookJob) {
			if (job == null) {
				gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			} else {
				try {
					// Copies what the user typed into each reference row back into the reference
					// list before validation, row i taking its value from editAccRef[i].
					if (accRefs != null) {
						int count = accRefs.size();
						LOG.i("BOOKER", "REFERENCE: " + accRefs.size());
						for (int i = 0; i < count; i++) {
							accRefs.get(i).refValue = editAccRef[i].getText().toString();
						}
					}

					if (job != null) {
						job.references = accRefs;
					}

					// Only a job that passes validation gets a booked time, taken as the current
					// time in the configured zone, and is sent.
					if (validateCurrentJob()) {
						job.bookedTime = job.getFormattedTime(this, getFormattedCurrentTime());
						bookJob();
					}
				} catch (Exception e) {
					gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				}
			}
		} else if (id == R.id.buttonBookJobQuote) {
			// A quote asked for by the user is not automatic, so requestQuote shows its progress
			// message and failures raise alerts.
			isAutoQuote = false;
			requestQuote();
		} else if (id == R.id.textViewBookJobVia) {
			manageVia(false);
		}
	}

	/**
	 * A null card, meaning New Card was chosen, stores an empty CreditCard and passes true so
	 * setPaymentType does not swap in a saved default card.
	 */
	private void showCardListDialog()
	{
		SeldalioSharedCardListDialog cardListDialog = new SeldalioSharedCardListDialog(new SeldalioSharedCardListDialog.CardListSelectListener() {
			@Override
			public void OnCardSelected(CreditCard card) {
				boolean noCardSelected = (card == null);
				if (!noCardSelected) {
					job.card = card;
				} else {
					job.card = new CreditCard(); //Zero'ed or 'New Card' clicked
				}
				job.paymentType = SeldalioDefs.PAYMENT_TYPE_CARD;
				setPaymentType(job.paymentType, noCardSelected);
			}
		}, new SeldalioSharedCardListDialog.CardListDlgDismissListener() {
			@Override
			public void OnCardListDlgDismissed() {
				//Not required
			}
		}, false, job.card);
		cardListDialog.show(getSupportFragmentManager(), "CARD_LIST");
	}

	/**
	 * Launches the payment screen using the field requestCode; for card payment without 3D Secure
	 * it also asks for an empty form opened from the booking page.
	 */
	private void showPaymentTypeView(int paymentType)
	{
		Intent payTypesActivity  = new Intent(this, SeldalioSharedPayTypeActivity.class);
		payTypesActivity.putExtra("PAY_TYPE", Integer.valueOf(paymentType));
		payTypesActivity.putExtra("SAVEBACK", false);
		payTypesActivity.putExtra("QUICK_SET", true);
		if (!SeldalioSharedApplication.getInstance().isCard3dSupported()) {
			if (paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
				payTypesActivity.putExtra("LOAD_EMPTY_SET", true);
				payTypesActivity.putExtra("FROM_BOOKING_PAGE", true);
			}
		}
		payTypesActivity.putExtra("INVOKE_VALIDATION", invokeValidation);
		startActivityForResult(payTypesActivity, requestCode);
	}
    
    boolean isNow = false;
    /**
     * Sets the pickup to the earliest allowed moment: with an advance limit, now plus the limit
     * plus one minute, so a limit of 30 at 10:00 gives 10:31 in yyMMddHHmmss form; with no limit
     * the time is an empty string.
     */
    public void setTimeToNow(){
        isNow = true;
        String time = "";
        SimpleDateFormat sdf_format_time = new SimpleDateFormat("yyMMddHHmmss");
        Calendar cal = getCalender();
        int atLimit = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        if (atLimit > 0) {
            cal.add(Calendar.MINUTE, atLimit + 1);
            time = sdf_format_time.format(cal.getTime());
        }
        setPickupTime(time);
        // The time row goes back to its unhighlighted later label while the Now row is
        // highlighted.
        tvPickupTime.setText(getString(R.string.later));
        tvPickupTimeNow.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
        ((android.graphics.drawable.TransitionDrawable) tvPickupTimeNow.getBackground())
                .startTransition(100);
        tvPickupTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        tvPickupTime.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
        ((TransitionDrawable) tvPickupTime.getBackground()).resetTransition();
    }
    
    /**
     * Disables the confirm button until a reply arrives, marks the pending request as a booking
     * for the login retry path, and builds the request with initReq(job, true).
     */
    private void bookJob(){
        setReviewConfirmBtnState(false);
        Book jsonObject = new Book();
        jsonObject.initReq(job, true);
        quoteMode = false;
        AsyncTaskCompleteListener res = new BookJobAsyncListener();
        // Card bookings use the handler constructor with two extra true flags; other payment types
        // use the default constructor.
        if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
            jsonBookReqHandler = new JsonReqRespHandler(res, true, true);
        } else {
            jsonBookReqHandler = new JsonReqRespHandler(res);
        }

        jsonBookReqHandler.sendJSON(this, jsonObject, getString(R.string.making_booking));
    }
	
	@Override
    protected void onResume() {
        super.onResume();
		resyncJobCardState();
		setReviewConfirmBtnState(canEnableBookButton());
        if(SeldalioSharedApplication.getInstance().isCardSupported() == false)
        {
            tvCard.setVisibility(View.GONE);
            tvPayType.setVisibility(View.GONE);
        }
    }

	/**
	 * Booking requires a job, an acceptable quote state and sufficient payment details.
	 */
	private boolean canEnableBookButton() {
		return ((job != null) && hasAValidQuote() && hasValidPaymentDetails());
	}

	/**
	 * When quotes are not supported any price state is accepted; otherwise the job must have some
	 * price available.
	 */
	private boolean hasAValidQuote() {
		return (!SeldalioSharedApplication.getInstance().isQuoteSupported()) || (job.priceAvailable != SeldalioDefs.PRICE_UNAVAILABLE);
	}

	/**
	 * Works on the application's current job: with 3D Secure a card not among the saved cards is
	 * dropped; otherwise a card is dropped when card payment is unsupported or the card is
	 * invalid. An invalid default card is removed, but only when the job had a card.
	 */
	private void resyncJobCardState() {
		Job curJob = SeldalioSharedApplication.getInstance().currentJob();
		CreditCard defaultCard = DefaultSettings.getInstance().getSettings().getDefaultCard();
		if ((curJob != null) && (curJob.card != null)) {
			if (SeldalioSharedApplication.getInstance().isCard3dSupported() && !DefaultSettings.getInstance().getSettings().cardExists(curJob.card)) {
				curJob.card = null;
			} else {
				if ((!SeldalioSharedApplication.getInstance().isCardSupported()) || (!curJob.card.isValid())) {
					curJob.card = null;
				}
			}
			if ((defaultCard != null) && (!defaultCard.isValid())) {
				DefaultSettings.getInstance().getSettings().removeDefaultCard();
			}
		}
	}

	/**
	 * With 3D Secure the card is taken during the booking flow, so it always passes; non-card
	 * payments pass; otherwise a card object must be on the job.
	 */
	private boolean hasValidPaymentDetails() {
		boolean isCard3dSupported = SeldalioSharedApplication.getInstance().isCard3dSupported();
		return isCard3dSupported || !(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) || ((job != null) && (job.card != null));
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout_bookjob_updated);
		job = SeldalioSharedApplication.getInstance().currentJob();
		
		if (job == null) {
			gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			return;
		}
			
        LOG.i("BOOKER", "Job Pay Type = " + job.paymentType);
		
        if (job.paymentType == -1) {
            boolean isCashSupported = SeldalioSharedApplication.getInstance().isCashSupported();
            boolean isAccountSupported = SeldalioSharedApplication.getInstance().isAccountSupported();
            boolean isCardSupported = SeldalioSharedApplication.getInstance().isCardSupported();
            if (isCashSupported) {
                job.paymentType = SeldalioDefs.PAYMENT_TYPE_CASH;
            } else if (isAccountSupported) {
                    job.paymentType = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
            } else if (isCardSupported) {
                    job.paymentType = SeldalioDefs.PAYMENT_TYPE_CARD;
            }
        }
        // Resets the count that decides when validation errors offer a call option.
        validationErrCount = 0;
		initControls();
    }
    
    @Override
	public void onTaskComplete(String response){
		LOG.i("Booker", "Quote :" +response);
        buttonReviewConfirm.setText(getString(R.string.confirm_booking));
        Book jsonObject = new Book();
        Object respObj = jsonObject.response(response);
        if (respObj == null) {
            job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
        	if (!isAutoQuote) {
                displayAlertWithCallOption(getString(R.string.conn_server_failed), true);
        	}
        } else {
            if (jsonObject.isErrorObj(respObj)) {
                LOG.i("BOOKER", "QUOTE OR BOOKING ERROR");

                Verb.Error errQuote = (Verb.Error) respObj;
                String errMsg = errQuote.error;
                String cabGuruUrl = errQuote.guruLink;
                String cabGuruText = errQuote.guruText;

                // An empty server message is replaced by a generic one naming the company, and the
                // price labels are reset and made unclickable.
                if (errMsg.trim().length() == 0) {
                    errMsg = getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);
                    tvProQuotation.setText(getString(R.string.not_available));
                    tvProQuotation.setClickable(false);
                    tvQuoteText.setText(getString(R.string.quote));
                    tvQuoteText.setClickable(false);
                }
                // When the error carries guru text, the alert shows it as HTML under the error
                // with a YES option that opens the guru link.
                if ((cabGuruText != null) && (cabGuruText.trim().length() > 0)) {
                    String dispText = errQuote.error + "<br/><br/>" + cabGuruText;
                	if (!isAutoQuote) {
                		displayAlertWithCabGuruOption(dispText, cabGuruUrl);
                	}
                } else {
                	if (!isAutoQuote) {
                		displayAlertWithCallOption(errMsg, false);
                	}
                }
                job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
            } else if (jsonObject.isOfflineObj(respObj)) {
            	// Offline replies show the server's message, or the default offline text, and
            	// leave the price state unchanged.
            	String msg = (((Verb.Offline) respObj).getOfflineMessage(getString(R.string.system_offline)));
            	if (!isAutoQuote) {
                    displayAlertWithCallOption(msg, false);
            	}
            } else {
                jsonObject.resp = (Book.BookResponse) respObj;
                String accessError = "";
                // A granted quote copies price, base price, surcharge, voucher value, the signed
                // quote token and pre-auth limit onto the job, then redraws the price labels.
                if (jsonObject.resp.access == SeldalioDefs.ACCESS_OK) {
                	job.priceAvailable = jsonObject.resp.priceAvailable;
                    job.price = jsonObject.resp.price;
                    job.basePrice = jsonObject.resp.basePrice;
                    job.surcharge = jsonObject.resp.surcharge;                   
                    job.voucherValue = jsonObject.resp.voucherValue;
                    job.quoteValue = jsonObject.resp.price;
                    job.jwtQuote = jsonObject.resp.jwtQuote;
					job.preAuthLimit = jsonObject.resp.preAuthLimit;

                    Analytics.trackEvent(getString(R.string.aca_quotation_request));
                    setQuotation();
                    if((!SeldalioSharedApplication.getInstance().voucherAccepted())) {
                        LOG.i("BOOKER", "VOUCHERS DISABLED");
                        tvLoyaltyVoucher.setVisibility(View.GONE);
                    }
                } else {
                    switch (jsonObject.resp.access) {
                        // An invalid session marks quote mode so that, after the login check,
                        // requestQuote rather than bookJob is repeated.
                        case SeldalioDefs.ACCESS_SESSION_INVALID:
                            quoteMode = true;
                            validateLogin();
                        break;
                        case SeldalioDefs.ACCESS_USER_NOT_ACTIVATED:
                            accessError = getString(R.string.user_not_activated);
                            displayAlertWithCallOption(accessError, true);
                        break;
                        case SeldalioDefs.ACCESS_BLACKLISTED:
                            accessError = getString(R.string.device_blacklisted) + " "
                                + getString(R.string.company_name);
                            displayAlertWithCallOption(accessError, true);
                        break;
                        default:
                        break;
                    }
                    LOG.i("BOOKER", "ACCESS ERROR: " + accessError);
                }
            }
        }
    }
    
    /**
     * Current time in the zone named by the timezone resource, as twelve digits: two each for
     * year, month, day, hour, minute and second.
     */
    private String getFormattedCurrentTime() {
        SimpleDateFormat sdf_format_time = new SimpleDateFormat("yyMMddHHmmss");
        sdf_format_time.setTimeZone(TimeZone.getTimeZone(getString(R.string.timezone)));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(getString(R.string.timezone)));
        return (sdf_format_time.format(cal.getTime()));
    }
    
    /**
     * True returns the localized label for display; false returns the fixed lowercase code stored
     * in job.paymentTypeStr. Unknown types give an empty string.
     */
    private String getPayTypeString(int paymentType, boolean addParenthesis){
        String paymentTypeStr = "";
        if(paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT){
            if(addParenthesis == true){
                paymentTypeStr = getString(R.string.account);
            } else {
                paymentTypeStr = "account";
            }
        } else if(paymentType == SeldalioDefs.PAYMENT_TYPE_CARD){
            if(addParenthesis == true){
                paymentTypeStr = getString(R.string.credit_card);
            } else {
                paymentTypeStr = "card";
            }
        } else if(paymentType == SeldalioDefs.PAYMENT_TYPE_CASH){
            if(addParenthesis == true){
                paymentTypeStr = getString(R.string.cash);
            } else {
                paymentTypeStr = "cash";
            }
        }
        return paymentTypeStr;
    }
    
    /**
     * The fragment id is optional and defaults to home; CLEAR_TOP returns to an existing main
     * activity instead of stacking a new one, and this screen finishes.
     */
    private void gotoHome(int... id) {
    	int fragId = (id.length > 0) ? id[0] : SeldalioDefs.FRAG_POS_HOME;
    	Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SET_FRAG", fragId);
        LOG.i("BOOKER", "ID = " + intent.getIntExtra("SET_FRAG", 17));
        startActivity(intent);
        finish(); 
    }

	/**
	 * One row per account reference; the layout provides four, which caps how many references
	 * setAccRefs can show.
	 */
	LinearLayout linLayoutAccRef[] = new LinearLayout[4];
	/**
	 * Reads the launch extras, wires every view, loads the job into the views and sets
	 * isInitialising while doing so, so showQuoteButton does not fire automatic quotes during
	 * setup.
	 */
	private void initControls() {
		returnBooking = false;
		invokeValidation = false;
		isInitialising = true;
		boolean animateEditJobWarning = false;
		boolean showEditJobWarning = false;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			returnBooking = extras.getBoolean("RETURN_BOOKING", false);
			rebookJob = extras.getBoolean("BOOK_AGAIN", false);
			quickBooking = extras.getBoolean("QUICK_BOOKING", false);
			showHomeForBack = extras.getBoolean("SHOW_HOME_FOR_BACK", false);
			animateEditJobWarning = extras.getBoolean("FROM_EDIT_BOOKING", false);
		}

		fbButton = (ImageButton) findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SeldalioSharedApplication.getInstance().openFaceBook();
			}
		});

		twitterButton = (ImageButton) findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SeldalioSharedApplication.getInstance().openTwitter();
			}
		});

		// Social buttons are shown only when the application has a non-empty link for them.
		final String fbLink = SeldalioSharedApplication.getInstance().getFaceBookLink();
		if ((fbLink != null) && (fbLink.length() > 0)) {
			fbButton.setVisibility(View.VISIBLE);
		} else {
			fbButton.setVisibility(View.GONE);
		}

		final String twLink = SeldalioSharedApplication.getInstance().getTwitterLink();
		if ((twLink != null) && (twLink.length() > 0)) {
			twitterButton.setVisibility(View.VISIBLE);
		} else {
			twitterButton.setVisibility(View.GONE);
		}

		titles = new String[] {	getString(R.string.home),
								getString(R.string.bookings),
								getString(R.string.fav_address),
								getString(R.string.settings),
								getString(R.string.about) };
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.listview_drawer);
        DrawerTitle = (TextView)findViewById(R.id.drawer_title);
        DrawerTitle.setText(UserInfo.getInstance().getUserName(getString(R.string.welcome)));
        mMenuAdapter = new MenuListAdapter(this, titles);
        mDrawerContainer =(LinearLayout) findViewById(R.id.drawer_container);
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  
                mDrawerLayout,         
                R.drawable.side_nav_bar,  
                R.string.drawer_open,  
                R.string.drawer_close  
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }            
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
		highlight_anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		
		// A job with replaces above zero is an edit of an existing booking; editing a card booking
		// from the edit flow shows a warning once setup ends.
		if (job != null) {

			viewSaveCancelBookJob =    (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelBookJob);

			editBooking = false;
			String strBookJob = getString(R.string.make_a_booking);
			if (job.replaces > 0) {
				editBooking = true;
				strBookJob = getString(R.string.edit_booking);
				LOG.i("BOOKER", "EDIT BOOKING TITLE");
				if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
					if (animateEditJobWarning) {
						showEditJobWarning = true;
					}
				}
			}
			viewSaveCancelBookJob.SetSubTitle(strBookJob);
			viewSaveCancelBookJob.SetClickListener(this);
			viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);

			//Pickup Time View
			tvPickupTime = (TextView) findViewById(R.id.textViewPickupTime);
			tvPickupTime.setOnClickListener(this);

			tvPickupTimeNow = (TextView) findViewById(R.id.textViewNow);
			tvPickupTimeNow.setOnClickListener(this);

			tvPickup = (TextView) findViewById(R.id.textViewPickup);
			tvPickup.setOnClickListener(this);

			tvDropoff = (TextView) findViewById(R.id.textViewDropoff);
			tvDropoff.setOnClickListener(this);

			tvPayType = (TextView) findViewById(R.id.textViewPaytype);
			tvPayType.setOnClickListener(this);

			tvCash = (TextView) findViewById(R.id.textViewCash);
			tvCash.setOnClickListener(this);
			if (!SeldalioSharedApplication.getInstance().isCashSupported()) {
				tvCash.setVisibility(View.GONE);
			}

			tvCard = (TextView) findViewById(R.id.textViewCard);
			tvCard.setOnClickListener(this);
			if (!SeldalioSharedApplication.getInstance().isCardSupported()) {
				tvCard.setVisibility(View.GONE);
				tvPayType.setVisibility(View.GONE);
			}

			tvAccount = (TextView) findViewById(R.id.textViewAccount);
			tvAccount.setOnClickListener(this);
			if (!SeldalioSharedApplication.getInstance().isAccountSupported()) {
				tvAccount.setVisibility(View.GONE);
			}

			tvVehType = (TextView) findViewById(R.id.textViewVehType);
			tvVehType.setOnClickListener(this);
			veh_type_holder = (LinearLayout)findViewById(R.id.veh_type_holder);
			veh_type_holder.setOnClickListener(this);

			tvAdvSettings = (TextView) findViewById(R.id.textViewAdvSettings);
			tvAdvSettings.setOnClickListener(this);
			
			tvBuddy = (TextView) findViewById(R.id.textViewBuddy);
			tvBuddy.setOnClickListener(this);
			if((SeldalioSharedApplication.getInstance().canContactBuddy()) && (SeldalioSharedApplication.getInstance().buddyArriveText() || SeldalioSharedApplication.getInstance().buddyCompleteText()))
			{
				tvBuddy.setVisibility(View.VISIBLE);
			}
			else
			{
				tvBuddy.setVisibility(View.GONE);
			}
			
			
			buttonReviewConfirm = (Button) findViewById(R.id.buttonBookJob);
			buttonReviewConfirm.setOnClickListener(this);
			buttonReviewConfirm.setText(R.string.confirm_booking);
			setReviewConfirmBtnState(false);
			
			buttonQuote = (Button) findViewById(R.id.buttonBookJobQuote);
			buttonQuote.setOnClickListener(this);
			buttonQuote.setVisibility(View.GONE);
			
			tvProQuotation = (TextView) findViewById(R.id.TextViewProQuotation);
			tvProQuotation.setOnClickListener(this);
			tvQuoteText = (TextView) findViewById(R.id.textViewQuoteText);
			tvQuoteText.setOnClickListener(this);
			
			if (!SeldalioSharedApplication.getInstance().isQuoteSupported()) {
				tvProQuotation.setVisibility(View.GONE);
				tvQuoteText.setVisibility(View.GONE);
			}
			
			tvProQuotation.setClickable(false);
			tvQuoteText.setClickable(false);
			
			tvLoyaltyVoucher = (TextView) findViewById(R.id.textViewLoyaltyVoucher);
			tvLoyaltyVoucher.setOnClickListener(this);
			if (SeldalioSharedApplication.getInstance().voucherAccepted() == false) {
				LOG.i("BOOKER", "VOUCHERS DISABLED");
				tvLoyaltyVoucher.setVisibility(View.GONE);
			} else {
				boolean voucherAvailable = SeldalioSharedApplication.getInstance().isVoucherAvailable();
				tvLoyaltyVoucher.setText(voucherAvailable? getString(R.string.use_voucher) : getString(R.string.add_voucher));
			}

			tvBookJobVia = (TextView) findViewById(R.id.textViewBookJobVia);
			tvBookJobVia.setOnClickListener(this);

			// Starts with Now highlighted and the time row showing later; preparePickupTime then
			// chooses the real time.
			tvPickupTime.setText(getString(R.string.later));
			((TransitionDrawable) tvPickupTimeNow.getBackground()).startTransition(0);

			tvPickupTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
			tvPickupTimeNow.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
			preparePickupTime(job.pickuptime, true);

			// Seeding lastPickup lets setPickupDropoff recognise a later pickup change; the
			// addresses are passed as plain text (isJson false) so the job's address objects are
			// not replaced.
			lastPickup = job.pickup;
			setPickupDropoff(job.pickup.toString(), false, true);
			setPickupDropoff(job.dropoff.toString(), false, false);
			driverNotes = job.notes;
			setAdvSettings();

			tvAccRef[0] = (TextView) findViewById(R.id.textViewAccRef1);
			tvAccRef[1] = (TextView) findViewById(R.id.textViewAccRef2);
			tvAccRef[2] = (TextView) findViewById(R.id.textViewAccRef3);
			tvAccRef[3] = (TextView) findViewById(R.id.textViewAccRef4);

			editAccRef[0] = (EditText) findViewById(R.id.editAccRef1);
			editAccRef[1] = (EditText) findViewById(R.id.editAccRef2);
			editAccRef[2] = (EditText) findViewById(R.id.editAccRef3);
			editAccRef[3] = (EditText) findViewById(R.id.editAccRef4);

			linLayoutAccRef[0] = (LinearLayout) findViewById(R.id.linLayoutAccRef1);
			linLayoutAccRef[1] = (LinearLayout) findViewById(R.id.linLayoutAccRef2);
			linLayoutAccRef[2] = (LinearLayout) findViewById(R.id.linLayoutAccRef3);
			linLayoutAccRef[3] = (LinearLayout) findViewById(R.id.linLayoutAccRef4);

			// Payment type is applied before the vehicle and via rows; it may request a quote or
			// fetch account references. setVias(true, false) only draws the via row.
			setPaymentType(job.paymentType);
			setVehicleType(job.vehicleType);
			setVias(true, false);

			isInitialising = false;

			// A return booking opens the time picker straight away since its time must be chosen.
			if (returnBooking) {
				showPickupTimeView();
			}
		}

		// A quick booking goes straight to the search screen for the pickup.
		if (quickBooking) {
			showQuickBookingPickupDropoff(REQ_QUICK_BOOK_PICKUP);
		}

		// Automatic quotes are on unless the auto_quote resource is 0; the showQuoteButton call
		// that follows runs after setup and may therefore send the first automatic quote.
		isAutoQuoteAllowed = getString(R.string.auto_quote).equals("0") == false;
		showQuoteButton();

		if (showEditJobWarning) {
			showWarningAboutEditingBookings();
		}
	}

	private void showWarningAboutEditingBookings()
	{
		SeldalioSharedAlertDialogFragment alertDialog =
				SeldalioSharedAlertDialogFragment.instance(2,
						getString(R.string.edit_book_warn_customer),
						getString(R.string.edit_booking),
						SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL,
						R.drawable.tick,
						false);

		alertDialog.setAllowCancel(true);
		alertDialog.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener()
		{
			@Override
			public void onAlertDialogDone(int id, int buttonType, int buttonClicked)
			{
				if ((buttonClicked == SeldalioSharedAlertDialogFragment.ALERT_OK))
				{
					// all good, do nothing
				}
				else if ((buttonClicked == SeldalioSharedAlertDialogFragment.ALERT_CANCEL))
				{
					job.jobid = job.replaces;
					job.replaces = -1;
					showBookedView();
				}
			}
		});
		alertDialog.show(getSupportFragmentManager(), null);
	}

    /**
     * Sends the leg being edited, its coordinates as map centre when valid, both current addresses
     * and the vehicle type. SHOW_HOME_FOR_BACK is passed once and then cleared, and the optional
     * flag adds EDIT_MODE.
     */
    private void showQuickBookingPickupDropoff(int requestID, boolean... isEditing){
        Intent intent = new Intent(this, SeldalioSharedQuickSearchActivity.class);
        intent.putExtra("REQ_CODE", requestID);
        if (requestID == REQ_QUICK_BOOK_PICKUP) {
            intent.putExtra("EDITING_PD", EDITING_PICKUP);
            if (job.pickup.isValid()) {
                intent.putExtra("CENTER_MAP_LAT", job.pickup.latitude);
                intent.putExtra("CENTER_MAP_LNG", job.pickup.longitude);
                intent.putExtra("PICKUP_ADDRESS", job.pickup);
            }
            if (job.dropoff.isValid()) {
                intent.putExtra("DROPOFF_ADDRESS", job.dropoff);
            }
            intent.putExtra("SELECTED_VEH_TYPE", job.vehicleType);
        }
        if (requestID == REQ_QUICK_BOOK_DROPOFF) {
            intent.putExtra("EDITING_PD", EDITING_DROPOFF);
            if (job.dropoff.isValid()) {
                intent.putExtra("CENTER_MAP_LAT", job.dropoff.latitude);
                intent.putExtra("CENTER_MAP_LNG", job.dropoff.longitude);
                intent.putExtra("DROPOFF_ADDRESS", job.dropoff);
            }
            if (job.pickup.isValid()) {
                intent.putExtra("PICKUP_ADDRESS", job.pickup);
            }
            intent.putExtra("SELECTED_VEH_TYPE", job.vehicleType);
        }
        if (job != null) {
            intent.putExtra("SELECTED_VEH_TYPE", job.vehicleType);            
        }
        intent.putExtra("QUICK_BOOKING", quickBooking);
        if(showHomeForBack){                                //If coming from home page to quick booking when booking on the fly , then show home page for Back
            intent.putExtra("SHOW_HOME_FOR_BACK", showHomeForBack);    showHomeForBack = false;    
        }
        boolean editing = (isEditing.length > 0)? isEditing[0] : false;

        if(editing)
        {
        	intent.putExtra("EDIT_MODE", true);
        }
        startActivityForResult(intent, requestID);
        overridePendingTransition(0, 0);
    }
    
    boolean isQuoteInProgress = false;
    JsonReqRespHandler jsonQuoteReqHandler = null;
    boolean isAutoQuote = false;
    boolean isAutoQuoteAllowed = true;
    /**
     * Does nothing when quotes are unsupported. A quote marked in progress is cancelled before the
     * new request; automatic quotes pass no progress message. No request is sent while the pickup
     * address text is empty.
     */
    private void requestQuote() {
		if (!SeldalioSharedApplication.getInstance().isQuoteSupported())
			return;
        LOG.i("BOOKER", "requesting Quote >>");
        if (isQuoteInProgress) {
            if (jsonQuoteReqHandler != null) {
                isQuoteInProgress = false;
                jsonQuoteReqHandler.cancel(true);
            }
        }        
        Book quoteObject = new Book();
        quoteObject.initReq(job, false);
        jsonQuoteReqHandler = new JsonReqRespHandler(this);
        // Card payments replace the default handler with one built with the flags false and true.
        if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
            jsonQuoteReqHandler = new JsonReqRespHandler(this, false, true);
        }
        if (quoteObject.req.pickup.address.length() != 0) {
            jsonQuoteReqHandler.sendJSON(this, quoteObject, !isAutoQuote, isAutoQuote ? null : getString(R.string.getting_quotation), true);                       
        }
    }
    
    TextView tvAccRef[] = new TextView[4];
    EditText editAccRef[] = new EditText[4];
    List<References> accRefs = null;
    /**
     * Shows the account references label with its heading only when vt is 2 and visibility is
     * false; any other input does nothing.
     */
    private void setAccRefs(int vt, boolean visibility){
        if ((vt == 2) && (visibility == false)) {
            tvAccRefs.setVisibility(View.VISIBLE);
            String accRef = getString(R.string.acc_refs)+"\n";
            tvAccRefs.setText(accRef);
        } 
    }

    /**
     * Highlights the notes row when the job has notes and dims it otherwise. The buddy row is only
     * turned on here, when a number and an enabled text option are set; turning it off is done
     * where the buddy is edited.
     */
    private void setAdvSettings()
    {
    	if (job.notes.length() > 0 )
    	{
    		((TransitionDrawable) tvAdvSettings.getBackground()).startTransition(0);
    		tvAdvSettings.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
    	} else {
    		((TransitionDrawable) tvAdvSettings.getBackground()).resetTransition();
    		tvAdvSettings.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
    	}

		if ((job.buddy != null) && (job.buddy.length() > 0) && ((job.buddyCompleteText) || (job.buddyArriveText))) {
			if  ((SeldalioSharedApplication.getInstance().buddyCompleteText()) ||
				(SeldalioSharedApplication.getInstance().buddyArriveText())) {
				((TransitionDrawable)tvBuddy.getBackground()).startTransition(0);
				tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
			}
		}
    }
    
    private void setPaymentType(int paymentType) {
		setPaymentType(paymentType, false);
	}

    /**
     * Applies a payment type to the job and to the three option rows. The right arrow and the tag
     * on the payment row are reset first, because the card branch sets the tag to mark a
     * no-saved-cards state that onClick reads. When setToNoCardSelected is true, the saved default
     * card is not put on the job.
     */
    private void setPaymentType(int paymentType, boolean setToNoCardSelected) {
        LOG.i("BOOKER", "SETTING PAY TO: " + paymentType);
        int oldPaymentType = job.paymentType;
        job.paymentType = paymentType;
        job.paymentTypeStr = getPayTypeString(paymentType, false);
        String paymentTypeFullStr = getPayTypeString(paymentType, true);

		tvPayType.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
		tvPayType.setTag(null);
        // Account payment shows the account name, or a setup prompt when the user's details are
        // invalid.
        if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT){
            tvPayType.setVisibility(View.VISIBLE);      
            
            tvAccount.setTextColor(getResources().getColor(
                    R.color.SeldalioPrimaryColor));
            ((TransitionDrawable) tvAccount.getBackground())
                    .startTransition(100);

            tvCard.setTextColor(getResources().getColor(
                    R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCash.getBackground()).resetTransition();

            tvCash.setTextColor(getResources().getColor(
                    R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCard.getBackground()).resetTransition();

            if (job.user.isValid()) {
                tvPayType.setText(job.user.account);
            } else {
                tvPayType.setText(getString(R.string.setup_account));
            }
            if (job.user.isValid()) {
			
				// References already loaded are shown; otherwise the account credentials are
				// checked with the server and the references it returns are stored on both the job
				// and the application.
				if ((accRefs != null) && (accRefs.size() != 0)) {
					setAccRefs();
				} else {
					Credentials checkCredentials = new Credentials();
					checkCredentials.req.account = job.user.account;
					checkCredentials.req.username = job.user.username;
					checkCredentials.req.password = job.user.password;
					AsyncTaskCompleteListener credResponseListener = new AsyncTaskCompleteListener() {
						@Override
						public void onTaskComplete(String response) {
							Credentials credentials = new Credentials();
							Object respObj = credentials.response(response);
							if ((respObj != null) && (!credentials.isErrorObj(respObj))) {
								if (credentials.isOfflineObj(respObj)) {
									Verb.Offline offlineVerb = ((Verb.Offline) respObj);
									SeldalioSharedAlertDialogFragment.instance(0, offlineVerb.getOfflineMessage(getString(R.string.system_offline)), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);
								} else {
									credentials.resp = (Credentials.CredentialsResponse) respObj;

									// The application decides whether the credentials reply is
									// acceptable; an unacceptable one shows an invalid-account
									// alert and no rows are shown.
									if (SeldalioSharedApplication.getInstance().isValidCredentialsResponse(credentials.resp)) {
										job.references = credentials.resp.references;
										SeldalioSharedApplication.getInstance().setAccRefs(credentials.resp.references);
										setAccRefs();
									} else {
										SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.invalid_acc_info), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);
									}
								}
							}
						}
					};
					new JsonReqRespHandler(credResponseListener)
							.sendJSON(this, checkCredentials,	getString(R.string.verifying_credentials));
				}
			}
        } else if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {

            tvPayType.setVisibility(View.VISIBLE);
            tvCard.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            ((TransitionDrawable) tvCard.getBackground()).startTransition(100);

            tvCash.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCash.getBackground()).resetTransition();

            tvAccount.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvAccount.getBackground()).resetTransition();

            // Card and cash do not use account references, so every reference row is hidden; rows
            // still null are skipped.
            try{
                for(int refCount=0; refCount < linLayoutAccRef.length; refCount++)
                {
                    if (linLayoutAccRef[refCount] != null)
                    {
                        linLayoutAccRef[refCount].setVisibility(View.GONE);                
                    }
                }
            }catch(Exception e){}

			resyncJobCardState();
			boolean isCard3dSupported = SeldalioSharedApplication.getInstance().isCard3dSupported();

			// A valid card already on the job is shown as it is and no other card is looked up.
			if ((job.card != null) && (job.card.isValid())) {
				tvPayType.setText(job.card.getDisplayString(true, false));
			} else {
				Settings settings = DefaultSettings.getInstance().getSettings();
				// With 3D Secure and saved cards, the default card, or the first saved card when
				// none is default, is put on the job. Forcing no card, or having no saved cards,
				// shows New Card; with no saved cards the tag is set and the arrow removed.
				if (isCard3dSupported) {
					if ((settings.cards != null) && (settings.cards.size() != 0) && (!setToNoCardSelected)) {
						CreditCard defaultCard = settings.getDefaultCard();
						if (defaultCard == null) {
							defaultCard = settings.cards.get(0);
						}
						if (defaultCard.isValid()) {
							job.card = defaultCard;
							tvPayType.setText(defaultCard.getDisplayString(true, false));
						} else {
							tvPayType.setText(R.string.new_card);
						}
					} else {
						boolean hasCards = ((settings.cards != null) && (settings.cards.size() > 0));
						if (!hasCards) {
							tvPayType.setTag(tvPayType.getText());
							tvPayType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						}
						tvPayType.setText(R.string.new_card);
					}
				} else {
					// Without 3D Secure only a valid default card is used; otherwise the row
					// prompts for card setup.
					CreditCard defaultCard = settings.getDefaultCard();
					if (defaultCard != null && defaultCard.isValid()) {
						job.card = defaultCard;
						tvPayType.setText(defaultCard.getDisplayString(true, false));
					} else {
						tvPayType.setText(R.string.setup_card);
					}
				}
			}
        } else if(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CASH){
            // Cash needs no details, so the detail row is hidden and cleared.
            tvPayType.setVisibility(View.GONE);      
            
            tvCash.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            ((TransitionDrawable) tvCash.getBackground()).startTransition(100);

            tvCard.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCard.getBackground()).resetTransition();

            tvAccount.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvAccount.getBackground()).resetTransition();

            tvPayType.setText("");

            try{
                for(int refCount=0; refCount < linLayoutAccRef.length; refCount++)
                {
                    if (linLayoutAccRef[refCount] != null)
                    {
                        linLayoutAccRef[refCount].setVisibility(View.GONE);                
                    }
                }
            }catch(Exception e){}

        }

		// A different payment type clears the stored quote token, since it was issued for the
		// previous type, and re-checks whether a new quote can be sent.
		if (oldPaymentType != paymentType) {
			showQuoteButton();
			job.jwtQuote = null;
		}
        
        // Requests a quote on every call except during setup of a quick booking; without quote
        // support the button just shows its plain confirm text.
        if((!quickBooking) || (!isInitialising)) {
            if(SeldalioSharedApplication.getInstance().isQuoteSupported())
                requestQuote();
            else
                buttonReviewConfirm.setText(getString(R.string.confirm_booking));
        }
    }
    
    /**
     * Shows one row per reference in job.references, with a mandatory hint where required, the
     * stored value and the reference label; it relies on there being at most four, the number of
     * rows.
     */
    private void setAccRefs(){
        accRefs = job.references;
        LOG.i("BOOKER", "ACCREF: " + (accRefs == null ? 0 : accRefs.size()));
        if(accRefs != null){
            final int size = accRefs.size();
            for(int i = 0; i < size; i++){
                linLayoutAccRef[i].setVisibility(View.VISIBLE);
                References currRef = accRefs.get(i);
                if(currRef.mandatory) {
                    editAccRef[i].setHint(R.string.mandatory);
                }
                editAccRef[i].setText(currRef.refValue);
                tvAccRef[i].setText(currRef.reference);
            }
        }
    }
    boolean quickBooking, rebookJob;
    boolean showHomeForBack = false;
    boolean editBooking = false;
    String driverNotes = "";
    /**
     * driverNotes is the working copy of the notes; this writes it to the job.
     */
    private void setJobDriverNotes() {
    	job.notes = driverNotes;
    }
    
    boolean autoDropffView = true;
    
    /**
     * Last pickup applied, so the address's own notes are appended to the driver notes only when
     * the pickup really changes.
     */
    Address lastPickup;
    /**
     * When isJson is true the text is parsed into an Address, given its premise prefix, and stored
     * as pickup or dropoff; null parsing leaves the job unchanged and an empty label. The label
     * comparison ignores case and any change calls showQuoteButton.
     */
    private void setPickupDropoff(String addressText, boolean isJson, boolean pickup){
        int newAddrAdded = 0;
        if(isJson){
            Address address = new Gson().fromJson(addressText, Address.class);
            if ((address != null) && (address.premise != null) && (address.premise.length() > 0)) {
                if (address.toString().startsWith(address.premise + " ") == false) {
                    address.address = address.premise + " " + address.address;
                }
            }
            LOG.i("BOOKER", address == null ? "null address" : "address ="+address.toString());
            if(address != null) {
                addressText = address.toString();
                if(pickup){                    
                    if(!lastPickup.isEqualTo(address)) {
                        lastPickup = address;
                        newAddrAdded = 1;
                    }
                    job.pickup = address;
                    if((newAddrAdded == 1) && (address.notes != null) && (address.notes.length() > 0)) {
                        {
                            // Notes are appended on a new line, so existing Ring bell plus address
                            // notes Gate code become Ring bell, a newline, then Gate code.
                            driverNotes = driverNotes + (driverNotes.length() > 0? ("\n" + address.notes): address.notes);
                            setJobDriverNotes();
                            setAdvSettings();
                        }
                    }
                } else {
                    job.dropoff = address;
                }
            } else {
                addressText = "";
            }
        }
        if(pickup){
            boolean changed = (tvPickup.getText().toString().compareToIgnoreCase(addressText) != 0);
            // An empty address shows the choose-pickup prompt instead of blank text.
            tvPickup.setText(addressText.length() == 0 ? getString(R.string.choose_pickup_address): addressText);
            if(changed){
                showQuoteButton();
            }            
        }
        else
        {
            boolean changed = (tvDropoff.getText().toString().compareToIgnoreCase(addressText) != 0);
            tvDropoff.setText(addressText.length() == 0 ? getString(R.string.choose_dropoff_address): addressText);
            if(changed){
                showQuoteButton();
            }            
        }
    }
    
    /**
     * Stores the new time and re-checks the quote when it differs, ignoring case. The label shows
     * the job's formatted time; an empty format shows later and leaves the highlights as they
     * were.
     */
    private void setPickupTime(String pickuptime){
    	String oldPickupTime = job.pickuptime;
    	job.pickuptime = pickuptime;
    	if(oldPickupTime.compareToIgnoreCase(pickuptime) != 0){
    		showQuoteButton();
    	}
    	boolean showOnLater = true;
    	String time = job.getFormattedPickupTime(this);

    	if ((time == null) || (time.length() == 0)) {
    		time = getString(R.string.later);
    		showOnLater = false;
    	}
    	tvPickupTime.setText(time);
    	if(showOnLater != false){
    		tvPickupTime.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
    		((TransitionDrawable) tvPickupTime.getBackground()).startTransition(100);

    		tvPickupTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_dark, 0);
    		tvPickupTimeNow.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
    		((TransitionDrawable) tvPickupTimeNow.getBackground()).resetTransition();
    	}
    }
    
    
    boolean returnBooking, isInitialising;
    /**
     * Picks the initial pickup time. With an advance booking limit above zero, Now is hidden and
     * the prepared time becomes now plus the limit, so a limit of 30 at 10:00 gives 10:30 in every
     * path that does not choose now. Without a limit, a return, edited or rebooked job whose
     * stored time is already past switches to now.
     */
    private void preparePickupTime(String time, boolean includeNow){
        LOG.i("BOOKER", "PICKUP TIME: " + time);
        SimpleDateFormat sdf_format_time = new SimpleDateFormat("yyMMddHHmmss");
        sdf_format_time.setTimeZone(TimeZone.getTimeZone(getString(R.string.timezone)));
        boolean isNow = false;
        // "Now" is the fallback only when there is no advance booking limit
        boolean nowByDefault = true;
        String preparedTime = time;
        int advanceBookingLimit = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        
        tvPickupTimeNow.setVisibility(View.VISIBLE);
        if(advanceBookingLimit > 0)
        {
            tvPickupTimeNow.setVisibility(View.GONE);
            Calendar cal = getCalender();
            cal.add(Calendar.MINUTE, advanceBookingLimit);
            preparedTime = sdf_format_time.format(cal.getTime());
            nowByDefault = false;
        }
        if(includeNow){
            try{
                Calendar cal = getCalender();
                // A return booking's stored time is compared with now plus the limit; with a limit
                // of 0 any time before now means now.
                if(returnBooking) {
                    Date date = sdf_format_time.parse(time);
                    cal.add(Calendar.MINUTE, advanceBookingLimit);
                    if(date.before(cal.getTime())) {
                        if(advanceBookingLimit == 0) {
                            isNow = true;
                        } else {
                            cal = getCalender();
                            cal.add(Calendar.MINUTE, advanceBookingLimit);
                            preparedTime = sdf_format_time.format(cal.getTime());
                        }
                    }
                } else if ((editBooking || rebookJob) && !returnBooking) {
                    LOG.i("BOOKING", "PREPARING REBOOK TIME 1");
                    // An edited or rebooked job without a stored time falls back to the default.
                    if (time.length() > 0) {
                        LOG.i("BOOKING", "PREPARING REBOOK TIME 2");
                        Date date = sdf_format_time.parse(time);
                        cal.add(Calendar.MINUTE, advanceBookingLimit);
                        if(date.before(cal.getTime())) {
                            if(advanceBookingLimit == 0) {
                                isNow = true;
                            } else {
                                cal = getCalender();
                                cal.add(Calendar.MINUTE, advanceBookingLimit);
                                preparedTime = sdf_format_time.format(cal.getTime());

                            }
                        } else {
                            LOG.i("BOOKING", "REBOOK TIME PREPARED");
                        }
                    } else {
                        isNow = nowByDefault;
                    }
                } else {
                    isNow = nowByDefault;
                }

            }catch(Exception e){
                isNow = nowByDefault;
                LOG.i("BOOKER", "Error in preparePickupTime " + e.getMessage());
            }
        } else {
            isNow = nowByDefault;
        }
        if(isNow){
            setTimeToNow();
        } else {
            setPickupTime(preparedTime);
        }
    }

    /**
     * Current time in the zone named by the timezone resource, used for all pickup time
     * arithmetic.
     */
    private Calendar getCalender() {
        return Calendar.getInstance(
                TimeZone.getTimeZone(getString(R.string.timezone)));
    }
    
    final int EDIT_JOB_REQ =  2;
    /**
     * Values sent as EDITING_PD to tell the search screen which leg is being edited.
     */
    final int EDITING_PICKUP = 0, EDITING_DROPOFF = 1;

    /**
     * A null or empty type becomes the any-vehicle label, which also selects index 0. The image is
     * looked up by the lower-case name, and capacities are reloaded from the application's lists
     * when an index is known.
     */
    private void setVehicleType(String vehType) {
        LOG.i("BOOKER", "VEHICLE TYPE: "+vehType);

		if ((vehType == null) || (vehType.length() == 0)) {
			vehType = getString(R.string.any_vehicle);
		}
        job.vehicleType = vehType;
        if((job.vehicleType != null)&&(job.vehicleType.equalsIgnoreCase(getString(R.string.any_vehicle)))){
            selectedVehType=0;
        }
        ((ImageView) findViewById(R.id.vehImage)).setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(vehType.toLowerCase()));
        if(selectedVehType != -1){
            job.passengerCapacity = SeldalioSharedApplication.getInstance().getVehiclePassengers().get(selectedVehType);
            job.luggageCapacity = SeldalioSharedApplication.getInstance().getVehicleLuggage().get(selectedVehType);
        }
        ((TextView)findViewById(R.id.tvLuggageCapacity)).setText(""+job.luggageCapacity);        
        ((TextView)findViewById(R.id.tvPassengerCapacity)).setText(""+job.passengerCapacity);            
        tvVehType.setText(vehType);
    }
    
    /**
     * Last value chosen in the time picker, used to reopen it at that value; it is seeded from the
     * job's time when empty.
     */
    String lastselectedTime="";
    /**
     * The picker is limited by the advance booking limit and told whether this is an edit; a
     * non-empty result on dismiss is applied and remembered.
     */
    private void showPickupTimeView() {
        final SeldalioSharedDateTimeDialog dtDia = new SeldalioSharedDateTimeDialog(this, R.style.SeldalioAppCompat_TimePicker);
        dtDia.setCanceledOnTouchOutside(true);
        dtDia.setATLoffset(SeldalioSharedApplication.getInstance().advanceTimeLimit());
        if(lastselectedTime.equals("")) 
        {
            Log.i("BOOKER", "lastselectedTime: " + lastselectedTime);
            lastselectedTime = job.pickuptime;
        }
        dtDia.dateTimeOutput = lastselectedTime;     
        LOG.i("BOOKER", "dateTimeOutput: " + dtDia.dateTimeOutput);
        dtDia.editBooking = editBooking;
		dtDia.contextFragmentManager = getSupportFragmentManager();
        dtDia.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(dtDia.dateTimeOutput != null && dtDia.dateTimeOutput.length() > 0)
                {
                    LOG.i("BOOKER", "onDismiss CALENDAR dateTimeDialog"+dtDia.dateTimeOutput);
                    setPickupTime(dtDia.dateTimeOutput);
                    lastselectedTime= dtDia.dateTimeOutput;
                }
            }

        });
        dtDia.show();
    }
    
    
    /**
     * Checks the job in a fixed order (pickup, dropoff, same address, payment type, account
     * details and references, card) and keeps the first error message. Every failure increments
     * validationErrCount; the third shows OK/CALL and resets the count, earlier ones show OK only.
     */
    private boolean validateCurrentJob() {
        String errMsg = "";
        boolean validError = false;
        invokeValidation = false;
        if (!job.pickup.isValid()) {
            validError = true;
            errMsg = getString(R.string.invalid_pickup);
        }
        // A dropoff is required when the application demands one, or for card payment when a
        // destination is required for cards.
        if (!job.dropoff.isValid() && ((!validError) && (SeldalioSharedApplication.getInstance().isDestinationRequired()
                || ((job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) && (SeldalioSharedApplication.getInstance().isDesitnationRequiredForCard()))))) {
            validError = true;
            errMsg = getString(R.string.invalid_dropoff);
        }
        // Matching pickup and dropoff text is rejected only when there are no vias, since vias
        // give the trip intermediate stops.
        if (job.pickup.toString().equals(job.dropoff.toString()) && (job.vias.getCount() == 0)) {
            if(!validError){
                validError = true;
                errMsg = getString(R.string.pup_doff_add_cannot_same);
            }
        }
        if (job.paymentType == -1) {
            if(!validError){
                validError = true;
                errMsg = getString(R.string.missing_pay_type);
            }
        }
        if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
            if((!job.user.isValid())&&(!validError)){
                // Invalid account details also set invokeValidation so the payment screen
                // validates them when reopened.
                invokeValidation = true;
                errMsg = getString(R.string.invalid_acc_info);
                validError = true;
            }
            if ( !validError) {
                // Every reference must pass its own isValid check; the first failure stops the
                // loop.
                for(References ref : job.references) {
                    if(!ref.isValid()) {
                        errMsg = getString(R.string.mandatory_acc_refs_missing);
                        validError = true;
                        break;
                    }
                }                
            }
        }
        // Without 3D Secure, a card payment needs a valid card before booking; with 3D Secure the
        // card is handled after the booking reply.
        if ((SeldalioSharedApplication.getInstance().isCard3dSupported() == false) &&
			(job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) &&
			(!validError)) {
			if ((job.card == null) || (!job.card.isValid()) && (!validError)) {
				invokeValidation = true;
				errMsg = getString(R.string.invalid_card_details);
				validError = true;
			}
        }
        if (validError) {
            validationErrCount++;
            SeldalioSharedAlertDialogFragment alertDialog;
            if(validationErrCount >= CALL_ERR_COUNT){
                validationErrCount = 0;
                alertDialog = SeldalioSharedAlertDialogFragment.instance(0,
						errMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                alertDialog.setClickListener(this);
            }
            else{
                alertDialog = SeldalioSharedAlertDialogFragment.instance(0, errMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            }
            alertDialog.show(getSupportFragmentManager(), null);
        }
        return !validError;
    }
    /**
     * Consecutive validation failures since the last reset; CALL_ERR_COUNT is the number at which
     * the error dialog adds a call option.
     */
    int validationErrCount = 0;
    final int CALL_ERR_COUNT = 3; 
    /**
     * The dialog's YES is handled in onAlertDialogDone, which leaves for goToHomeFrag.
     */
    private void warnAndFinish() {
        SeldalioSharedAlertDialogFragment alertDialog = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.job_details_will_be_lost_continue), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        alertDialog.setClickListener(this);
        alertDialog.show(getSupportFragmentManager(), null);
    }
    
    /**
     * Without quote support the price labels are hidden and nothing else happens. Otherwise the
     * job needs a valid pickup, a payment type, a time when an advance limit is set, and a valid
     * dropoff when one is required; an incomplete job only hides the quote button. A complete job
     * triggers an automatic quote when allowed and not initialising.
     */
    private void showQuoteButton() {

        if (!(SeldalioSharedApplication.getInstance().isQuoteSupported())) {
            buttonQuote.setVisibility(View.GONE);
            tvProQuotation.setVisibility(View.INVISIBLE);
            tvQuoteText.setVisibility(View.INVISIBLE);
            tvQuoteText.setClickable(false);
            tvProQuotation.setClickable(false);
            LOG.i("BOOKER", "INVALID: " + SeldalioSharedApplication.getInstance().isQuoteSupported());
            return;
        }
        tvProQuotation.setVisibility(View.VISIBLE);
        tvQuoteText.setVisibility(View.VISIBLE);

        boolean invalid = false, validTime = true, validDropoff = true;
        int advancedTimeLimit = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        if ((advancedTimeLimit > 0) && (job.pickuptime.length() == 0)) {
            invalid = true;
            validTime = false;
        }
        if (SeldalioSharedApplication.getInstance().isDestinationRequired()) {
            if (!job.dropoff.isValid()) {
                invalid = true;
                validDropoff = false;
            }
        }
        if (!job.pickup.isValid() || (job.paymentType == -1) || (validTime == false)) {
            invalid = true;
        }
        if (invalid) {

            LOG.i("BOOKER", "INVALID: " + job.pickup.isValid() + " " + validDropoff + " " + (job.paymentType != -1) + " "
                    + validTime);

            buttonQuote.setVisibility(View.GONE);
        } else {
            if (isAutoQuoteAllowed && (!isInitialising) && (SeldalioSharedApplication.getInstance().isQuoteSupported())) {
                isAutoQuote = true;
                requestQuote();
            }
        }
    }
    
    /**
     * Draws a received price. Fixed prices get the fixed label and a book button with the total;
     * at-least and estimated prices get an estimated label and the plain confirm text. A surcharge
     * adds an asterisk and makes the labels clickable.
     */
    private void setQuotation() {
		if (!SeldalioSharedApplication.getInstance().isQuoteSupported())
			return;

		if (job.priceAvailable > SeldalioDefs.PRICE_UNAVAILABLE) {
			setReviewConfirmBtnState(hasValidPaymentDetails());
			String res = job.genDisplayPrice(this, false);
			String priceLabel;
			if (job.priceAvailable == SeldalioDefs.PRICE_EXACT) {
				priceLabel = getString(R.string.fixed_price);
			} else if ((job.priceAvailable == SeldalioDefs.PRICE_ATLEAST) || (job.priceAvailable == SeldalioDefs.PRICE_ESTIMATED)) {
				priceLabel = getString(!job.preAuthLimitAvailable() ? R.string.estimated_price : R.string.estimated_price_abbrev);
			} else {
				priceLabel = getString(R.string.quote);
			}
			tvProQuotation.setText(res);

			if (job.surcharge > 0) {
				priceLabel = priceLabel + "*";
				tvQuoteText.setClickable(true);
				tvProQuotation.setClickable(true);
			} else {
				tvQuoteText.setClickable(false);
				tvProQuotation.setClickable(false);
			}
			tvQuoteText.setText(priceLabel);
			if ((job.priceAvailable == SeldalioDefs.PRICE_ATLEAST) || (job.priceAvailable == SeldalioDefs.PRICE_ESTIMATED)) {
				buttonReviewConfirm.setText(getString(R.string.confirm_booking));
			} else {
				// A non-positive price is shown as 0.00; 12.5 is shown as 12.50 after the currency
				// symbol.
				double finalPrice = job.price;
				String priceVaue = String.format("%.2f", (finalPrice > 0) ? finalPrice : 0.0);
				buttonReviewConfirm.setText(getString(R.string.book_with_total) + ": " + getString(R.string.currency_sym) + priceVaue);
			}
		} else {
			tvProQuotation.setText(getString(R.string.not_available));
			tvQuoteText.setText(getString(R.string.quote));
		}
	}
    
    /**
     * Fills the %1 placeholder with the surcharge to two decimals when the message has one, so 2.5
     * shows as 2.50; the toast appears near the top, 100 pixels down.
     */
    private void showSurchargeInfo() {
        try
        {
            String message = getString(R.string.surcharge_inc_in_price);
            if(message.contains("%1")){
                message = getString(R.string.surcharge_inc_in_price,""+String.format("%.2f", job.surcharge));
            }

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
        }
        catch(Exception e){}
    }

	/**
	 * Via count that last triggered a quote; setVias compares the new count with it.
	 */
	int viaCount = 0;
    /**
     * Without a job, an error alert is shown and the user is sent home. Otherwise pickup, a valid
     * dropoff and every via are added to recent addresses, and the main activity opens previous
     * bookings with VIEW_JOB_DONE set to the job id.
     */
    private void showBookedView() {
		if (job == null) {
			SeldalioSharedAlertDialogFragment alertDialog = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unknown_failure_try_later), getString(R.string.booking_unavailable), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			alertDialog.setClickListener(this);
			alertDialog.show(getSupportFragmentManager(), null);
			gotoHome(SeldalioDefs.FRAG_POS_HOME);
			return;
		}

		Recents.getInstance().add(job.pickup);
		if(job.dropoff.isValid()) {
			Recents.getInstance().add(job.dropoff);
		}
		
		int countVias = job.vias.getCount();
		if(countVias > 0) {
		
			for(int iterator=0;iterator < countVias;iterator++) {
				Recents.getInstance().add(job.vias.getAddress(iterator));
			}
		}
		
		int jobId = job.jobid;
		Intent activityIntent = new Intent(getApplicationContext(),SeldalioSharedActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		activityIntent.putExtra("VIEW_JOB_DONE",jobId);
		startActivity(activityIntent);
		finish();
    }

    /**
     * OK/CALL alert handled by this activity's onAlertDialogDone; true hides the need-help
     * message.
     */
    private void displayAlertWithCallOption(String msg,boolean bHideCallOption) {        
        SeldalioSharedAlertDialogFragment alertDialog = SeldalioSharedAlertDialogFragment.instance(0, msg, getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
        if(bHideCallOption){
            alertDialog.SetHideNeedHelpMsg();
        }
        alertDialog.setClickListener(this);
        alertDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Shows the message as HTML with YES/NO; YES opens the link in a new task.
     */
    private void displayAlertWithCabGuruOption(String msg, final String cabgUrl) {
        SeldalioSharedAlertDialogFragment alertDialog = SeldalioSharedAlertDialogFragment.instance(0, msg, null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        alertDialog.ShowHtmlText();
        alertDialog.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int id, int buttonType, int result) {
                if (result == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                    openCabguruLink(cabgUrl);
                }
            }
        });
        alertDialog.show(getSupportFragmentManager(), null);
    }

    private void openCabguruLink(String cabgUrl) {
        Intent actionViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cabgUrl));
        actionViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(actionViewIntent);
    }

    /**
     * With no vias yet, and not returning from a search, the search screen opens to add the first
     * via (index -1 appends). Otherwise the full-screen via dialog edits the list, and its
     * dismissal redraws the via row and may re-quote.
     */
    private void manageVia(final boolean viaJsonParsed) {
        if ((job.vias.getCount() == 0) && (viaJsonParsed == false)) {
            Intent intent = new Intent(this, SeldalioSharedQuickSearchActivity.class);

            intent.putExtra("REQ_CODE", REQ_QUICK_BOOK_VIA);
            intent.putExtra("VIA_INDEX", -1);
            intent.putExtra("VIA_TOTAL_COUNT", job.vias.getCount());
            intent.putExtra("SELECTED_VEH_TYPE", job.vehicleType);
            intent.putExtra("QUICK_BOOKING", true);
            startActivityForResult(intent, REQ_QUICK_BOOK_VIA);
        } else {
        	SeldalioSharedViaDialog viaDialog = new SeldalioSharedViaDialog(this, R.style.ViaDialogSlide, job, REQ_QUICK_BOOK_VIA);
            viaDialog.setCanceledOnTouchOutside(true);
            viaDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            LOG.i("BOOKER", "VIAS: " + job.vias.getCount() + " , PICKUP: " + job.vias.getPickup());
			viaDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					LOG.i("BOOKER", "onDismiss manageVia");
					setVias(false, viaJsonParsed);
				}
			});
            viaDialog.show();
        }
    }

    /**
     * Shows the count as N via(s) with a highlight, or the add prompt when there are none. A quote
     * check follows when, outside setup, the count changed, or after a search when the count is
     * unchanged, because then a via was replaced; going from 1 to 2 vias re-quotes.
     */
    private void setVias(boolean initializing, boolean viaJsonParsed) {
        if (job != null && job.vias != null) {
            int viaCount = job.vias.getCount();
            String via_string = getString(R.string.via);
            if (viaCount > 0) {
                if (viaCount == 1) {
                    via_string = job.vias.getAddress(0).toString();
                } else {
                    via_string = getString(R.string.via_addresses);
                }
                String displayText = viaCount + " via(s)";
                tvBookJobVia.setText(displayText);
                ((TransitionDrawable) tvBookJobVia.getBackground()).startTransition(100);
                tvBookJobVia.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            } else {
                tvBookJobVia.setText(R.string.add_via);
                ((TransitionDrawable) tvBookJobVia.getBackground()).resetTransition();

                tvBookJobVia.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            }

            if ((!initializing) && (viaCount != this.viaCount) || (viaJsonParsed) && (viaCount == this.viaCount)) {
                this.viaCount = viaCount;
                showQuoteButton();
            }
        }
    }

	/**
	 * Enabled state and alpha always change together, so a disabled button looks faded.
	 */
	private void setReviewConfirmBtnState(boolean enabled) {
		buttonReviewConfirm.setEnabled(enabled);
		buttonReviewConfirm.setAlpha(enabled ? ALPHA_ENABLED_STATE : ALPHA_DISABLED_STATE);
	}

	/**
	 * Asks the server for the booking's final state by job uuid, and by job id when one is known.
	 * A failed or offline reply hands over to the card progress dialog. Authorisation is read from
	 * the first resolve entry only when the status list exists, its first entry's cancelReason is
	 * not 4, and the resolve list exists.
	 */
	private void resolveCardBookingStatus(final boolean resultOk, final boolean initialUrlLoaded, final long jobDbId) {
		ResolveStatus parseStatus = new ResolveStatus();
		parseStatus.req.uuid = job.jobuuid;
		parseStatus.req.verbVersion = "1.0";
		if (job.jobid > 0) {
			parseStatus.req.job = job.jobid;
		}
		AsyncTaskCompleteListener res = new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String response) {
				LOG.i("BOOKER", "resolveCardBookingStatus result: " + response);
				ResolveStatus jobStatusResponse = new ResolveStatus();
				Object resObj = jobStatusResponse.response(response);
				if ((resObj == null) || (jobStatusResponse.isErrorObj(resObj)) || (jobStatusResponse.isOfflineObj(resObj))) {
					showCardProgressDialog(jobDbId);
				} else {
					jobStatusResponse.resp = (ResolveStatus.ResolveStatusResponse) resObj;
					try {
						boolean isAuthorised = false;
						if ((jobStatusResponse.resp.status != null)  && (jobStatusResponse.resp.status.get(0).cancelReason != 4) && (jobStatusResponse.resp.resolve != null)) {
							isAuthorised = jobStatusResponse.resp.resolve.get(0).isAuthorised();
						}
						// Authorised: the job is replaced by the one the progress dialog class
						// rebuilds from the reply, and the default-card prompt is shown if that
						// class asks for it.
						if (isAuthorised) {
							LOG.i("BOOKER", "resolveCardBookingStatus authorised");
							try {
								job = SeldalioSharedCardPayProgressDialog.updateResolveStatus(jobStatusResponse.resp);
								if (SeldalioSharedCardPayProgressDialog.promptCardDefault()) {
									SeldalioSharedCardPayProgressDialog.resetPromptCardFlag();
									promptMakeCardDefaultAndShowBookedView();
								} else {
									showBookedView();
								}
							} catch (NullPointerException e) {
								LOG.i("BOOKER", "Error in updateResolveStatus on task complete " + e.getMessage());
								showBookedView();
							}
						} else {
							// Not authorised: if the payment page had loaded, the progress dialog
							// takes over; otherwise the locally stored booking row is deleted.
							if (initialUrlLoaded) {
								showCardProgressDialog(jobDbId);
							} else {
								JobBookings.getInstance().delete((int) jobDbId, true);
							}
						}
					} catch (Exception e) {
						LOG.i("BOOKER", "Error in resolveCardBookingStatus on task complete " + e.getMessage());
					}
				}
			}
		};
		new JsonReqRespHandler(res).sendJSON(this, parseStatus, true, null, true);
	}

	/**
	 * With exactly one saved card, asks whether to make it the default and saves that choice; the
	 * booked view follows either answer.
	 */
	private void promptMakeCardDefaultAndShowBookedView() {
		final List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
		boolean promptMakeDefault = (cards != null) && (cards.size() == 1);

		if (promptMakeDefault) {
			SeldalioSharedAlertDialogFragment alertDialog = SeldalioSharedAlertDialogFragment.instance(	0,
					getString(R.string.set_as_def_payment_type),
					null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
			alertDialog.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
				@Override
				public void onAlertDialogDone(int id, int buttonType, int buttonClicked) {
					if (buttonClicked == SeldalioSharedAlertDialogFragment.ALERT_YES) {
						cards.get(0).isDefault = true;
						DefaultSettings.getInstance().update();
					}
					showBookedView();
				}
			});
			alertDialog.show(getSupportFragmentManager(), null);
		} else {
			showBookedView();
		}
	}

	SeldalioSharedCardPayProgressDialog seldalioSharedCardPayProgressDialog = null;
	/**
	 * Waits on the card payment progress dialog. A cancelled job, an update, or a connection error
	 * ends in the booked view; a decline, or an update to a cancelled, unauthorised job, shows a
	 * declined alert first.
	 */
	private void showCardProgressDialog(final long jobDbId) {
		SeldalioSharedCardPayProgressDialog.ICardProgressDismissListener listener = new SeldalioSharedCardPayProgressDialog.ICardProgressDismissListener() {
			@Override
			public void OnProgressDismissed(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS status) {
				switch (status) {
					case JOB_CANCELLED_OK:
						showBookedView();
						break;

					case JOB_STATUS_CARD_DECLINED:
						displayAlert(getString(R.string.card_pay_declined), true);
						break;

					case JOB_STATUS_UPDATED:
						if(job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED) {
							if (!job.authorised) {
								displayAlert(getString(R.string.card_pay_declined), true);
								break;
							}
						}
						showBookedView();
						break;

					case PROGRESS_ERROR:
						Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection),
								Toast.LENGTH_SHORT).show();
						showBookedView();
						break;

					default:
						break;
				}

			}
		};
		seldalioSharedCardPayProgressDialog = new SeldalioSharedCardPayProgressDialog(job, listener);
		seldalioSharedCardPayProgressDialog.show(getSupportFragmentManager(), "CARDPROGRESS");
	}

	/**
	 * OK alert that moves to the booked view after it is closed when gotoBookedView is true.
	 */
	private void displayAlert(String msg, final boolean gotoBookedView) {
		SeldalioSharedAlertDialogFragment alertDialog = SeldalioSharedAlertDialogFragment.instance(
				0, msg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
		alertDialog.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
			@Override
			public void onAlertDialogDone(int id, int buttonType, int buttonClicked) {
				if (gotoBookedView) {
					showBookedView();
				}
			}
		});
		alertDialog.show(getSupportFragmentManager(), null);
	}

	JsonReqRespHandler jsonBookReqHandler = null, jsonRegistrationReqHandler = null;
    /**
     * Handles the booking reply. Null, error, error-code and offline replies set the job status to
     * unknown or -1 and collect a message. A granted booking copies the server's job id, price and
     * any corrected addresses, and sets the status to waiting or unknown. Only a status above -1
     * is stored and leads on.
     */
    private class BookJobAsyncListener implements  AsyncTaskCompleteListener{
        @Override
        public void onTaskComplete(String response) {
            LOG.i("Booker", "Book :"+response);
            setReviewConfirmBtnState(false);
            Book jsonObject = new Book();
            Object respObj = jsonObject.response(response);
            String bookingError = "";
            boolean errorInResponse = false;
            String cabGuruUrl = null, cabGuruText = null;
            int errorCode = 0;
            boolean show3dDialog = false;
            if (respObj == null) {
                bookingError = "";

                LOG.i("Booker", "Book job NULL  object");
                job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
                job.jobStatus.status = SeldalioDefs.STATUS_UNKNOWN;
                // The handler's exception id picks the message: certificate or protocol problems
                // get connection text, and a timeout only shows a toast asking the user to check
                // their bookings.
                int exceptionId = jsonBookReqHandler.getExceptionId();
                if (exceptionId == JsonReqRespHandler.EXCEPTION_SSL_CERT) {
                    bookingError = getString(R.string.conn_server_failed) + "\n"
                            + getString(R.string.ssl_problem);
                } else if (exceptionId == JsonReqRespHandler.EXCEPTION_PROTOCOL) {
                    bookingError = getString(R.string.conn_server_failed);
                } else if (exceptionId == JsonReqRespHandler.EXCEPTION_CONNECTION) {
                    Toast.makeText(getApplicationContext(),
                            R.string.timeout_check_booking, Toast.LENGTH_LONG).show();
                }
                errorInResponse = true;
            } else if (jsonObject.isErrorObj(respObj)) {
                job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
                job.jobStatus.status = -1;
                Verb.Error errorObj = (Verb.Error) respObj;
                job.error = errorObj.error;
                bookingError = errorObj.error;
                errorInResponse = true;
                cabGuruUrl = errorObj.guruLink;
                cabGuruText = errorObj.guruText;
                LOG.i("BOOKER", "BOOKING ERROR: " + bookingError);
            } else if (jsonObject.isErrorCodeObj(respObj)) {
				job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
				job.jobStatus.status = -1;
				Verb.ErrorCode errorObj = (Verb.ErrorCode) respObj;
				errorCode = errorObj.errorCode;
				LOG.i("BOOKER", "BOOKING ERROR: " + bookingError);
				errorInResponse = true;
			} else if (jsonObject.isOfflineObj(respObj)) {
                LOG.i("Booker", "Book Job - system is offline now");
                job.priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
                job.jobStatus.status = -1;
                Verb.Offline offlineObj = ((Verb.Offline) respObj);
                bookingError = offlineObj.getOfflineMessage(
                        getString(R.string.system_offline));
                errorInResponse = true;
            } else {
                jsonObject.resp = (Book.BookResponse) respObj;
                if (jsonObject.resp.access == SeldalioDefs.ACCESS_OK) {
                    job.priceAvailable = jsonObject.resp.priceAvailable;
                    job.price = jsonObject.resp.price;
                    job.jobid = jsonObject.resp.jobID;
					// Server addresses replace the job's only when present and valid; vias are
					// replaced position by position.
					if ((jsonObject.resp != null) && (jsonObject.resp.pickup != null) && (jsonObject.resp.pickup.isValid()))	{
						job.pickup = jsonObject.resp.pickup;
					}
					if ((jsonObject.resp != null) && (jsonObject.resp.dropoff != null) && (jsonObject.resp.dropoff.isValid())) {
						job.dropoff = jsonObject.resp.dropoff;
					}

					if ((jsonObject.resp != null) && (jsonObject.resp.via != null) && (jsonObject.resp.via.size() > 0)) {
						for (int j = 0; j < jsonObject.resp.via.size(); j++) {
							Address addressElement = jsonObject.resp.via.get(j);
							if (addressElement != null) {
								job.vias.setVia(j, addressElement);
							}
						}
					}
					job.jobStatus.status = SeldalioDefs.STATUS_WAITING;
                    if (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
						job.authorised = jsonObject.resp.authorised;
						if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {
							job.payID = jsonObject.resp.payID;
							// With 3D Secure and a payment URL, the URL gets the encoded return
							// address and job id appended in the form url&returnId, so P, R and 42
							// give P&R42; the status stays unknown until payment is resolved.
							if ((jsonObject.resp.payUrl != null) && (jsonObject.resp.payUrl.length() > 0)) {
								String encodedRetUrl = "";
								try {
									encodedRetUrl = URLEncoder.encode(getString(R.string.stripe_payment_sdk_return_url_fmt), "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								job.payUrl = String.format("%s&%s%d", jsonObject.resp.payUrl, encodedRetUrl, job.jobid);
								job.jobStatus.status = SeldalioDefs.STATUS_UNKNOWN;
								show3dDialog = true;
							}
						}
                    }
                    if (jsonObject.resp.review != null) {
                        job.review = jsonObject.resp.review;
                    }
					Analytics.trackEvent(getString(R.string.aca_booking_wf_complete));
                } else {
                    switch (jsonObject.resp.access) {
						case SeldalioDefs.ACCESS_SESSION_INVALID:
							// An invalid session starts a login check; quoteMode is false here, so
							// the booking is repeated after login.
							validateLogin();
							break;
						case SeldalioDefs.ACCESS_USER_NOT_ACTIVATED:
							bookingError = getString(R.string.user_not_activated);
							displayAlertWithCallOption(bookingError, true);
							break;
						case SeldalioDefs.ACCESS_BLACKLISTED:
							bookingError = getString(R.string.device_blacklisted) + " "
									+ getString(R.string.company_name);
							displayAlertWithCallOption(bookingError, true);
							break;
						default:
							break;
                    }
                }
            }
            if (errorInResponse) {
                // Guru text on the reply overrides anything collected above.
                if ((jsonObject.resp.guruText != null) && (jsonObject.resp.guruText.trim().length() > 0)) {
                    cabGuruUrl = jsonObject.resp.guruLink;
                    cabGuruText = jsonObject.resp.guruText;
                }
                boolean hideNeedHelpText = false;
                if ((cabGuruText != null) && (cabGuruText.trim().length() > 0)) {
                    String dispText = bookingError + "<br/><br/>" + cabGuruText;
                    displayAlertWithCabGuruOption(dispText, cabGuruUrl);
                    setReviewConfirmBtnState(true);
				} else if (errorCode == SeldalioDefs.QUOTE_JWT_INVALID) {
					displayAlert(getString(R.string.quotation_expired), false);
                    requestQuote();
                } else {
					// An empty message becomes a generic one naming the company, with the
					// need-help text hidden; the button is re-enabled so the user can retry.
					if (bookingError.length() == 0) {
						hideNeedHelpText = true;
						bookingError = getString(R.string.unable_to_proceed) + " "
								+ getString(R.string.company_name);
					}
                	displayAlertWithCallOption(bookingError, hideNeedHelpText);
                    setReviewConfirmBtnState(true);
                }
            }
			else if (job.jobStatus.status > -1) {
				LOG.i	("Booker", "Booked Time :" + job.bookedTime);
				JobBookings jobBookings = JobBookings.getInstance();
				// The new booking is stored locally first, and its row id is used by the 3D Secure
				// and status checks.
				int jobDbId = jobBookings.insert(job);
				try {
					// An edit marks the booking it replaces as cancelled. The loop stops at the
					// matching job id, so the id is checked again afterwards in case the loop
					// ended without a match.
					if (job.replaces > 0) {
						Map<Integer, Job> recentJobsMap = jobBookings.getActiveJobs();
						Job replacedJob = null;
						int replacedJobRow = -1;
						for (Map.Entry<Integer, Job> entry : recentJobsMap.entrySet()) {
							replacedJob = entry.getValue();
							replacedJobRow = entry.getKey();
							if (replacedJob.jobid == job.replaces) {
								break;
							}
						}

						if ((replacedJob != null) && (replacedJobRow >= 0) && (replacedJob.jobid == job.replaces)) {
							replacedJob.jobStatus.status = SeldalioDefs.STATUS_CANCELLED;
							jobBookings.update(replacedJob, replacedJobRow);
						}
					}
				} catch (Exception e) {
					LOG.i("BOOKER", e.toString());
				}
				// 3D Secure bookings open the payment dialog, and its close result goes to
				// resolveCardBookingStatus; other bookings go straight to the booked view.
				if (show3dDialog) {
					Analytics.trackEvent(getString(R.string.aca_booking_wf_cc_payment_init));
					new SeldalioShared3DSecureDialog(job, jobDbId, new SeldalioShared3DSecureDialog.I3DPayment() {
						@Override
						public void On3DDialogClosed(boolean resultOk, boolean initialUrlLoaded, long jobDbId) {
							resolveCardBookingStatus(resultOk, initialUrlLoaded, jobDbId);
						}
					}, getString(R.string.card_3d_title)).show(getSupportFragmentManager(), "CARD3D");
				} else {
					showBookedView();
				}
			}
        }
    }
	
    
    /**
     * Sends an authentication-phase registration request; the reply is handled by
     * sessionVerificationListener.
     */
    public void validateSession() {
        Register registerObject = new Register();
        registerObject.req.phase = SeldalioDefs.REG_PHASE_AUTHENTICATE;
        AsyncTaskCompleteListener resp = new sessionVerificationListener();
        jsonRegistrationReqHandler = new JsonReqRespHandler(resp);
        jsonRegistrationReqHandler.sendJSON(this, registerObject, getString(R.string.please_wait_message));
        registerObject.req.updatewithCurrent();
    }
    
    SeldalioSharedLoginDialog loginDialog = null;
    /**
     * Does nothing while a login dialog is open; otherwise sends a login-phase registration
     * request whose reply may retry the quote or booking.
     */
    public void validateLogin() {
        if(loginDialog != null)
            return;
        Register registerObject = new Register();
        registerObject.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
        AsyncTaskCompleteListener resp = new sessionVerificationListener();
        jsonRegistrationReqHandler = new JsonReqRespHandler(resp);
        jsonRegistrationReqHandler.sendJSON(this, registerObject, getString(R.string.please_wait_message));
        registerObject.req.updatewithCurrent();        
    }

    /**
     * Repeats the request that failed on the session: a quote when quoteMode is set, otherwise the
     * booking.
     */
    private void quoteOrBookeAfterLogin() {
        if(!quoteMode) {
            bookJob();
        } else {
			requestQuote();
        }
    }
    /**
     * Opens registration in a new task on top of a cleared stack, used when the user is unknown,
     * blacklisted or not active.
     */
    private void gotoRegistration() {
        Intent registrationActivity = new Intent(
                getApplicationContext(), SeldalioSharedRegistrationActivity.class);
        registrationActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(registrationActivity);
    }
    
    /**
     * Only one login dialog at a time; a successful login repeats the interrupted request and
     * clears the field so later checks can show a new dialog.
     */
    public void showLoginDialog() {
        if(loginDialog != null)return;
        LOG.i("BOOKER", "user session/login failed, showing login dialog");
        loginDialog = new SeldalioSharedLoginDialog(this, R.style.SeldalioAppCompat_AlertDialog, new SeldalioSharedLoginDialog.LoginDialogResponseListener() {
            @Override
            public void OnLoginOk() {
                quoteOrBookeAfterLogin(); loginDialog = null;
            }            
        });
        
        loginDialog.show();
    }
    
    /**
     * Connection, offline and error replies show a toast and nothing more. Error codes above OK
     * either open registration or show the login dialog, with a toast for blacklisting, too many
     * attempts, or a lock of some minutes. OK with an active user saves the current state and
     * repeats the request; any other outcome opens registration.
     */
    private class sessionVerificationListener implements AsyncTaskCompleteListener {
        
        @Override
        public void onTaskComplete(String response) {
            Log.i("BOOKER", "Session: " + response);
            Register r = new Register();
            Object obj = r.response(response);
            if(obj == null) {
                Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
            }
            else if(r.isOfflineObj(obj)) {
                LOG.i("BOOKER", "SYSTEM OFFLINE");
                Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.system_offline), Toast.LENGTH_LONG).show();
            } else if(r.isErrorObj(obj)) {
                Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
            } else {
                r.resp = (Register.RegisterResponse)obj;
                int error = r.resp.registerError;
                if(error > SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
                    switch(error) {
						case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:
							Toast.makeText(SeldalioSharedBookJobActivity.this, R.string.user_blacklisted, Toast.LENGTH_LONG).show();
							gotoRegistration();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:
							gotoRegistration();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED:
							Toast.makeText(SeldalioSharedBookJobActivity.this, R.string.too_many_login_attempts, Toast.LENGTH_LONG).show();
							showLoginDialog();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED:
							showLoginDialog();
							break;
						case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
							if (r.resp.lockedMins > 0) {
								Toast.makeText(SeldalioSharedBookJobActivity.this,
										getString(R.string.user_locked, r.resp.lockedMins),
										Toast.LENGTH_LONG).show();
							}
							showLoginDialog();
							break;
                    default:
						break;
                    }
                } else if(r.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
                    if(r.resp.userStatus == SeldalioDefs.REG_USER_STATUS_ACTIVE) {
                        r.resp.updatewithCurrent();
                        quoteOrBookeAfterLogin();
                    } else {
                        gotoRegistration();
                    }
                } else {
                    gotoRegistration();
                }
            }
        }        
    }
}
