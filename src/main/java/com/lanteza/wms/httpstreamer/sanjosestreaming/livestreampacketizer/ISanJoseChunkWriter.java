/*
 * Writes HDS chunks. startChunk opens a chunk with a program ID, two PIDs and a start timecode,
 * addToChunk adds packets, and endChunk closes the chunk at the last timecode. The writer also
 * takes codec info and metadata, and reports which packet kinds it packetizes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int programID, int videoPID, int audioPID, long timecode);
	public void endChunk(long lastTimecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void setMetaData(SanJosePacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
