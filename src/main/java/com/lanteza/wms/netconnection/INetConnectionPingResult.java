/*
 * Callback given the outcome of a ping sent over an outgoing connection.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long pingTime, int rttMs, boolean isAlive);
}
