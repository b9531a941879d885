package com.seldalio.common;

import android.content.Context;

import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @class   Voucher
 * @brief   defines all voucher field data and parsing
 *
 */
public class Voucher implements Serializable
{
	public int iconversion;
	public int basis;
	public int voucherID;
	public String referredName;
	public String icon;
	public String promoCode;
	public String description;
	public String expiresOn;
	public String validFrom;
	public String voucherType;
	public double value;
	
	public Voucher()
	{
		iconversion = 0;
		basis = 0;
		voucherID = 0;
		referredName = "";
		icon = "";
		promoCode = "";
		description = "";
		expiresOn = "";
		validFrom = "";
		voucherType = "";
		value = 0.0;
	}
	
	// copy ctor
	public Voucher(Voucher v)
	{
		voucherID = v.voucherID;
		voucherType = v.voucherType;
		validFrom = v.validFrom;
		expiresOn = v.expiresOn;
		value = v.value;
		basis = v.basis;
		description = v.description;
		promoCode = v.promoCode;
		icon = v.icon;
		iconversion = v.iconversion;
		referredName = v.referredName;
	}
	
	// formats a server expiry timestamp for display, shifted by the configured timezone offset
	public String getFormattedTime(Context context, String expiryDate)
	{
		String ret = "";
		// "Register" vouchers are treated as never expiring
		if(expiryDate.equals("Register"))
		{
			ret = "59:59, 30/12/3000";
		}
		else if(expiryDate.length() > 0)
		{
			// Parse the server time, then add the timezone's raw and daylight offset
			Locale loc = new Locale(context.getString(R.string.language));
			// Twelve digits, two each for year, month, day, hour, minute and second.
			SimpleDateFormat serverSDF = new SimpleDateFormat("yyMMddHHmmss", loc);
			TimeZone tz = TimeZone.getTimeZone(context.getString(R.string.timezone));
			serverSDF.setTimeZone(tz);
			Date serverTime = null;
			
			try {
				serverTime = serverSDF.parse(expiryDate);
				
				int dstOffset = 0;
				if(tz.inDaylightTime(serverTime))
				{
					dstOffset = tz.getDSTSavings();
				}
				
				// The offset is added after parsing in the same zone, so the shown time is shifted
				// by raw offset plus DST. An hour's offset moves 10:00 to 11:00.
				int msOffset = tz.getRawOffset() + dstOffset;
				Calendar cal = Calendar.getInstance(tz, loc);
				cal.setTime(serverTime);
				cal.add(Calendar.MILLISECOND, msOffset);
				
				SimpleDateFormat formattedSDF = new SimpleDateFormat("HH:mm, dd/MM/yyyy", loc);
				formattedSDF.setTimeZone(tz);
				ret = formattedSDF.format(cal.getTime());
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			ret = "59:58, 30/12/3000";	// no expiry date: never expires
		}
		LOG.i("BOOKER", "FORMATTED VOUCHER TIME: " + ret);
		return ret;
	}
}
