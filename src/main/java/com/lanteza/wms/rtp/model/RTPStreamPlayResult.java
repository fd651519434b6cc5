/*
 * Holds the start and stop of a played range and an RTP-Info string.
 */
package com.lanteza.wms.rtp.model;

/**
 * The outcome of RTPStream.play/record: the range played and the RTP-Info header value.
 */
public class RTPStreamPlayResult
{
	/**
	 * Both range bounds start at -1 and the RTP-Info string at null; they keep those values unless
	 * a setter is called.
	 */
	private double rangeStart = -1;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
