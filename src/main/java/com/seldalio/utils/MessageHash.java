/*
 * Loads the SeldalioHash native library on first use and exposes its two hash functions.
 */
package com.seldalio.utils;

public class MessageHash {

	static {
		System.loadLibrary("SeldalioHash");
	}
	
	public static native String hash(String distinct, String key, int countLastCharsToHide, int countInsertCharsInBetween);
	public static native String hash(String distinct, String key);
}
