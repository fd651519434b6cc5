package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A data track fragment waiting for its header.
 */
public class SmoothStreamingPendingDataFragment
{
	/**
	 * Timing stays at zero until the code that queues this fragment sets it.
	 */
	public long startTime = 0;
	public long duration = 0;
	/**
	 * Null means no payload has been attached yet.
	 */
	public String dataPayload = null;
}
