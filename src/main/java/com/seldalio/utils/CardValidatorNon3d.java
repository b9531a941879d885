/*
 * Validates card fields given as plain strings, without a card model: a Luhn checksum for the
 * number, digit patterns for the other fields, and month/year comparisons against the current
 * calendar date.
 */
package com.seldalio.utils;

import java.util.Calendar;

public class CardValidatorNon3d {
	
	//"\\d{2}/\\d{2}"
	public static boolean isValidMMYYFormat(String ccexpdate) {
		 return ccexpdate.matches("\\d{2}/\\d{2}");
	}
	
	// Luhn checksum
	public static boolean validateCardNum(String ccnum) {
		ccnum = ccnum.replaceAll("[\\s-]+", "");
		if (!ccnum.matches("\\d+")) return false;
		int sum = 0;
		int parity = 0;
		// Walks from the rightmost digit, doubling every second one; a doubled 7 becomes 14 % 10 +
		// 1 = 5. For 18 the sum is 8 + 2 = 10, so it passes.
		for (int i = ccnum.length() - 1; i>=0; --i) {
			int digit = Integer.parseInt(ccnum.substring(i, i+1));
			if (parity != 0) {
				digit *= 2;
				if (digit > 9) {
					digit = digit % 10 + 1;
				}
			}
			sum += digit;
			parity ^= 1;
		}
		if (sum % 10 == 0) return true;
		else return false;
	}
	
	//"\\d+"
	public static boolean validateIssueNum(String ccissuenum) {
		 return ccissuenum.matches("\\d+");
	}
	
	//"\\d{3}" || "\\d{4}"
	public static boolean validateCardCVV(String cccvv) {
		 return cccvv.matches("\\d{3}") || cccvv.matches("\\d{4}");
	}
	public static boolean validateCardExpDate(String ccexpdate) {
		try {
			Calendar cal = Calendar.getInstance();
			int m = cal.get(Calendar.MONTH)+1;
			int y = cal.get(Calendar.YEAR);

			int mm = Integer.parseInt(ccexpdate.substring(0, 2));
			// Expects MM/YY; the digits after the slash are added to 2000 to form the year.
			int yy = 2000 + Integer.parseInt(ccexpdate.substring(3));

			if (mm < 1 || mm > 12) return false;
			// A card expiring in the current month still passes. Parse failures reach the catch
			// and return true, so malformed text is not rejected here.
			if ((yy == y && mm < m) || yy < y) return false;
			return true;
		} catch(Exception e) {
			return true;
		}
	}
	public static boolean validateCardIssueDate(String ccissuedate) {
		try {
			Calendar cal = Calendar.getInstance();
			int m = cal.get(Calendar.MONTH)+1;
			int y = cal.get(Calendar.YEAR);
			int mm = Integer.parseInt(ccissuedate.substring(0, 2));
			int yy = 2000 + Integer.parseInt(ccissuedate.substring(3));
			if (mm < 1 || mm > 12) return false;
			if ((yy == y && mm > m) || yy > y) return false;
			return true;
		} catch(Exception e) {
			return true;
		}
	}
	
	public static boolean validateBillingAddress(String address) {
		 return address.length() > 1;
	}
	public static boolean validateBillingPostCode(String postcode) {
		 return postcode.length() > 0;
	}
}
