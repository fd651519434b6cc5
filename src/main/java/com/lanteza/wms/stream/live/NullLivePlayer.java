/*
 * A player that sends nothing: the two play overloads without a stream forward to the
 * stream-taking ones, which return 0 or false, and start, switch, interrupt, seek and pause do
 * nothing. It keeps only the stream and map from init, the buffer time and the current name.
 * Subclasses that override the play methods inherit this name and life-cycle handling.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Player that sends nothing: the default player of a repeater origin stream
 * until the packetizer's own repeater player is loaded, and the base of the
 * repeater players, which override the play methods.
 */
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;
	protected String name = null;
	protected int bufferTime = 0;

	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		this.stream = stream;
		this.streams = mediaStreamMap;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt)
	{
		// This forwards with the stream from init, so a subclass that overrides only the
		// stream-taking play changes both overloads.
		return play(stream, out, audioObj, videoObj, dataObj, byteCnt);
	}

	public boolean play(IMediaStream playStream)
	{
		return false;
	}

	public boolean play()
	{
		return play(stream);
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void close()
	{
		// Closing forgets the name; shutdown also drops the stream and the map.
		name = null;
	}

	public void reset(boolean clearName)
	{
		if (clearName)
			name = null;
	}

	public void resetNoLookup()
	{
		// Equivalent to reset(false), which keeps the name.
		reset(false);
	}

	public void seek(int timecode)
	{
	}

	public void pause(int p, long timecode)
	{
	}

	public void pauseRaw(int p, long timecode)
	{
	}

	public void shutdown()
	{
		close();
		stream = null;
		streams = null;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void setName(String name, String extraPath, String query, String pattern, double start, double len, int transition)
	{
		this.name = name;
	}

	public void stopName(String name, String extraPath, String query, String pattern, double start, double len, int transition)
	{
		// The name is cleared only when it matches; stopping a different or null name keeps the
		// current one.
		if (name != null && name.equals(this.name))
			this.name = null;
	}

	public void switchName(String name, String extraPath, String query, String pattern, double start, double len, int transition)
	{
		this.name = name;
	}

	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public int getLastVideoFilter()
	{
		// Returns a constant; no filter state is kept.
		return 0x07;
	}
}
