/*
 * Holds the app's Settings object for the whole process, persisted as one serialised string in the
 * default-settings table. getInstance creates it lazily with default Settings. load replaces them
 * with the stored copy, and update writes the current copy back, inserting the row the first time
 * and updating it afterwards.
 */
package com.seldalio.conf;

import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.Serializer;

import java.util.Iterator;
import java.util.Map;

public class DefaultSettings {

	private final DatabaseHelper dbHelper; 
	private static DefaultSettings instance;
	private Settings settings = null;
	
	public static DefaultSettings getInstance(){
		
		if( instance == null ){
			instance = new DefaultSettings();
		}
		
		return instance;
	}
	
	private DefaultSettings(){
		dbHelper = DatabaseHelper.getInstance();
		
		// Defaults are in place from the start, so getSettings returns them if load is never
		// called or finds no row.
		settings = new Settings();
	}
	
	public Settings getSettings(){
		return settings;
	}
	
	public void load(){
		
		Map<Integer,String> vals = dbHelper.getValues(SeldalioDefs.TABLE_DEF_SETTINGS);
		Iterator<Integer> keys = vals.keySet().iterator();
		// only the first stored row holds the settings
		if(keys.hasNext()){
			String value = vals.get(keys.next());
			try {
				// On a deserialisation error the previous settings stay in place.
				settings = (Settings) Serializer.deserialize(value);
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}				
	}
	
	public void update(){		
		String settingStr = Serializer.serialize(settings);
		// If serialisation returns null, nothing is written.
		if( settingStr != null ){
			Map<Integer, String> values = dbHelper.getValues(SeldalioDefs.TABLE_DEF_SETTINGS);
			if( values.isEmpty() ){
				dbHelper.insert(SeldalioDefs.TABLE_DEF_SETTINGS, SeldalioDefs.COLUMN_DEF_SETTINGS , settingStr);
			} else {
				dbHelper.update(SeldalioDefs.TABLE_DEF_SETTINGS, SeldalioDefs.COLUMN_DEF_SETTINGS , settingStr);
			}
		}
	}
}
