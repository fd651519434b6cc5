/*
 * Base implementation that holds a transcoder VOD destination and a bitrate through plain getters
 * and setters. The fields are protected so subclasses can use them directly; only the destination
 * getter is part of the interface.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public class HTTPStreamerTranscoderVODDestinationIndexBase implements IHTTPStreamerTranscoderVODDestinationIndex
{
	protected TranscoderVODDestination transcoderVODDestination = null;
	protected int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
