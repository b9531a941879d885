/*
 * Supplies the server base URL from the server_url string resource and keeps a rotating server
 * index in private preferences, which moveNext advances and getBaseUrl reads.
 */
package com.seldalio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

public class BaseUrlDecider {
	
	private static BaseUrlDecider instance = null;
	public static BaseUrlDecider getInstance() {
		if (instance == null) {
			instance = new BaseUrlDecider();
		}
		return instance;
	}

	private final String PREFS_FILE = "gprefs";
	private final String PREFS_IP_IDX = "ip_idx";
	
	public BaseUrlDecider(){
	}
	
	public String getBaseUrl() {
		Context ctx = SeldalioSharedApplication.getInstance();
		String baseUrl = ctx.getString(R.string.server_url);
		// server index stored by moveNext
		try {
			SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			int ndx = prefs.getInt(PREFS_IP_IDX, 0);
			// Each index value and the exception fallback resolve the same server_url resource.
			if (ndx == 1) baseUrl = ctx.getString(R.string.server_url);
			else if (ndx == 2) baseUrl = ctx.getString(R.string.server_url);
		} catch (Exception e) {
			baseUrl = ctx.getString(R.string.server_url);
		}
		LOG.i("BOOKER", "URL = " + baseUrl);
		return baseUrl;
	}

	public String getContentUrl() {
		// The whole URL is lower-cased and given one trailing slash, so Host/api becomes
		// host/api/content/.
		String url = getBaseUrl().toLowerCase();
		if ( !url.endsWith("/") ) url = url + "/";
		return url + "content/";
	}
	
	public void moveNext() {
		try {
			Context ctx = SeldalioSharedApplication.getInstance();
			if ( ctx != null ) {
				SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				int ndx = prefs.getInt(PREFS_IP_IDX, 0);
				ndx++;
				// The index cycles 0, 1, 2, 0. Any failure, including a missing context, leaves
				// the stored index unchanged.
				if ( ndx > 2 ) ndx = 0;
				prefs.edit().putInt(PREFS_IP_IDX, ndx).commit();
			}
		} catch (Exception e) {
		}
	
	}
}
