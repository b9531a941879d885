/*
 * Holds an account name, username and password as strings, empty by default; the copy constructor
 * copies all three and isValid is true only when none is empty.
 */
package com.seldalio.common;

import java.io.Serializable;

public class AccountUser implements Serializable
{
	private static final long serialVersionUID = -4926125355614676431L;
	public String account;
	public String username;
	public String password;
	
	public AccountUser()
	{
		account = "";
		username = "";
		password = "";
	}
	public AccountUser(AccountUser au)
	{
		account = au.account;
		username = au.username;
		password = au.password;
	}
	public boolean isValid()
	{
		if(account.length() != 0 &&
				username.length() != 0 &&
				password.length() != 0) 
		{
			return true;
		}
		return false;
	}
}
