/*
 * Contract for a live-stream player. init binds it to a stream and a stream map, and setName,
 * switchName and stopName take a name, extra path, query, pattern, start, length and transition.
 * The play overloads write to an output stream with audio, video and data AMF objects and a long
 * array, or take a stream or nothing and return a boolean.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap);
	/**
	 * The two int-returning play forms differ only in whether the stream is passed explicitly.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt);
	public boolean play(IMediaStream playStream);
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
	public void setName(String name, String extraPath, String query, String pattern, double start, double len, int transition);
	public void stopName(String name, String extraPath, String query, String pattern, double start, double len, int transition);
	public void switchName(String name, String extraPath, String query, String pattern, double start, double len, int transition);
	public double length();
	public long size();
	public void updateLoggingValues();
	public int getLastVideoFilter();
}
