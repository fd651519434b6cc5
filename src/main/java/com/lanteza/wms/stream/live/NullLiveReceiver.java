/*
 * A receiver that keeps no packet data. The add methods only count the bytes of the current audio,
 * video or data packet; once a packet is complete they reset the count and record its timecode.
 * The Missing methods use those counts to tell the caller how many bytes are still to come. Sent
 * and flush timecodes report the last received ones. Codec config packets are kept per timecode in
 * sorted maps and looked up by the latest one at or before a timecode.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Receiver that keeps no packets: it consumes the chunks of each incoming
 * audio, video and data packet (so the stream knows how much of a packet is
 * still missing) and discards them. Repeater receivers extend it and pull
 * their media from elsewhere.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream mediaStream = null;
	protected int src = 0;
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;

	// bytes received so far of the packet currently being assembled
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	/**
	 * -1 means no complete packet of that kind yet; resetTimecodes restores -1.
	 */
	protected long lastReceivedAudioTC = -1;
	protected long lastReceivedVideoTC = -1;
	protected long lastReceivedDataTC = -1;
	/**
	 * Nothing in this class changes it, so getTimecodeOffset returns 0 unless a subclass sets it.
	 */
	protected long timecodeOffset = 0;

	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	/**
	 * Keyed by timecode; each map is guarded by its own monitor.
	 */
	protected SortedMap<Long, AMFPacket> audioConfigPackets = new TreeMap<Long, AMFPacket>();
	protected SortedMap<Long, AMFPacket> videoConfigPackets = new TreeMap<Long, AMFPacket>();

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getAudioMissing(int packetSize)
	{
		// Example: a 1000-byte packet after chunks of 128 and 256 bytes has 1000 - 384 = 616 bytes
		// missing.
		return packetSize - audioLevel;
	}

	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void addAudioData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		audioLevel += len;
		// A chunk that completes or overruns the packet resets the count for the next packet and
		// records the packet's timecode. Example: with packetSize 300, chunks of 128, 128 and 44
		// complete the packet on the third chunk.
		if (audioLevel >= packetSize)
		{
			audioLevel = 0;
			lastReceivedAudioTC = timecode;
		}
	}

	public void addVideoData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= packetSize)
		{
			videoLevel = 0;
			lastReceivedVideoTC = timecode;
		}
	}

	public void addDataData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= packetSize)
		{
			dataLevel = 0;
			lastReceivedDataTC = timecode;
		}
	}

	public long getMaxTimecode()
	{
		// The largest of the three; it is -1 only when no kind has a complete packet yet.
		return Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public void trim()
	{
		// no packets are buffered
	}

	public void flush()
	{
		// no packets are buffered
	}

	public void shutdown()
	{
		close();
	}

	public void close()
	{
		// Only partial-packet counts are reset; timecodes, codec ids and config packets stay.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void resetTimecodes()
	{
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
	}

	public void updateLoggingValues()
	{
		// nothing is recorded for logging by a receiver without packets
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		// With nothing buffered, whatever was received counts as sent and flushed.
		return lastReceivedAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastFlushTimecode()
	{
		return getMaxTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return getMaxTimecode();
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	private final AMFPacket findConfigPacket(SortedMap<Long, AMFPacket> configPackets, long timecode)
	{
		synchronized(configPackets)
		{
			if (configPackets.isEmpty())
				return null;
			// headMap(timecode + 1) holds the keys up to and including timecode. Example: with
			// keys 0 and 5000, timecode 4999 gives the packet at 0 and timecode 5000 gives the one
			// at 5000.
			SortedMap<Long, AMFPacket> headMap = configPackets.headMap(new Long(timecode + 1));
			// A timecode earlier than every key falls back to the earliest config packet instead
			// of null.
			if (headMap.isEmpty())
				return configPackets.get(configPackets.firstKey());
			return headMap.get(headMap.lastKey());
		}
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return findConfigPacket(audioConfigPackets, timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return findConfigPacket(videoConfigPackets, timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioConfigPackets)
		{
			// A second packet at the same timecode replaces the first.
			audioConfigPackets.put(new Long(timecode), packet);
		}
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoConfigPackets)
		{
			videoConfigPackets.put(new Long(timecode), packet);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// Before init there is no stream to reach the stream map through, so null is returned.
		if (mediaStream == null)
			return null;
		// This passes false as the third argument, where LiveStreamPacketizerRunner passes true.
		return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), packetizerName, false);
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean sendAudio, boolean sendVideo)
	{
		// A kind that is not sent always counts as ready; a kind that is sent is ready once its
		// codec id is not -1. Example: sendAudio true with audioCodecId -1 gives false.
		boolean audioReady = !sendAudio || audioCodecId != -1;
		boolean videoReady = !sendVideo || videoCodecId != -1;
		return audioReady && videoReady;
	}
}
