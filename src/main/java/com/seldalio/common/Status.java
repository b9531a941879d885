/*
 * Serializable snapshot of a job's progress and driver details, built with plain field defaults:
 * -1 for status, nextStop, eta and cancelReason, empty strings, and a null route and driverImage.
 */
package com.seldalio.common;

import java.io.Serializable;
import java.util.List;

public class Status implements Serializable 
{

	private static final long serialVersionUID = -5703090578523726705L;
	public List <Integer> route = null;
	public int job = 0;
	public int status = -1;
	public String statusString = "";
	public String vehicle = "";
	public String driverBadge = "";
	public String driverPhone = "";
	public String driverName = "";
	public int nextStop = -1;
	public int eta = -1;
	public String vehicleReg = "";
	public double latitude;
	public double longitude;
	public double precision = 0;
	public String driverImage;
	public boolean canShowDriverInfo = true;
	public int cancelReason = -1;
}
