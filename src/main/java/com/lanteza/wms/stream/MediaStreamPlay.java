package com.lanteza.wms.stream;

/**
 * Common state of the players attached to a stream: the stream being played
 * (parent), the stream map it belongs to and a context string for logging.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	public IMediaStream parent = null;
	public MediaStreamMap streams = null;
	protected String contextStr = "";

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		updateContextStr();
	}

	/**
	 * Falls back to an empty string when there is no parent or the parent has no context string,
	 * so log lines never show null.
	 */
	protected void updateContextStr()
	{
		String str = parent == null ? null : parent.getContextStr();
		contextStr = str == null ? "" : str;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// the stream name is known by now: refresh the logging context
		updateContextStr();
	}
}
