/*
 * Callback given a client's ping outcome: elapsed time, ping milliseconds and timeout flag.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long elapsedTime, int pingMS, boolean timedOut);
}
