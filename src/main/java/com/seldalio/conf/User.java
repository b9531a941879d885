package com.seldalio.conf;

import java.io.Serializable;

///////////////////////////////////////////////////////////
/// The user info used for UserInfo class
///////////////////////////////////////////////////////////

public class User implements Serializable {

	private static final long serialVersionUID = 5573980614673219536L;
	/**
	 * One bit per flag so they combine. For example, a missing name and email gives 0x01 + 0x04 =
	 * 5.
	 */
	public static final int MISSING_NAME = 0x01;
	public static final int MISSING_PHONE = 0x02;
	public static final int MISSING_EMAIL = 0x04;
	public static final int MISSING_USER_ID = 0x08;
	
	public int userID =0;
    /// allow user to receive marketing emails/promotions
    private boolean allowMarketingEmail = false;
	public String email = "";
	public String phone = "";
	public String name = "";
	public String password ="";
	public String session;
	
	public User(){
	   allowMarketingEmail = false;
	}
	
	/**
	 * True only when name, phone, email and password are all non-null and non-empty. userID is not
	 * checked here.
	 */
	public boolean IsUserValid(){
		if(name != null && name.length()>0)
		if(phone != null && phone.length()>0)
		if(email != null && email.length()>0)
		if(password != null && password.length() > 0 )
			return true;
		return false;
	}
	
	/**
	 * return 0 if no user info missing, otherwise return
	 * one or more of constants indicate missing user info 
	 */
	public int isUserInfoMissing(){
		// Each flag is added at most once, so += gives the same result as a bitwise OR.
		int ret = 0;
		if(name == null || name.length()== 0)
			ret += MISSING_NAME;
		if(phone == null || phone.length() ==0)
			ret += MISSING_PHONE;
		if(email== null || email.length() == 0)
			ret += MISSING_EMAIL;
		// A zero or negative userID counts as missing.
		if(this.userID <= 0)
			ret += MISSING_USER_ID;
		return ret;
	}

    /**
     *
     * @return allow user to receive marketing emails
     */
    public boolean getAllowMarketingEmails(){
        return allowMarketingEmail;
    }

    /**
     * allow user to receive marketing emails
     */
    public void setAllowMarketingEmails(boolean allow){
        allowMarketingEmail = allow;
    }

}
