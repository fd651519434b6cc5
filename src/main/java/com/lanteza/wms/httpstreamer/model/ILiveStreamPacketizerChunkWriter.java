/*
 * Contract of a live packetizer chunk writer: codec info setters, flags for which of audio, video
 * and data it packetizes, codec id validity checks, and startChunk, addToChunk and endChunk for
 * each chunk. The start and end calls take the current timecode.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int cId, int vCodecId, int aCodecId, long currentTimeCode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public void endChunk(long currentTimeCode);
	public boolean isValidAudioCodec(int audioCodecId);
	public boolean isValidVideoCodec(int videoCodecId);
}
