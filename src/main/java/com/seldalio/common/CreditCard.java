/*
 * Holds card details where pan may carry a token after a "¦" separator. Whether the app reports 3D
 * card support decides which form counts. With 3D support, pan must contain the separator and the
 * token is read from it; without it, pan must lack the separator and the separate token field is
 * used. Display helpers mask all but the last four digits.
 */
package com.seldalio.common;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CreditCard implements Serializable
{
	private static final long serialVersionUID = 3390693113945984059L;
	public String pan;
	public String expiry;
	public String cvv;
	public String address;
	public String postcode;
	public String issueDate;
	public String issueNumber;
	public boolean isDefault = false;
	public String token;
	
	public CreditCard()
	{
		this.reset();
	}
	
	public CreditCard(CreditCard cc)
	{
		pan = cc.pan;
		expiry = cc.expiry;
		cvv = cc.cvv;
		address = cc.address;
		postcode = cc.postcode;
		issueDate = cc.issueDate;
		issueNumber = cc.issueNumber;
		// Takes the token through getToken, so in 3D mode it is re-read from pan rather than
		// copied from cc.token.
		token = cc.getToken();
		isDefault = cc.isDefault;
	}
	
	public void reset()
	{
		pan = "";
		expiry = "";
		cvv = "";
		address = "";
		postcode = "";
		issueDate = "";
		issueNumber = "";
		token = "";
		isDefault = false;
	}
	
	public boolean hasLegacyNon3dSecurePan()
	{
		return pan.length() != 0 && !pan.contains("¦");	
	}
	public static boolean isPanContainsToken(String pan)
	{
		return pan.contains("¦");
	}
	public static String extractPan(String pan, boolean containsToken)
	{
		return (containsToken ? pan.split("¦")[0] : pan);
	}
	public static String extractToken(String pan, boolean containsToken)
	{
		// Drops the first character after the separator, so "1234¦#abc" gives "abc".
		return (containsToken ? pan.split("¦")[1].substring(1) : "");
	}
	public String getPan()
	{
		boolean panContainsToken = isPanContainsToken(pan);
		String pan = extractPan(this.pan, panContainsToken);
		
		// In 3D mode a pan without a token is hidden by returning an empty string.
		if (SeldalioSharedApplication.getInstance().isCard3dSupported() && !panContainsToken)
			return "";
		
		return pan;
	}
	
	public boolean isPanEquals(String s)
	{
		return pan.equalsIgnoreCase(s);
	}

	public String getToken()
	{
		if (SeldalioSharedApplication.getInstance().isCard3dSupported())
		{
			return extractToken(pan, isPanContainsToken(pan));
		}
		else
		{
			return token;
		}
	}
	
	public String getDisplayString(boolean mask, boolean dateIncluded)
	{
		String pan;
		if (mask)
			pan = getMaskedPan();
		else
			pan = getPan();
		
		String display = pan;
		if (dateIncluded && this.expiry != null && this.expiry.length() > 0)
		{
			display += "\t\t" + this.expiry;
		}
		
		return display;
	}
	
	public String getDisplayCardString(boolean showDate)
	{
		return "\n" + getMaskedPan() + (showDate == true ? "\n" + this.expiry : "");
	}
	
	public String getMaskedCVV()
	{
		if(cvv == null)
			return "";
		// The regex dot replaces each character, so "123" becomes "xxx".
		return cvv.replaceAll(".", "x");
	}
	
	private String maskPan(String pan)
	{
		String p = "";
		if (pan != null && pan.length() > 4)
		{
			int lengthMasked = pan.length() - 4;
			int groups = lengthMasked / 4;
			// A 16-digit pan gives 12 masked digits, 3 groups and "xxxx xxxx xxxx 5678"; a
			// 15-digit one gives 2 groups, as integer division drops the remainder; 4 or fewer
			// characters give "".
			p = new String(new char[groups]).replace("\0", "xxxx ") + pan.substring(lengthMasked);
		}
		return p;
	}
	
	public String getMaskedPan()
	{
		return maskPan(getPan());
	}
	
	public String getLastFourDigits()
	{
		boolean isCheckoutJob = false;
		
		try
		{
		    // getField finds only public fields. If BOOK_JOB_VERSION exists, the token-aware
		    // getPan is used; otherwise the last four characters come from the raw pan, token
		    // suffix included.
		    Field field = SeldalioDefs.class.getField("BOOK_JOB_VERSION");

		    if(field != null)
		    	isCheckoutJob = true;
		}
		catch(NoSuchFieldException e)
		{
		 // Field with given name does not exist
		}
		
		String p;
		if (isCheckoutJob)
			p = getPan();
		else
			p = this.pan;
		
		String lastfour = "";
		if (p != null && p.length() > 4)
			lastfour = p.substring(p.length() - 4);
		return lastfour;
	}
	
	public void updateToken()
	{
		this.token = getToken();
	}
	
	public boolean isValid()
	{
		return (
				hasValidPan() &&
				hasValidToken() &&
				expiry.length() != 0);
	}
	
	public boolean hasValidToken()
	{
		if (SeldalioSharedApplication.getInstance().isCard3dSupported())
		{
			return pan.contains("¦");
		}
		else
		{
			return true;
		}
		
	}

	private boolean hasValidPan()
	{
		boolean hasPan = pan.length() != 0;
		boolean panContainsToken = (hasPan ? pan.contains("¦") : false);
		
		boolean result;
		if (SeldalioSharedApplication.getInstance().isCard3dSupported())
		{
			result = panContainsToken && hasPan;
		}
		else
		{
			result = !panContainsToken && hasPan;
		}
		return result;
	}
}
