/*
 * Holds a question's type, order, ID and text, zero or empty by default.
 */
package com.seldalio.common;

import java.io.Serializable;

public class Question implements Serializable {
	public int qType;
	public int qOrder;
	public int qID;
	public String qText;
	
	public Question() {
		qType = 0;
		qOrder = 0;
		qID = 0;
		qText = "";
	}
}
