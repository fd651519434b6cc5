/*
 * Stand-in, written for this project: a message attached to a MINA buffer that carries the number
 * of bytes it stands for on the wire. Not part of the MINA release.
 */
package org.apache.mina.transport.socket.nio;

public class FastMinaMessage
{
	private final int size;

	public FastMinaMessage(int size)
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}
}
