/*
 * Called on each idle pass with the current time in milliseconds.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long currentTimeMilli);
}
