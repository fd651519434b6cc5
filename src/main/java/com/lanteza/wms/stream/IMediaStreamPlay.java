/*
 * Declares the play side of a stream. init ties it to a parent stream and a stream map, setName,
 * switchName and stopName take the name and play range, and play, seek, pause, reset and close
 * drive playback.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	/**
	 * This overload writes to an OutputStream with audio, video and data AMF objects and a byte
	 * count array and returns an int, while play() returns a boolean.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt);
	public boolean play();
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void close();
	public void reset(boolean clearName);
	public void resetNoLookup();
	public void seek(int timecode);
	public void pause(int p, long timecode);
	public void pauseRaw(int p, long timecode);
	public void shutdown();
	public void setBufferTime(int bufferTime);
	public void setName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition);
	public double length();
	public long size();
	public void updateLoggingValues();
}
