/*
 * Checks card details: format checks use regular expressions on strings, while the card number,
 * CVC and expiry checks are handed to the Stripe Card model.
 */
package com.seldalio.utils;

import com.stripe.android.model.Card;

public class CardValidator {
	
	//"\\d{2}/\\d{2}"
	public static boolean isValidMMYYFormat(String ccexpdate) {
		 // A null argument throws rather than returning false.
		 return ccexpdate.matches("\\d{2}/\\d{2}");
	}
	public static boolean isValidMMFormat(String mm) {
		 return mm.matches("\\d{2}");
	}
	//"\\d{2}|\\d{4}"
	public static boolean isValidYYFormat(String yy) {
		 // Accepts two or four digits, so 25 and 2025 pass but 125 fails.
		 return yy.matches("\\d{2}|\\d{4}");
	}

	public static boolean validateBillingAddress(Card card) {
		return isValidString(card.getAddressLine1());
	}
	private static boolean isValidString(String str) {
		if (str != null && !str.isEmpty()) {
			return true;
		}
		else return false;
	}
	public static boolean validateBillingPostCode(Card card) {
		return isValidString(card.getAddressZip());
	}
	
	public static boolean validateCardCVV(Card card) {
		return card.validateCVC();
	}

	public static boolean validateCardExpDate(Card card) {
		return card.validateExpiryDate();
	}
	
	public static boolean validateCardNum(Card card) {
		return card.validateNumber();
	}
	public static boolean validateBillingName(String name) {
		 // Requires at least two characters, so a single initial fails.
		 return isValidString(name) && name.length()>1;
	}
	public static boolean validateBillingCity(Card card) {
		return isValidString(card.getAddressCity());
	}
}
