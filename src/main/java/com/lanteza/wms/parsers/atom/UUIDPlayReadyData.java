/*
 * Holds five integer fields and raw data bytes. toString prints keyCount, keyLength, flags,
 * reserved and a short dump of data through one fixed format string; type is stored but not part
 * of that output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData
{
	private int type;
	private int keyCount;
	private int keyLength;
	private int flags;
	private int reserved;
	public byte[] data = null;

	public UUIDPlayReadyData(int type, int keyCount, int keyLength, int flags, int reserved, byte[] data)
	{
		this.type = type;
		this.keyCount = keyCount;
		this.keyLength = keyLength;
		this.flags = flags;
		this.reserved = reserved;
		this.data = data;
	}

	public String toString()
	{
		return String.format(JSON.lastIndexOf("", -23+44), keyCount, keyLength, flags, reserved, 
				DebugUtils.formatBytesShort(data));
	}

}
