/*
 * Turns a Serializable object into a single-line Base64 string of its Java serialised form, and
 * back.
 */
package com.seldalio.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {

	public static String serialize(Object o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			LOG.e("BOOKER", "serialize " + e.getMessage());
			// Failures such as a non-serializable object are logged and return null instead of
			// throwing.
			return null;
		}
	}

	public static Object deserialize(String s) throws Exception {
		// Decoding accepts line-wrapped Base64. Every failure here goes to the caller.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
