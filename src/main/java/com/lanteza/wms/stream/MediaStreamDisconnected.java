package com.lanteza.wms.stream;

/**
 * A stream that is never entered in its stream map: readers, index builders
 * and request handlers use it to carry a name, extension, query string,
 * client and properties without publishing or playing anything.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
	}

	/**
	 * streamFolder is not stored. A null query string is kept as "" so callers can append or parse
	 * it without a null check.
	 */
	@Override
	public void setName(String name, String streamFolder, String extention, String queryStr, double playStart, double playLen, int playTransition)
	{
		// All fields are written under one lock so a reader holding the same lock never sees a
		// name paired with another request's extension or play range.
		synchronized (lock)
		{
			this.name = name;
			this.ext = extention;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr == null ? "" : queryStr;
		}
	}

	/**
	 * The player is cleared after shutdown, so a second call does nothing.
	 */
	@Override
	public void shutdown()
	{
		// not registered by name in the stream map, so there is nothing to clear there
		if (player != null)
			player.shutdown();
		player = null;
	}

	public void publish()
	{
		// a disconnected stream has no publisher
	}

	public void trim()
	{
		// a disconnected stream buffers no packets
	}
}
