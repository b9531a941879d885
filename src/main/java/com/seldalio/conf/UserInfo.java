/*
 * Keeps one process-wide User in memory and stores it as a single serialized string under the
 * database's UserInfo entry. getInstance creates the holder on its first call with an empty User.
 * load replaces that User with the stored value. update writes the current User back, inserting
 * when nothing is stored yet and updating otherwise.
 */
package com.seldalio.conf;

import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.Serializer;

import java.util.Iterator;
import java.util.Map;

/////////////////////////////////////////////////////////
//// We just use this class to store and modify user information
/////////////////////////////////////////////////////////
public class UserInfo {

	private static UserInfo instance = null; 
    private final DatabaseHelper dbHelper;
	private User user = null;
	public static UserInfo getInstance() {
		if (null == instance) {
			instance = new UserInfo();
		}
		return instance;
	}

	private UserInfo(){
		dbHelper = DatabaseHelper.getInstance();
		user = new User();
 	}
	
	public User getUser(){
		return user;
	}
	
	//// Load the serialized user info from database
	public void load(){
		Map<Integer,String> values = dbHelper.getValues("UserInfo");
		Iterator<Integer> iterator = values.keySet().iterator();
		// Only the value of whichever key the map's iterator yields first is used. With no stored
		// rows, the in-memory User stays as it was.
		if(iterator.hasNext()){
			String v = values.get(iterator.next());
			try{
				user = (User)Serializer.deserialize(v);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	//// Save the serialized user into database
	public void update(){
		String value = Serializer.serialize(user);
		if(value != null){
			Map<Integer,String> values = dbHelper.getValues("UserInfo");
			if(values.isEmpty()){
				dbHelper.insert("UserInfo", "UserInfo", value);
			}else
				dbHelper.update("UserInfo", "UserInfo", value);
		}
	}
	
	public String getUserName(String defaultName){
		String ret = user.name;
		if(ret == null || ret.length() == 0)
			ret = defaultName;
		return ret;
	}

}
