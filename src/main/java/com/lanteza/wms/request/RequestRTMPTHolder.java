package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived ahead of its sequence number, kept until the ones before it came.
 */
public class RequestRTMPTHolder
{
	/**
	 * Sequence number of the held request; buffer keeps its bytes until processed.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
