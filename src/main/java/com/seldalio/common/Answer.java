/*
 * Holds a question ID, a rating and answer text.
 */
package com.seldalio.common;

import java.io.Serializable;

public class Answer implements Serializable {
	public int qID;
	public float aRate;
	public String aText;
	
	public Answer() {
		qID = 0;
		aRate = 0;
		aText = "";
	}
}
