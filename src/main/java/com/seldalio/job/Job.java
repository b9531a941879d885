/*
 * Serializable booking record that a new booking starts from, filled with defaults from the
 * signed-in user, the default settings and the shared application singleton. The formatting
 * methods turn its fields into display text, taking labels, the currency symbol, the language and
 * the timezone from string resources of the passed Context. They also consult the application's
 * feature flags (ring back, text back, buddy texts) again at display time. The price display
 * combines priceAvailable, preAuthLimit, jobStatus and the voucher and surcharge fields to show
 * either one amount or a range.
 */
package com.seldalio.job;

import android.content.Context;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.common.Status;
import com.seldalio.common.Vias;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Job implements Serializable {
	private static final long serialVersionUID = -2386879611825291025L;
	
	public Integer voucherID;
	
	public int luggageCapacity = 0;
	public int passengerCapacity = 0;
	
	public String deviceid;
	public String jobuuid;
	public AccountUser user;
	public String name;
	public String phone;
	public String email;

	public int jobid;			// job id given by server
	/**
	 * Transient, so Java serialization does not carry it; a deserialized Job has 0 here.
	 */
	transient public int dbId; 		// booking id given by device
	public int trackMeCount;
	public Address pickup;
	public Address dropoff;	
	public boolean destRequired;
	public String notes;
	public int paymentType;
	public List<References> references;
	/**
	 * Transient like dbId; deserialization does not run this class's constructor, so a
	 * deserialized Job holds 0 here rather than the -1 set below.
	 */
	transient public int replaces;
	public CreditCard card;
	public boolean ringback;
	public boolean textback;
	public String vehicleType;
	public String pickuptime;	
	public int priceAvailable;
	public Status jobStatus;
	public boolean authorised;
	public String error;
	public String bookedTime;
	public double price;
	public double preAuthLimit;
	public Vias vias;
	public boolean buddyArriveText;
	public boolean buddyCompleteText;
	public String review = "";
	public double voucherVal;
	public double quoteValue;
	
	public boolean feedbackLeft = false;
	
	public double voucherValue;
	public double basePrice;
	public double surcharge;
	
	public String buddy = null;

	public String payID = null;
	public String payUrl = null;
	
	
	public  String jwtQuote = null;
	
	public String paymentTypeStr;

	public Job() {
		deviceid = SeldalioSharedApplication.getInstance().getDeviceGuid();
		jobuuid = UUID.randomUUID().toString();
		user = new AccountUser();
		
		User userinfo = UserInfo.getInstance().getUser();
		name = userinfo.name;
		phone = userinfo.phone;
		email = userinfo.email;
		jobid = 0;
		dbId = 0;
		trackMeCount = 0;
		pickup = new Address();
		dropoff = new Address();
		destRequired = SeldalioSharedApplication.getInstance().isDestinationRequired();
		notes = "";
		Settings defaultSetting = DefaultSettings.getInstance().getSettings();
		paymentType = defaultSetting.def_payment_type;
		user.account = defaultSetting.acc_name;
		user.password = defaultSetting.acc_user_pwd;
		user.username = defaultSetting.acc_user_name;
		
		references = new ArrayList<References>();
		replaces = -1;
		// Each template reference is copied into a fresh References with an empty refValue, so
		// values typed for this job never go into the application's shared list; a null list
		// leaves references empty.
		List<References> refList = SeldalioSharedApplication.getInstance().getReferences();
		if (refList != null) {
			int size = refList.size();
			for (int i = 0; i < size; i++) {
				References reference = new References();
				reference.refValue = "";
				reference.mandatory = refList.get(i).mandatory;
				reference.reference = refList.get(i).reference;
				references.add(reference);
			}
		}
		card = defaultSetting.getDefaultCard();
		
		// A default is used only when the application supports the feature; otherwise the flag is
		// forced off whatever the settings say.
		ringback = SeldalioSharedApplication.getInstance().isRingBackSupported() ? defaultSetting.ring_back : false;
		textback = SeldalioSharedApplication.getInstance().isTextBackSupported() ? defaultSetting.text_back : false;
		
		// Ring back and text back are mutually exclusive; when both defaults are on, ring back
		// wins.
		if (ringback && textback)
			textback = false;
		vehicleType = defaultSetting.def_vehicle_type;
		pickuptime = "";
		priceAvailable = SeldalioDefs.PRICE_UNAVAILABLE;
		jobStatus = new Status();
		authorised = false;
		error = "";
		bookedTime = "";
		price = 0.0;
		preAuthLimit = 0.0;
		vias = new Vias();
		buddyArriveText = false;
		buddyCompleteText = false;
		
		// Buddy phone and buddy texts are taken from settings only when buddy contact is enabled;
		// otherwise buddy stays null and both flags stay false.
		if (SeldalioSharedApplication.getInstance().canContactBuddy()) {
			buddy = defaultSetting.buddy_phone;
			buddyArriveText = SeldalioSharedApplication.getInstance().buddyArriveText() ? defaultSetting.buddyArriveText : false;
			buddyCompleteText = SeldalioSharedApplication.getInstance().buddyCompleteText() ? defaultSetting.buddyCompleteText : false;
		}
		review = "";
		voucherVal = 0;
		quoteValue = 0.0;

	}
		
    /**
     * Builds multi-line text: driver notes always, then one yes/no line for each feature the
     * application currently supports. A missing buddy number hides the whole buddy section even
     * when the flags are set. Requires notes to be non-null.
     */
    public String getFormattedAdvSettings(Context context) {
    	String advsettings = context.getString(R.string.driver_notes) + ": ";
    	if (notes.length() == 0)
    		advsettings += context.getString(R.string.no_driver_notes) + "\n";
    	else
    		advsettings += notes + "\n";
    	
    	String yesStr = context.getString(R.string.yes);
    	String noStr = context.getString(R.string.no);
    	
    	if (SeldalioSharedApplication.getInstance().isRingBackSupported()) {
    		advsettings += context.getString(R.string.ring_back) + ": " + (ringback ? yesStr : noStr) + "\n";
    	}
    	
    	if (SeldalioSharedApplication.getInstance().isTextBackSupported()) {
    		advsettings += context.getString(R.string.text_back) + ": " + (textback ? yesStr : noStr) + "\n";
    	}
    	
    	if (SeldalioSharedApplication.getInstance().canContactBuddy()) {
    		if (buddy != null && buddy.trim().length() > 0) {
    			boolean canArriveText = SeldalioSharedApplication.getInstance().buddyArriveText();
    			boolean canCompleteText = SeldalioSharedApplication.getInstance().buddyCompleteText();
    			
    			// The number is shown only if at least one buddy text option is enabled; each
    			// option line then starts with its own newline, so the text ends without a
    			// trailing newline.
    			if (canArriveText || canCompleteText) {
    				advsettings += context.getString(R.string.buddy_phone_num) + ": " + buddy;
    			}
    			
    			if (canArriveText) {
    				advsettings += "\n" + context.getString(R.string.buddy_arrive_text) +": " + (buddyArriveText ? yesStr : noStr);
    			}
    			
    			if (canCompleteText) {
    				advsettings += "\n" + context.getString(R.string.buddy_complete_text) + ": " + (buddyCompleteText ? yesStr : noStr);
    			}    			
    		}
    	}
    	
    	return advsettings;
    	
    }
    
    public String getFormattedPickupTime(Context context) {
    	return getFormattedTime(context, pickuptime);
    }
    
    public String getFormattedCurrencyValue(Context context, double value) {
    	String strValue;
    	// Whole values print without decimals and others with two, using the default locale; e.g.
    	// 12.0 gives "12" and 12.5 gives "12.50", each prefixed with the currency symbol. Infinity
    	// and NaN fail this test and go through "%.2f".
    	boolean bIntValue = (value == Math.floor(value)) && !Double.isInfinite(value);
    	if (bIntValue == false)
    		strValue = String.format("%.2f", value);
    	else
    		strValue = String.format("%d", (int) value);
    	
    	return (context.getString(R.string.currency_sym) + strValue); 
    }
    
    public String getFormattedCurrencyValueRange(Context context, double val1, double val2) {
    	String label = "%s - %s";
    	String strVal1 = getFormattedCurrencyValue(context, val1);
    	String strVal2 = getFormattedCurrencyValue(context, val2);
    	
    	return String.format(label, strVal1, strVal2);
    }
    
    public String getFormattedPrice(Context context) {
    	return getFormattedCurrencyValue(context, price);
    }
    
    public String getFormattedQuote(Context context) {
    	// Always two decimals, unlike getFormattedCurrencyValue, so a quote of 12.0 shows as
    	// "12.00".
    	String strPrice =  String.format("%.2f", quoteValue);
    	return (context.getString(R.string.currency_sym) + strPrice);
    }
    
    /**
     * Shows a range when a pre-auth limit exists, the price is not exact and the job is not
     * complete; otherwise a single amount.
     */
    public String genDisplayPrice(Context context, boolean includeVoucher) {

    	boolean bHasFinalPrice, bPreAuthLimitAvail, bPriceRange;
        bHasFinalPrice = hasFinalPrice();
        bPreAuthLimitAvail = preAuthLimitAvailable();

		// A range needs preAuthLimit > 0 and priceAvailable other than PRICE_EXACT.
		bPriceRange = bPreAuthLimitAvail && (priceAvailable != SeldalioDefs.PRICE_EXACT);

		double p1, p2;
		// Example without voucher and no range: price 25, voucherValue 5 gives 20. With a range:
		// basePrice 20, surcharge 2, preAuthLimit 30 and no final price gives "22 - 30" with
		// currency symbols. includeVoucher true always starts from price unchanged.
		if (includeVoucher) {
			p1 = price;
		} else if (!bPriceRange) {
			p1 = price - voucherValue;
		} else {
			p1 = basePrice + surcharge;
		}
		if (bPriceRange && !bHasFinalPrice) {
			p2 = preAuthLimit;
			return getFormattedCurrencyValueRange(context, p1, p2);
		} else {
			return getFormattedCurrencyValue(context, p1);
		}
    }
  
    /**
     * True when the price is exact or the job status is complete, which turns a range display into
     * a single amount.
     */
    public boolean hasFinalPrice() {
    	// status 6 is completed
    	return (priceAvailable == SeldalioDefs.PRICE_EXACT) || (jobStatus.status == SeldalioDefs.STATUS_COMPLETE);
    }
    
    public String getFormattedReferences(Context context) {
    	int number = references.size();
    	String formattedRef = "";
    	if (number > 0) {
    		for (References reference : references) {
    			// Mandatory references get an asterisk before the colon; trim drops the final
    			// newline, and an empty list gives "".
    			formattedRef += reference.reference + (reference.mandatory ? "*: " : ": ") + reference.refValue + "\n";
    		}
    	} 
    	return formattedRef.trim();
   
    }
    
    /**
     * Reads a twelve-digit year-month-day-hour-minute-second string and renders day/month
     * hour:minute. Both formats use the resource timezone, so the clock time is not shifted. An
     * empty or unparseable input gives "".
     */
    public String getFormattedTime(Context context, String time) {
    	if (time.length() > 0) {
    		Locale locale = new Locale(context.getString(R.string.language));
    		
    		SimpleDateFormat df1 = new SimpleDateFormat("yyMMddHHmmss", locale);
    		TimeZone tz = TimeZone.getTimeZone(context.getString(R.string.timezone));
    		df1.setTimeZone(tz);
    		Date d1;
    		try {
    			d1 = df1.parse(time);
        		SimpleDateFormat df2 = new SimpleDateFormat("dd/MM HH:mm", locale);
        		df2.setTimeZone(tz);
        		return df2.format(d1);
    		} catch (Exception e) {
    		}
    	} 
    	return "";  
    }
    
    public String getStatusString(Context context) {
        String statusString = "";
        // A status not listed here leaves the result as "".
        switch (jobStatus.status) {
        case SeldalioDefs.STATUS_UNKNOWN:
        	statusString = context.getString(R.string.status_unknown);
        	break;
        case SeldalioDefs.STATUS_WAITING:
        case SeldalioDefs.STATUS_ONHOLD:
            statusString = context.getString(R.string.status_booked);
            break;
        case SeldalioDefs.STATUS_ACCEPTED:
            if (jobStatus.eta > 0) {
                statusString = context.getString(R.string.estimated_arrival) + " " + jobStatus.eta  + " " + context.getString(R.string.min);
            } else {
                statusString = context.getString(R.string.status_accepted);
            }
             break;
        case SeldalioDefs.STATUS_ARRIVED:
            statusString = context.getString(R.string.status_arrived);
            break;
        case SeldalioDefs.STATUS_POB:
            // nextStop counts via stops; with more than two stops in vias, the last index means
            // heading to the drop-off. E.g. 4 stops: nextStop 3 shows the drop-off, nextStop 1
            // shows "via 1". With two stops or fewer, it always shows the drop-off.
            if (jobStatus.nextStop > 0) {
            	int totalStops = vias.getCount();
            	String dropoffStr = context.getString(R.string.dropoff); 
                if ((totalStops - 2) > 0) {
                    if ((totalStops - 1) == jobStatus.nextStop) {
                        statusString = context.getString(R.string.on_route_to) + " " + dropoffStr;
                    } else {
                        statusString = context.getString(R.string.on_route_to) + " " + context.getString(R.string.via) + " "+ jobStatus.nextStop;
                    }
                } else {
                    statusString = context.getString(R.string.on_route_to) + " " + dropoffStr;
                }
            } else {
                statusString = context.getString(R.string.status_pob);
            }
            break;
        case SeldalioDefs.STATUS_COMPLETE:
            statusString = context.getString(R.string.status_completed);
            break;
        case SeldalioDefs.STATUS_CANCELLED:
            statusString = context.getString(R.string.status_cancelled);
             break;
        }
        return statusString;
    }
    
    public boolean isPredictedRouteAvailable() {
        return (jobStatus.route != null) && (jobStatus.route.size() > 0); 
    }
    
    /**
     * Returns the list held by jobStatus itself, not a copy, and may be null; check
     * isPredictedRouteAvailable first.
     */
    public List<Integer> getPredictedRoute() {
        return jobStatus.route;
    }
    
    public boolean preAuthLimitAvailable() {
		return (preAuthLimit > 0.0);
	}

}
