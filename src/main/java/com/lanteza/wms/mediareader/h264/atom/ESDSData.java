package com.lanteza.wms.mediareader.h264.atom;

/**
 * The values of an 'esds' box: the decoder config descriptor fields and the decoder specific
 * info (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	/**
	 * Callers set these public fields directly, and getters exist for only some of them. specData
	 * stays null until assigned.
	 */
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public int getStreamType()
	{
		return streamType;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public byte[] getSpecData()
	{
		return specData;
	}
}
