/*
 * Keeps a most-recent-first list of used addresses, stored as JSON in a private SharedPreferences
 * file. getInstance creates the singleton and loads the list. add skips an address already present
 * by isEqualTo, puts a new one at the front, trims from the end and saves; clear empties the list
 * and saves. The list is static, so every instance shares it.
 */
package com.seldalio.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Recents implements Serializable
{
	static final String RECENT_FILE = "sb3_rec";
	static final String RECENTS = "recents";
	private static Recents instance;
	static ArrayList<Address> recentList;	// shared for all instances. Normally only one instance
	private static final long serialVersionUID = -5091913534713375511L;
	/**
	 * The limit belongs to the instance and is not persisted; setMax affects only later adds.
	 */
	int maxRecents = 20;
	
	public static void load(){
		try {
			SharedPreferences recentSettings = SeldalioSharedApplication.getInstance().getSharedPreferences(RECENT_FILE, Context.MODE_PRIVATE);
			String json = recentSettings.getString(RECENTS, "");
			Type type = new TypeToken<ArrayList<Address>>(){}.getType();
			recentList = new Gson().fromJson(json, type);
		} catch (Exception ignore) {}
		// Missing data gives an empty string, which Gson parses to null, and parse errors are
		// ignored, so both cases end in an empty list.
		if (recentList==null) recentList = new ArrayList<>();
	}

	public void clear() {
		recentList = new ArrayList<>();
		save();
	}
	
	public List<Address> getRecents(){
		return recentList;
	}
	
	public void setMax(int n){
		maxRecents = n;
	}
	
	
	private void save(){
		String json = new Gson().toJson(recentList);				
		SharedPreferences recentSettings = SeldalioSharedApplication.getInstance().getSharedPreferences(RECENT_FILE, Context.MODE_PRIVATE);
		// commit writes synchronously before it returns.
		recentSettings.edit().putString(RECENTS, json).commit();
	}
		
		
	public void add(Address address){

		try {
			boolean present = false;
			if (recentList != null) {
				for (Address a : recentList) {
					if (a.isEqualTo(address)) {
						present = true;
						break;
					}
				}
			}
			if(present) return;
			// Only one entry is removed per add, so if setMax lowered the limit below the current
			// size, the list stays over it. At size 20 with limit 20, index 19 is removed and the
			// new address takes index 0, so the size stays 20.
			if(recentList.size() >= maxRecents) {
				// drop the oldest entry to make room for the new one
				recentList.remove(recentList.size() - 1);
				recentList.add(0, address );
			} else {
				recentList.add(0, address );
			}
			save();
		} catch(Exception e){
			LOG.i("BOOKER", "Error in add recent address");
		}
		
	}
	
	public static Recents getInstance() {
		if (instance == null) {
			instance = new Recents();
			load();
		}
		return instance;
	}
	
}
