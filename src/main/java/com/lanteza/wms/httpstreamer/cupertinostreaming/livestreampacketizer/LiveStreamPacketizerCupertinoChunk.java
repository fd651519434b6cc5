/*
 * Keeps one chunk's bytes as a list of blocks, along with running counters and playlist metadata.
 * addBlock and setBlockList keep size equal to the sum of the block lengths. newAudioTimecode and
 * newVideoTimecode widen a start/last timecode span, and getDuration uses that span until
 * setDuration fixes a value. The chunker raises the audio, video and key frame counts and dataSize
 * as it packetizes. The enc fields only store encryption parameters that other code sets and
 * reads.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One media segment of an HLS stream: the list of MPEG-TS (or packed audio) blocks
 * plus the information needed to list it in a playlist.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Sequence index, fixed at construction.
	 */
	private int chunkIndex = 0;
	/**
	 * -1 means no time based index, so getChunkIndexForPlaylist falls back to chunkIndex.
	 */
	private long chunkIndexByTime = -1;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Total bytes over blockList. dataSize counts only the media payload passed to incDataSize, so
	 * size also includes headers and packaging.
	 */
	private int size = 0;
	private int dataSize = 0;
	/**
	 * -1 until the first timecode arrives through newTimecode or is set directly.
	 */
	private long startTimecode = -1;
	private long lastTimecode = -1;
	/**
	 * -1 means no fixed duration, so getDuration derives one from the timecode span.
	 */
	private long duration = -1;
	private boolean cacheable = false;
	/**
	 * Defaults to 1, which the chunker handles as transport stream.
	 */
	private int streamMode = 1;
	private boolean newCodecInfo = false;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private int encMethod = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	/**
	 * Index written to the playlist: the time based index when the packetizer indexes
	 * chunks by time, else the sequence index.
	 */
	public long getChunkIndexForPlaylist()
	{
		// With chunkIndex 7 and chunkIndexByTime -1 this gives 7; with chunkIndexByTime 120 it
		// gives 120.
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public void addBlock(byte[] bytes, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(bytes, offset, len));
		// size grows by len alone; the offset does not affect the total.
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		// The list is kept by reference and size is recomputed only here, so blocks added to that
		// list later are not counted in size.
		this.blockList = blockList;
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public void newAudioTimecode(long timecode)
	{
		newTimecode(timecode);
	}

	public void newVideoTimecode(long timecode)
	{
		newTimecode(timecode);
	}

	/**
	 * Shared by audio and video, so both media widen one span. Timecodes 1000, 1040 and then 1020
	 * give start 1000 and last 1040, because a later but smaller timecode never lowers last.
	 */
	private final void newTimecode(long timecode)
	{
		if (startTimecode < 0)
			startTimecode = timecode;
		if (timecode > lastTimecode)
			lastTimecode = timecode;
	}

	/**
	 * Duration of the chunk in milliseconds: the value set when the chunk was ended, or
	 * while the chunk is still being filled the span of the media added so far.
	 */
	public long getDuration()
	{
		// Any value of 0 or more that was set wins over the derived span.
		if (duration >= 0)
			return duration;
		// With start 1000 and last 1040 this returns 40; the check keeps an unset start (-1) from
		// producing a value.
		if (startTimecode >= 0 && lastTimecode >= startTimecode)
			return lastTimecode - startTimecode;
		// No media has been added yet, so the duration reports 0 rather than -1.
		return 0;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		// Overwrites the count that incAudioCount builds up.
		this.audioCount = audioCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}
}
