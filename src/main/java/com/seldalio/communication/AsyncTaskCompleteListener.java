/*
 * Callback that receives the result string once an asynchronous task finishes.
 */
package com.seldalio.communication;

public interface AsyncTaskCompleteListener
{
	public void onTaskComplete(String result);
}
