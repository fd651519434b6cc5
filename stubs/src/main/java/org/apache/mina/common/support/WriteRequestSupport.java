/*
 * Stand-in, written for this project: the write id and client id that the server's MINA write
 * requests carry, and the extra object of a buffer, kept beside MINA 1.0.7's own objects since its
 * classes have no room for them. Not part of the MINA release.
 */
package org.apache.mina.common.support;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;

public class WriteRequestSupport
{
	private static class Ids
	{
		long writeId = -1L;
		int clientId = -1;
	}

	// IoFilter.WriteRequest keeps Object's equals and hashCode, so this map goes by identity
	private static final Map<IoFilter.WriteRequest, Ids> ids = new WeakHashMap<IoFilter.WriteRequest, Ids>();

	private static Ids getIds(IoFilter.WriteRequest writeRequest, boolean create)
	{
		synchronized (ids)
		{
			Ids ret = ids.get(writeRequest);
			if (ret == null && create)
			{
				ret = new Ids();
				ids.put(writeRequest, ret);
			}
			return ret;
		}
	}

	/**
	 * Id given to the write request when it was queued on a session that tracks its writes
	 * (see SessionSupport), or -1 if it has none.
	 */
	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		Ids i = getIds(writeRequest, false);
		return i == null ? -1L : i.writeId;
	}

	static void setWriteId(IoFilter.WriteRequest writeRequest, long writeId)
	{
		getIds(writeRequest, true).writeId = writeId;
	}

	/**
	 * Id of the client the write request was queued for, or -1 if none was set.
	 */
	public static int getClientId(IoFilter.WriteRequest writeRequest)
	{
		Ids i = getIds(writeRequest, false);
		return i == null ? -1 : i.clientId;
	}

	public static void setClientId(IoFilter.WriteRequest writeRequest, int clientId)
	{
		getIds(writeRequest, true).clientId = clientId;
	}

	/**
	 * The object attached to a buffer. MINA 1.0.7 buffers carry none and nothing in this project
	 * attaches one, so this is always null.
	 */
	public static Object getExtra(ByteBuffer buffer)
	{
		return null;
	}
}
