/*
 * Public description of one chunk a media reader builds: timecode and sample ranges (-1 where
 * unset), target duration, bitrate, which of video, audio and data to include, and the packets
 * read for it.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startTimecode = 0;
	public long endTimecode = -1;
	public long startSample = -1;
	public long endSample = -1;
	public int chunkDurationTarget = 0;
	public int bitrate = 0;
	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
