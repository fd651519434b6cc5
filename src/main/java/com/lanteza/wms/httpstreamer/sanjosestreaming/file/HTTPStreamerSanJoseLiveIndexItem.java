/*
 * Ties a stream name and bitrate to the live index that owns it. The owning index is fixed at
 * construction, while the name and bitrate start as null and zero and are set afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition (stream name and bitrate) of a live multi-bitrate HDS index.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	protected HTTPStreamerSanJoseLiveIndex index = null;
	protected String streamName = null;
	protected long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
