package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;

/**
 * The header bytes written at the start of a stored dvr chunk.
 */
public class DvrChunkHeader
{
	/**
	 * Null until set. DvrPacketConverter stores the generated moof and mdat header bytes here.
	 */
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
