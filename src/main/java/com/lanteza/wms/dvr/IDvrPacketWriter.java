/*
 * Declares starting and ending a chunk at a timecode and source timecode, adding packet holders,
 * sending onMetadata packets, setting audio and video codec info, and asking whether audio, data
 * or video can be recorded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void addToChunk(DvrPacketHolder holder);
	public boolean canRecordAudio();
	public boolean canRecordData();
	public boolean canRecordVideo();
	public void endChunk(long timecode, long sourceTimecode);
	public void sendOnMetadata(long timecode, AMFPacket metaDataPacket);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	public void startChunk(int dataCodecId, int videoCodecId, int audioCodecId, long timecode, long sourceTimecode);
}
