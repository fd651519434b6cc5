/*
 * Holds a version and raw bytes. toString prints the byte count and a short dump with newlines
 * removed, so data must be non-null when toString runs.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data = null;

	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.subSequence(16-13, ""), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
