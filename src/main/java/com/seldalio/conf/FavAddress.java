/*
 * Keeps the user's favourite addresses in memory and in the favourites table, keyed by database
 * row id. getInstance builds the singleton and loads the stored rows once. insert, update and
 * delete then change the table and the map together; insert and update touch the map only after
 * the database write succeeds. homeAddId tracks the row flagged as home, or -1 when there is none.
 */
package com.seldalio.conf;

import com.seldalio.common.Address;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.LinkedHashMap;
import java.util.Map;

public class FavAddress {

	private final DatabaseHelper dbHelper;
	private static FavAddress instance;
	private Map<Integer, Address> faveAddress = null;
	private Map<Integer, String> faStrings    = null;
	/**
	 * -1 means there is no home address; load, insert and update set it from the isHome flag.
	 */
	private int 				 homeAddId	  = -1;

	public static FavAddress getInstance() {
		if (instance == null) {
			instance = new FavAddress();
			instance.load();
		}
		return instance;
	}

	private FavAddress() {
		dbHelper = DatabaseHelper.getInstance();
		faveAddress = new LinkedHashMap<Integer, Address>();
	}

	public void delete(int id) {
		faveAddress.remove(id);
		dbHelper.delete(SeldalioDefs.TABLE_FAV_ADDRESS , id);
		if (id == homeAddId)
			homeAddId = -1;
	}
	

	/**
	 * Returns the live map, but insert replaces the map object, so a reference taken earlier stops
	 * seeing later inserts.
	 */
	public Map<Integer, Address> getFavAddress() {
		return faveAddress;
	}
	
	public int getFavAddressCount(){
		return faveAddress.size();
	}	
	
	public int getHomeAddressId(){
		return homeAddId;
	}

	public void insert(Address address) {
		
		String addStr = Serializer.serialize(address);
		if (addStr != null) {
			int newRowId = dbHelper.insert(SeldalioDefs.TABLE_FAV_ADDRESS, SeldalioDefs.COLUMN_FAV_ADDRESS, addStr);
			if ( newRowId != -1) {
				// A new LinkedHashMap is built so the newest entry iterates first, with older
				// entries following in their previous order.
				Map<Integer, Address> addrMap = new LinkedHashMap<Integer, Address>();
				
				addrMap.put(newRowId, address);
				addrMap.putAll(faveAddress);	// put old ones after new entry
				faveAddress = addrMap;
				
				// An address that was home before keeps its own isHome flag; only homeAddId moves
				// to the new row.
				if (address.isHome)
					homeAddId = newRowId;
			}
		}
	}
	
	public boolean isMaxLimitReached(){
		// With FAV_ADDRESS_MAX_LIMIT at 50, a map holding 50 entries already counts as full.
		return (faveAddress.size() >= SeldalioDefs.FAV_ADDRESS_MAX_LIMIT);
	}
	
	public void update(Address address, int currId) {
		String addStr = Serializer.serialize(address);
		if (addStr != null) {			
			int ret = dbHelper.updateRow(SeldalioDefs.TABLE_FAV_ADDRESS, currId, SeldalioDefs.COLUMN_FAV_ADDRESS, addStr);					
			// Memory changes only when at least one row was updated, so an unknown currId leaves
			// the map untouched.
			if (ret > 0 ){
				faveAddress.put(currId, address);	
				if (address.isHome)
					homeAddId = currId;
				else if (homeAddId == currId)
					homeAddId = -1;
			}
		}
	}	
	
	private void load() {
		faStrings = dbHelper.getValues(SeldalioDefs.TABLE_FAV_ADDRESS);
		faveAddress.clear();
		for (Integer key : faStrings.keySet()) {
			String value = faStrings.get(key);
			if (value != null) {
				try {
					Address address = (Address) Serializer.deserialize(value);
					faveAddress.put(key, address);
					// If several rows are flagged home, the last one in iteration order wins.
					if (address.isHome)
						homeAddId = key;
				} catch (Exception e) {
					// A row that cannot be deserialised is logged and left out of the map, but it
					// stays in the table.
					LOG.e("Booker","Error in FavAdd load: " + e.getMessage() );			
				}
			}
		}
	}

}
