package com.lanteza.wms.stream.file;

/**
 * One item of a playlist: the stream name and extension, the requested play range
 * (start/length in milliseconds, as sent by the player) and the resolved start/stop
 * timecodes of the range in the media file (-1 while not resolved yet).
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private double playStart = 0.0;
	/**
	 * Zero or below plays to the end of the file when durations are computed. The player handles
	 * exactly 0 as a zero-length play.
	 */
	private double playLen = -1.0;
	/**
	 * Values above 1 make the player use start timecodes only (startTCOnly).
	 */
	private int playReset = 1;
	private long startTC = -1;
	private long stopTC = -1;
	/**
	 * Set once the stream-not-found notice has gone out, so the notice is sent only once per node.
	 */
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	/**
	 * Length of the resolved range, -1 while the range is not resolved.
	 */
	public long getDuration()
	{
		if (!isStartTCValid() || !isStopTCValid())
			return -1;
		long duration = stopTC - startTC;
		// A stop before the start counts as zero length. For example, start 9000 and stop 8000
		// give 0.
		return duration < 0 ? 0 : duration;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	@Override
	public String toString()
	{
		return "PlaylistNode[" + name + "]";
	}
}
