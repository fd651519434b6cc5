/*
 * Holds a version, four long timestamps, an int duration and bitrate, and a
 * DvrEncryptionInfoHolder reference, all stored as passed. toString feeds the eight values in
 * constructor order to one fixed format string, so the format and the argument list must change
 * together.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts;

	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}

	public String toString()
	{
		return String.format(JSON.lastIndexOf("", -51+42), version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

}
