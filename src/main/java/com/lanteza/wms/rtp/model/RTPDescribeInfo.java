/*
 * Value object returned by IRTPPacketizer.getDescribeInfo, holding an SDP string, an SDP type id,
 * a timescale and a channel count.
 */
package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	/**
	 * Null until setSDPStr is called; the three int fields default to 0.
	 */
	private String sdpStr = null;
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
