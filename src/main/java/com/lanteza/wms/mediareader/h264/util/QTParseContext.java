package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and counters of one parse of an MP4/QuickTime file.
 */
public class QTParseContext
{
	// reader used to load large sample tables on demand (null: tables are read into memory)
	IRandomAccessReader indexFilePtr = null;
	// tables up to this size are read into memory
	int indexBufferSize = 0;
	// number of sample tables and fragment indexes that read through indexFilePtr
	int indexRefCount = 0;
	/**
	 * When false, parseAtommoov stores a null in place of each track of this kind, so later tracks
	 * keep their positions.
	 */
	boolean parseVideoTrack = true;
	boolean parseAudioTrack = true;
	int clientId = -1;
	/**
	 * Advanced once per track header read, giving tracks parse-order indexes 0, 1, 2 and so on,
	 * including tracks later stored as null.
	 */
	int trackIndex = 0;

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
