/*
 * Holds one address (text, premise, postcode, coordinates and display labels) with checks and text
 * forms for it. Its string forms switch on whether the shared application reports a Bing Maps key.
 * With a key, each blank part is simply left out; without one, the whole text is empty unless
 * address and postcode are both non-empty. The HTML forms put a bold title or name line before
 * toString.
 */
package com.seldalio.common;

import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.io.Serializable;

public class Address implements Serializable {

	private static final long serialVersionUID = -6091713585713375611L;

	public String address;
	public String premise;
	public String postcode;
	public double latitude;
	public double longitude;
	public int precision;
	public String title;
	public String name;
	public String notes;
	public boolean isHome = false;
	public boolean numbered;

	/**
	 * Leaves premise null and the coordinates at zero, which isValidString and hasValidLatLon
	 * treat as absent.
	 */
	public Address() {
		address = "";
		postcode = "";
		title = "";
		name = "";
		notes = "";
		isHome = false;
		numbered = false;
	}

	public Address(Address a) {
		address = a.address;
		postcode = a.postcode;
		latitude = a.latitude;
		longitude = a.longitude;
		precision = a.precision;
		title = a.title;
		name = a.name;
		notes = a.notes;
		isHome = a.isHome;
		numbered = a.numbered;
		premise = a.premise;
	}

	/**
	 * For a via stop, title, name and notes become null, so toHtmlString and toHtmlNameString then
	 * print only the address line.
	 */
	public Address(Address a, boolean isVia) {
		address = a.address;
		postcode = a.postcode;
		latitude = a.latitude;
		longitude = a.longitude;
		precision = a.precision;
		isHome = a.isHome;
		numbered = a.numbered;
		premise = a.premise;
		if (isVia) {
			title = null;
			name = null;
			notes = null;
		} else {
			title = a.title;
			name = a.name;
			notes = a.notes;
		}
	}

	private boolean isValidString(String in, boolean doTrim) {
		if (in == null)
			return false;
		else {
			String trimmed = doTrim ? in.trim() : in;
			return trimmed.length() > 0;
		}
	}

	public boolean isValid() {
		return isValidString(address, false) && isValidString(postcode, false);
	}

	public boolean hasValidPremise() {
		return isValidString(premise, false);
	}

	/**
	 * Trims the premise here, while hasValidPremise does not, so a premise of spaces passes
	 * hasValidPremise but not this check unless numbered is set.
	 */
	public boolean isNumbered() {
		return numbered || isValidString(premise, true);
	}

	public String toHtmlString() {
		String str = (isValidString(title, true) ? "<b>" + title.trim() + "</b><br/>" : "");
		str += toString();
		return str;
	}

	public String toHtmlNameString() {
		String str = (isValidString(name, false) ? "<b>" + name.trim() + "</b><br/>" : "");
		str += toString();
		return str;
	
	}

	public String toStringNoPremise() {
		if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable()) {
			String addString = isValidString(address, true) ? address + ", " : "";
			String postString = isValidString(postcode, true) ? postcode : "";
			return addString + postString;
		} else {
			if (isValid())
				return address + ", " + postcode;
			else
				return "";
		}
	}

	/**
	 * Example: premise "12", address "High St" and postcode "AB1 2CD" give "12 High St, AB1 2CD";
	 * with a key and a blank postcode the result keeps the trailing ", ".
	 */
	public String toString() {
		if (SeldalioSharedApplication.getInstance().isBingMapsKeyAvailable()) {
			StringBuilder builder = new StringBuilder();
			String premiseString = isValidString(premise, true) ? premise + " " : "";
			builder.append(premiseString);

			String addString = isValidString(address, true) ? address + ", " : "";
			builder.append(addString);

			String postString = isValidString(postcode, true) ? postcode : "";
			builder.append(postString);

			return builder.toString();
		} else {
			if (isValid()) {
				String str = isValidString(premise, true) ? premise + " " : "";
				str += address + ", " + postcode;
				return str;
			} else
				return "";
		}
	}

	public boolean isEqualTo(Address a) {
		return (address.equalsIgnoreCase(a.address) && postcode.equalsIgnoreCase(a.postcode));
	}

	/**
	 * Rejects out-of-range values and the exact point 0,0, which is the default of a new Address.
	 */
	public boolean hasValidLatLon() {
		if (latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
				&& (latitude != 0.0 || longitude != 0.0))
			return true;
		return false;
	}
}
