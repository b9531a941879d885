/*
 * Holds one named reference value of a booking and whether it must be filled.
 */
package com.seldalio.common;

import java.io.Serializable;

public class References implements Serializable
{
	private static final long serialVersionUID = 3620942815564726541L;
	public String reference;
	public String refValue;
	public boolean mandatory;

	// a mandatory reference needs a value
	public boolean isValid()
	{
		// Example: mandatory with refValue "  " trims to empty and fails, while a non-mandatory
		// entry passes even with null.
		return !mandatory || (refValue != null && refValue.trim().length() != 0);
	}
}
