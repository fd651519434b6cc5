/*
 * Contract for the receiving side of a live stream. It covers packet assembly per media type,
 * access to the buffered packets (last packet, last key frame, play packets, trim, flush), and
 * timecode getters per media type. It also covers codec config packets keyed by timecode,
 * packetizer lookup by name, codec ids and a readiness check for publishing. init binds it to a
 * media stream, and three setters take latency, packet rate and source limits as ints.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream mediaStream);
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	public void setSrc(int src);

	/**
	 * Audio, video and data each get the same set of calls: a start, a count taking a packet size,
	 * and an add taking a buffer, offset, length, packet size and timecode.
	 */
	public int getAudioMissing(int packetSize);
	public int getVideoMissing(int packetSize);
	public int getDataMissing(int packetSize);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void addAudioData(byte[] data, int offset, int len, int packetSize, long timecode);
	public void addVideoData(byte[] data, int offset, int len, int packetSize, long timecode);
	public void addDataData(byte[] data, int offset, int len, int packetSize, long timecode);

	public long getMaxTimecode();
	public int getPacketCount();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	public void trim();
	public void flush();
	public void shutdown();
	public void close();
	public void resetTimecodes();
	public void updateLoggingValues();
	public long getTimecodeOffset();

	/**
	 * Timecode getters come as received, sent and flush groups per media type, plus overall flush,
	 * first and last packet values, all as longs.
	 */
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastPacketTC();
	public long getFirstPacketTC();

	/**
	 * Codec config lookups take a timecode, and additions take a timecode with the packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean sendAudio, boolean sendVideo);
}
