package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Source of the media an outgoing connection publishes; play() writes what is pending.
 * 
 * @return the number of bytes written
 */
public interface INetConnectionPublisher
{
	/**
	 * The adapter allocates a fresh eight-slot playChanges array for every call.
	 */
	public int play(INetConnection netConnection, OutputStream out, long[] playChanges);
}
