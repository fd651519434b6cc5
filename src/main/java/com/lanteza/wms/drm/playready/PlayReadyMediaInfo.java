package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * Protection system header of a PIFF/MP4 file: system id and its data (the PlayReady object)
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public PlayReadyMediaInfo()
	{
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * system id as a GUID string xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
	 */
	public String getSystemIdAsString()
	{
		// Null when no system id has been set.
		if (systemId == null)
			return null;
		// Ids that are not 16 bytes come back as plain lowercase hex. A 16-byte id gives 32 hex
		// digits, split 8-4-4-4-12.
		String hex = BufferUtils.encodeHexString(systemId).toLowerCase();
		if (hex.length() != 32)
			return hex;
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
