/*
 * Builds audio, data and video dvr chunks from a packet holder with a start in milliseconds, a
 * sequence and a duration; an onMetadata chunk takes a timecode and one AMF packet instead.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long chunkStartMsec, int sequence, int durationMsec, DvrPacketHolder dvrPacketHolder);
	public DvrChunk createDvrDataChunk(long chunkStartMsec, int sequence, int durationMsec, DvrPacketHolder dvrPacketHolder);
	public DvrChunk createDvrOnMetadataChunk(long chunkStartMsec, long timecode, AMFPacket amfPacket);
	public DvrChunk createDvrVideoChunk(long chunkStartMsec, int sequence, int durationMsec, DvrPacketHolder dvrPacketHolder);
}
