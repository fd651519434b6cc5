/*
 * A play-side stream that passes its play, seek, pause, naming and life-cycle calls unchanged to
 * the player field and returns whatever the player returns. A subclass must assign player in its
 * constructor, because init and every other method dereference it. init initializes the base
 * stream first and then the player with the same parent and map. The only addition is in setName,
 * which refreshes the context string after the player takes the new name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Player of a live stream that hands every play operation to an ILivePlayer
 * (the play-side counterpart of MediaStreamLiveAbstract and its ILiveReceiver).
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Null here; the concrete subclass assigns it, for example to a LivePlayer.
	 */
	protected ILivePlayer player = null;

	public MediaStreamLivePlayAbstract()
	{
	}

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The base stream is initialized before the player.
		super.init(parent, streams);
		player.init(parent, streams);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, byteCnt);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt)
	{
		return player.play(out, audioObj, videoObj, dataObj, byteCnt);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void close()
	{
		player.close();
	}

	public void reset(boolean clearName)
	{
		player.reset(clearName);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void pause(int p, long timecode)
	{
		player.pause(p, timecode);
	}

	public void pauseRaw(int p, long timecode)
	{
		player.pauseRaw(p, timecode);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void setName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, streamFolder, extension, queryStr, playStart, playLen, playTransition);
		// Only setName refreshes the context string. switchName and stopName leave it unchanged.
		updateContextStr();
	}

	public void switchName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, streamFolder, extension, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, streamFolder, extension, queryStr, playStart, playLen, playTransition);
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}
}
