/*
 * Declares the calls a Cupertino chunk writer receives. A chunk is started with a stream mode,
 * codec ids, codec info and two timecodes, filled one packet holder at a time, and ended with a
 * timecode. The three isPacketize flags report which of audio, video and data the writer takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	/**
	 * timecode and timecode90 arrive side by side; in this package a 90 suffix marks 90 kHz ticks,
	 * so the chunker turns a millisecond start of 2000 into 180000.
	 */
	public void startChunk(int videoStreamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
